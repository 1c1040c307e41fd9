/*
 * Stand-in for Cloud Firestore's document reference (see FirebaseFirestore): writes one document
 * of the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    /** Replaces the document, creating it when absent. */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (firestore) {
            firestore.documents(collection).put(id, new HashMap<>(data));
        }
        return Tasks.forResult(null);
    }

    /** Changes the given fields of an existing document; fails when there is none, as Firestore does. */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> document = firestore.documents(collection).get(id);
            if (document == null)
                return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + collection + "/" + id));
            document.putAll(data);
        }
        return Tasks.forResult(null);
    }
}
