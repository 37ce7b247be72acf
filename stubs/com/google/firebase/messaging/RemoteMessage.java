/*
 * Stand-in for a Firebase Cloud Messaging message (a push service, not rebuilt here): the sender
 * and the data map, taken from the extras of the intent that delivers it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String EXTRA_FROM = "from";

    private final String from;
    private final Map<String, String> data = new LinkedHashMap<>();

    public RemoteMessage(Bundle extras) {
        this.from = extras == null ? null : extras.getString(EXTRA_FROM);
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!EXTRA_FROM.equals(key) && value != null) {
                    data.put(key, value.toString());
                }
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Messages delivered here carry data only. */
    public Notification getNotification() {
        // Always null in this stub, whereas Firebase returns the notification payload when the
        // message carries one.
        return null;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", data=" + data + "}";
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String tag;

        public Notification(String title, String body, String tag) {
            this.title = title;
            this.body = body;
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTag() {
            return tag;
        }
    }
}
