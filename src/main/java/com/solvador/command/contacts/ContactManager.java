/*
 * Routes Cordova contact actions to a ContactHelper created on first use, and answers through the
 * callback context. Batch saving queues content provider operations and applies them in chunks.
 * Any action that reaches the end without an early success gets an error object with code 0. JSON
 * failures send the JSON_EXCEPTION status name, and failures applying operations send the
 * PermissionError code and message. Each return value is true.
 */
package com.solvador.command.contacts;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;

import com.solvador.api.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionError;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager extends CordovaPlugin {
    private ContactHelper contactHelper;
    private String pendingAction;
    private static int counter = 0;
    private static int step = 1;
    private static int second = 1 << step;
    private static int third = second + step;
    private static int fourth = 4;
    private static int fifth = fourth + step;
    private static int batchSize = 20;

    public ContactManager() {
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        LogUtil.log("ContactManager", "execute call, action : " + action + ", data : " + data.toString());
        // The helper is created on the first call and reused by later calls on this plugin
        // instance.
        if (this.contactHelper == null) {
            this.contactHelper = new ContactHelper(this.cordova.getActivity());
        }

        try {
            if (action.equals("saveList")) {
                ArrayList<ContentProviderOperation> contact = new ArrayList<ContentProviderOperation>();
                // The first argument must be an array of contact objects. Each one is turned into
                // operations appended to the shared list, with the list's current size passed
                // along.
                JSONArray keysToGet = (JSONArray) data.get(0);
                int i = keysToGet.length();
                ArrayList contactsList = new ArrayList();
                for (int j = 0; j < i; ++j) {
                    this.contactHelper.addOperation(keysToGet.getJSONObject(j), contact, contact.size());
                    // Flushes when j is a nonzero multiple of 30. With 70 contacts, the first
                    // apply covers j=0..30 (31 contacts), the second covers j=31..60 (30), and the
                    // final apply below takes the last 9.
                    if (j != 0 && j % 30 == 0) {
                        String[] strArr = this.contactHelper.applyOperations(contact);
                        contact.clear();
                        if (strArr != null && strArr.length > 0) {
                            for (int k = 0; k < strArr.length; ++k) {
                                contactsList.add(strArr[k]);
                            }
                        }
                    }
                }

                // Applies whatever is left after the last flush, which may be an empty list.
                // Success is sent only when this apply returns non-null; otherwise control falls
                // to the generic code 0 error.
                String[] strArr = this.contactHelper.applyOperations(contact);
                if (strArr != null) {
                    for (int k = 0; k < strArr.length; ++k) {
                        contactsList.add(strArr[k]);
                    }
                    callbackContext.success();
                    return true;
                }
            } else if (action.equals("search")) {
                // The options object is optional and is null when absent.
                callbackContext.success(this.contactHelper.search(data.getJSONArray(0), data.optJSONObject(1)));
                return true;
            } else if (action.equals("save")) {
                String jsonContactId = this.contactHelper.saveContact(data.getJSONObject(0));
                if (jsonContactId != null) {
                    // Reads the saved contact back by the returned id, then by key. If both
                    // lookups give null, the caller still gets success with an empty string.
                    JSONObject contactJson = this.contactHelper.getContactJson(jsonContactId);
                    if (contactJson == null) {
                        contactJson = this.contactHelper.getContactByKey(jsonContactId);
                    }

                    if (contactJson == null) {
                        callbackContext.success("");
                        return true;
                    }
                    callbackContext.success(contactJson);
                    return true;
                }
            } else if (action.equals("remove")) {
                // A false result falls through to the code 0 error.
                boolean removed = this.contactHelper.removeContact(data.getString(0));
                if (removed) {
                    callbackContext.success("");
                    return true;
                }
            }

            JSONObject error = new JSONObject();
            error.put("code", 0);
            callbackContext.error(error);
            return true;
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("ContactManager", e);
            callbackContext.error(PluginResult.Status.JSON_EXCEPTION.name());
            return true;
        } catch (OperationApplicationException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("ContactManager", e);
            return reportPermissionError(callbackContext);
        }
    }

    /**
     * If putting a field fails, the partly filled object is still sent as the error.
     */
    private static boolean reportPermissionError(CallbackContext callbackContext) {
        JSONObject jso = new JSONObject();

        try {
            jso.put("code", PermissionError.error.getCode());
            jso.put("message", PermissionError.error.getMessage());
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("ContactManager", e);
        }

        callbackContext.error(jso);
        return true;
    }
}
