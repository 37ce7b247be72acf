/*
 * Stand-in for the Google Play services task type (not served here): a task that has already
 * completed with its result, and that runs each completion listener at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    /** A completed task never fails, so the listener is not run. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
