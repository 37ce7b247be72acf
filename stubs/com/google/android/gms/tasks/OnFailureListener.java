/*
 * Stand-in for the Google Play services listener of a failed task (not served here).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
