/*
 * Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore): a query over all
 * of the collection's documents, which also names one of them or narrows to those with a field
 * equal to a value.
 */
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, null, null);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collection, documentPath);
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, collection, field, value);
    }
}
