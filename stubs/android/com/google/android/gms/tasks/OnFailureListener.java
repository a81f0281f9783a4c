/*
 * Stand-in for the Task API of Google Play services (play-services-tasks): the code scanner
 * stand-in hands its result through it; written from the app's calls on that task. Told of the
 * exception when a task fails.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
