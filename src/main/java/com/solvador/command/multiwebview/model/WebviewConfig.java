/*
 * Holds the options for opening one webview and is produced only through the nested Builder,
 * because the constructor is private. The constructor assigns every field from the Builder, so the
 * Builder's defaults decide what an unset option becomes, and the field initializers here never
 * survive construction. After build, customData is the only value that can be replaced.
 */
package com.solvador.command.multiwebview.model;

import org.json.JSONObject;

/**
 * 멀티웹뷰 설정클래스. builder pattern으로 처리함.
 *
 * @see Builder
 */
public final class WebviewConfig {

    /**
     * 웹뷰의 고유구분자
     */
    private String uniqueId;

    /**
     * URL 경로
     */
    private String url;

    /**
     * 웹뷰 리로드 여부
     */
    private boolean refresh;

    /**
     * 웹뷰에 전달할 객체
     */
    private JSONObject customData;

    private boolean clearCache = false;

    private boolean clearSessionCache = false;

    private String transitionDirection = "";

    private int transitionDuration = 1;

    /**
     * Overwritten in the constructor. A config built without setHide has hide false, from the
     * Builder default, not true as initialized here.
     */
    private boolean hide = true;

    private JSONObject reqHeaderValues;

    /**
     * JSONObject values are assigned by reference. A customData or reqHeaderValues object changed
     * after build also changes what this config returns.
     */
    private WebviewConfig(Builder builder) {
        this.uniqueId = builder.uniqueId;
        this.url = builder.url;
        this.refresh = builder.refresh;
        this.customData = builder.customData;
        this.clearCache = builder.clearCache;
        this.clearSessionCache = builder.clearCache;
        this.transitionDirection = builder.transitionDirection;
        this.transitionDuration = builder.transitionDuration;
        this.hide = builder.hide;
        this.reqHeaderValues = builder.reqHeaderValues;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /**
     * Replaces only the data object; passing null makes getCustomData return null.
     */
    public void setCustomData(JSONObject jsonObject) {
        this.customData = jsonObject;
    }

    public boolean isClearCache() {
        return clearCache;
    }

    public boolean isClearSessionCache() {
        return clearSessionCache;
    }

    /**
     * 오픈시 화면 모션 이동 방향
     */
    public String getTransitionDirection() {
        return transitionDirection;
    }

    /**
     * 오픈시 화면 모션 이동 시간. 기본 1
     */
    public int getTransitionDuration() {
        return transitionDuration;
    }

    /**
     * True면 웹뷰 hide
     */
    public boolean isHide() {
        return hide;
    }

    /**
     * Request Header 전송
     */
    public JSONObject getReqHeaderValues() {
        return reqHeaderValues;
    }

    public static final class Builder {
        private boolean clearSessionCache;
        private final String uniqueId;
        String url = "";
        boolean refresh = false;
        /**
         * customData and reqHeaderValues default to empty objects, so their getters return a
         * non-null object unless a setter was given null.
         */
        JSONObject customData = new JSONObject();
        boolean clearCache = false;
        String transitionDirection = "";
        int transitionDuration = 1;
        boolean hide = false;
        JSONObject reqHeaderValues = new JSONObject();

        /**
         * The id is stored as given, with no null or empty check. BMultiWebview rejects those
         * before opening.
         */
        public Builder(String uniqueId) {
            this.uniqueId = uniqueId;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setRefresh(boolean refresh) {
            this.refresh = refresh;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public Builder setClearCache(boolean clearCache) {
            this.clearCache = clearCache;
            return this;
        }

        /**
         * 현재는 값을 반영하지 않는다.
         */
        public Builder setClearSessionCache(boolean clearSessionCache) {
            return this;
        }

        public Builder setTransitionDirection(String transitionDirection) {
            this.transitionDirection = transitionDirection;
            return this;
        }

        public Builder setTransitionDuration(int transitionDuration) {
            this.transitionDuration = transitionDuration;
            return this;
        }

        public Builder setHide(boolean hide) {
            this.hide = hide;
            return this;
        }

        public Builder setReqHeaderValues(JSONObject reqHeaderValues) {
            this.reqHeaderValues = reqHeaderValues;
            return this;
        }

        /**
         * 생성
         *
         * @return 설정 객체
         */
        public WebviewConfig build() {
            // Each call makes a new config from the Builder's current values, so one Builder can
            // produce several configs. Later setter calls do not affect earlier configs, except
            // through shared JSONObject instances.
            return new WebviewConfig(this);
        }

    }
}
