/*
 * Stand-in for the Task API of Google Play services (play-services-tasks): the code scanner
 * stand-in hands its result through it; written from the app's calls on that task. The result of
 * work that ends later: it succeeds with a result, fails with an exception or is canceled, once,
 * and then tells the listeners that fit; a listener added after the end is told at once.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public final class Task<TResult> {

    private enum State { PENDING, SUCCEEDED, FAILED, CANCELED }

    private State mState = State.PENDING;
    private TResult mResult;
    private Exception mException;
    private final List<Runnable> mWaiting = new ArrayList<>();

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenDone(() -> {
            if (mState == State.SUCCEEDED) {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenDone(() -> {
            if (mState == State.FAILED) {
                listener.onFailure(mException);
            }
        });
        return this;
    }

    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        whenDone(() -> {
            if (mState == State.CANCELED) {
                listener.onCanceled();
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        whenDone(() -> listener.onComplete(this));
        return this;
    }

    // The producer's side: the first of these ends the task, later calls are ignored.

    public void setResult(TResult result) {
        if (mState == State.PENDING) {
            mResult = result;
            end(State.SUCCEEDED);
        }
    }

    public void setException(Exception exception) {
        if (mState == State.PENDING) {
            mException = exception;
            end(State.FAILED);
        }
    }

    public void setCanceled() {
        end(State.CANCELED);
    }

    private void end(State state) {
        if (mState != State.PENDING) {
            return;
        }
        mState = state;
        for (Runnable listener : mWaiting) {
            listener.run();
        }
        mWaiting.clear();
    }

    private void whenDone(Runnable listener) {
        if (mState == State.PENDING) {
            mWaiting.add(listener);
        } else {
            listener.run();
        }
    }
}
