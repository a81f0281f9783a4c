/*
 * Stand-in for the Task API of Google Play services (play-services-tasks): the code scanner
 * stand-in hands its result through it; written from the app's calls on that task. Told when a
 * task ends, however it ends.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
