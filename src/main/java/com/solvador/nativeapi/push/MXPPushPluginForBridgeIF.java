package com.solvador.nativeapi.push;

import com.solvador.util.StringResolver;

import org.json.JSONObject;

/**
 * This class is bridge interface for push functionality between native engine and push dispatcher.
 * @see MXPPushPluginIF
 */
public interface MXPPushPluginForBridgeIF {

    /**
     * Push error code definition for common.
     */
    enum PushCommonError {
        /**
         * Connection and unknown errors carry an empty message; callers should rely on the code,
         * not the text.
         */
        CONNECTION_ERROR(100, ""),
        UNKNOWN_ERROR(300, ""),
        /**
         * Messages are looked up once, when the enum is first loaded, so a later change of the
         * string resolver's language does not change them.
         */
        INVALID_ARGUMENT_ERROR(500, StringResolver.getInstance().lookupString("mxp_push_msg_invalidData"));

        private int code;
        private String message;

        private PushCommonError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Returns error code.
         * @return error code
         */
        public final int getCode() {
            return code;
        }

        /**
         * Returns error message.
         * @return error message
         */
        public final String getMessage() {
            return message;
        }
    }

    /**
     * Push error code definition for registration.
     */
    enum PushRegErr {
        /**
         * Codes run from 100 to 700 and match the common codes for 100, 300 and 500, so a caller
         * can compare either enum by code.
         */
        CONNECTION_ERROR(100, ""),
        UNKNOWN_ERROR(300, ""),
        /**
         * Messages come from the string resolver when the enum class loads and are fixed
         * afterwards.
         */
        NOT_SUPPORT_ERROR(400, StringResolver.getInstance().lookupString("mxp_push_msg_unsupport")),
        INVALID_CUSTOM_DATA_ERROR(500, StringResolver.getInstance().lookupString("mxp_push_msg_invalidData")),
        INVALID_DEVICE_TOKEN_ERROR(600, StringResolver.getInstance().lookupString("mxp_push_msg_invalidToken")),
        PUSH_NOT_SUPPORT_FUNCTION_ERROR(700, StringResolver.getInstance().lookupString("mxp_push_msg_not_support_function"));

        private int code;
        private String message;

        private PushRegErr(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Returns error code.
         * @return error code
         */
        public final int getCode() {
            return code;
        }

        /**
         * Returns error message.
         * @return error message
         */
        public final String getMessage() {
            return message;
        }
    }

    /**
     * Kept only for existing callers; every argument, including the callback pair, is passed
     * straight through to the implementation.
     */
    @Deprecated
    boolean onUpdateRegistration(String deviceToken, String pushServiceName, String regId, String version, JSONObject customData,
                                 MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId);

    /**
     * Send feedback data to user implemented source code.
     * @param content - feedback data
     * @param callbackIF - bridge reference
     * @param callbackId - bridge id
     */
    boolean sendFeedbackData(JSONObject content, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId);

    /**
     * Request old data on server to user implemented source code
     * or notification data form push notification data repository.
     * @param callbackIF - bridge reference
     * @param callbackId - bridge id
     */
    boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId);

    /**
     * Request push notification topic list.
     */
    boolean getTopicList(JSONObject options, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId);

    /**
     * Request for subscribing push notification topic.
     */
    boolean subscribeTopic(JSONObject options, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId);

    /**
     * Request for unsubscribing push notification topic.
     */
    boolean unsubscribeTopic(JSONObject options, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId);

    /**
     * Request for push notification agree settings.
     */
    boolean updatePushAgree(JSONObject options, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId);

    /**
     * Return result data to push manager.
     * @return result data object
     */
    JSONObject getResultData();

    /**
     * Returns APNS token.
     */
    boolean getAPNSToken();

    /**
     * Returns FCM token.
     */
    boolean getFCMToken();

    /**
     * Returns information of push server.
     */
    boolean getPushServiceInfo();

    /**
     * Set push badge number.
     * @param number badge number to set
     */
    boolean setPushBadgeNumber(int number);

    /**
     * Returns quantity of push notice.
     */
    boolean getPushNoticationNumber();

    /**
     * Delete push notice data by idx.
     * @param idx index of push notice data to delete
     */
    boolean deletePushNotificationData(int idx);

    /**
     * Delete all push notice data.
     */
    boolean deleteAllPushNotificationData();

    /**
     * Sets whether to use multi-notification of firebase push.
     * @param isMultiNotification {@code true}: use, {@code false}: not use
     */
    boolean setPushMultiNotification(boolean isMultiNotification);
}
