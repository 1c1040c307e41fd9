/*
 * Stand-in for Cloud Firestore's query (see FirebaseFirestore): the documents of one collection,
 * all or those whose field equals a value, read from the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final String field;
    private final Object value;

    Query(FirebaseFirestore firestore, String collection, String field, Object value) {
        this.firestore = firestore;
        this.collection = collection;
        this.field = field;
        this.value = value;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (firestore) {
            for (Map<String, Object> data : firestore.documents(collection).values())
                if (field == null || (data.containsKey(field) && Objects.equals(data.get(field), value)))
                    found.add(new DocumentSnapshot(data));
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
