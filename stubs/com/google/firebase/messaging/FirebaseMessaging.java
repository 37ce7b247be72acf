/*
 * Stand-in for Firebase Cloud Messaging (a push service, not rebuilt here). It makes one
 * registration token per process and keeps it, and it keeps the topics subscribed to.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /**
     * A new token each process; Firebase keeps its token across restarts.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Task.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Task.forResult(null);
    }

    /** No delivery metrics are kept by this stand-in. */
    public void setDeliveryMetricsExportToBigQuery(boolean enable) {
    }
}
