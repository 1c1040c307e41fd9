/*
 * Stand-in for Cloud Firestore, whose servers are not here: an in-memory store of collections of
 * documents (field maps, by document id), kept for the process. Only the calls that
 * RBFirestoreManager makes are here; they answer through real Tasks, whose listeners run on the
 * main thread.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore mInstance = null;

    /** Collection name to its documents by id, ordered by id as Firestore orders them. */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (mInstance == null)
            mInstance = new FirebaseFirestore();
        return mInstance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized TreeMap<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, name -> new TreeMap<>());
    }
}
