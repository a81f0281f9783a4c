/*
 * Stand-in for the Task API of Google Play services (play-services-tasks): the code scanner
 * stand-in hands its result through it; written from the app's calls on that task. Told of a
 * task's result when it succeeds.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
