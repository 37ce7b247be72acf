/*
 * Stand-in for the Google Play services listener of a completed task (not served here).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
