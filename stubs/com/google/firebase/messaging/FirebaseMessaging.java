/*
 * Stand-in for Firebase Cloud Messaging, whose servers are not here. The registration token is
 * made once per process (the real getInstance() takes no Context, so there is no app file to keep
 * it in; a process stands for an install) and the topics joined are kept in memory. Each topic
 * call is logged under the tag "FirebaseMessaging" with the topics held after it. Answers come
 * through real Tasks, whose listeners run on the main thread.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging mInstance = null;

    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (mInstance == null)
            mInstance = new FirebaseMessaging();
        return mInstance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i(TAG, "subscribeToTopic " + topic + " -> topics " + topics);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i(TAG, "unsubscribeFromTopic " + topic + " -> topics " + topics);
        return Tasks.forResult(null);
    }

    /** The topics this install has joined: what the messaging service would send to. */
    public synchronized Set<String> getTopics() {
        return new TreeSet<>(topics);
    }
}
