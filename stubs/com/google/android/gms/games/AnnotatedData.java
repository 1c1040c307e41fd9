/*
 * Stand-in for Play Games' loaded-data wrapper (play-services-games), whose service is not here.
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
