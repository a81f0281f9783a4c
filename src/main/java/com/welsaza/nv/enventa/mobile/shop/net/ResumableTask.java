/*
 * Extends AsyncTask so that each run reports its start and its end to an optional
 * ProgressIndicator, passing the task itself and its cancelable flag. Callers set the indicator
 * and the Context before execution. onPreExecute shows the progress, and both onPostExecute and
 * onCancelled hide it, so every show is followed by a hide whether the task finishes or is
 * cancelled. Subclasses reach the stored Context and indicator through protected getters.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ResumableTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
  //--------------------------------------------------------------------------------------------------------------------
  // types
  //--------------------------------------------------------------------------------------------------------------------
  public interface ProgressIndicator {
    /**
     * Called with shown true before the background work starts, and with shown false after it
     * finishes or is cancelled; cancelable carries the task's flag as it stands at that call.
     */
    void showProgress(boolean shown, ResumableTask<?, ?, ?> task, boolean cancelable);
  }
  //--------------------------------------------------------------------------------------------------------------------
  // fields
  //--------------------------------------------------------------------------------------------------------------------
  private boolean mIsCancelable = true;
  /**
   * Optional; every callback checks it for null, so a task without an indicator runs without
   * showing anything.
   */
  private ProgressIndicator mProgressIndicator;
  /**
   * Stored only so subclasses can read it through getContext; nothing in this class reads it, and
   * it stays null if setContext is never called.
   */
  private Context mContext;
  //--------------------------------------------------------------------------------------------------------------------
  // methods
  //--------------------------------------------------------------------------------------------------------------------
  public final void setContext(final Context context) {
    mContext = context;
    }
  //--------------------------------------------------------------------------------------------------------------------
  public boolean isCancelable() {
    return mIsCancelable;
    }
  //--------------------------------------------------------------------------------------------------------------------
  public void setCancelable(boolean isCancelable) {
    // The flag is read again on each indicator callback, so a change made between start and end is
    // reported in the closing call.
    mIsCancelable = isCancelable;
    }
  //--------------------------------------------------------------------------------------------------------------------
  public final void setProgressIndicator(final ProgressIndicator progressIndicator) {
    mProgressIndicator = progressIndicator;
    }
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onPreExecute() {
    // AsyncTask runs this on the UI thread before doInBackground, so the indicator can touch views
    // directly.
    if(mProgressIndicator != null) {
      mProgressIndicator.showProgress(true, this, mIsCancelable);
      }
    }
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onPostExecute(Result r) {
    if(mProgressIndicator != null) {
      mProgressIndicator.showProgress(false, this, mIsCancelable);
      }
    }
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCancelled() {
    // AsyncTask calls this instead of onPostExecute after cancel(), through its default
    // onCancelled(Result). Without it the progress would stay shown for a cancelled task.
    if(mProgressIndicator != null) {
      mProgressIndicator.showProgress(false, this, mIsCancelable);
      }
    }
  //--------------------------------------------------------------------------------------------------------------------
  protected Context getContext() {
    return mContext;
    }
  //--------------------------------------------------------------------------------------------------------------------
  protected ProgressIndicator getProgressIndicator() {
    return mProgressIndicator;
    }
  //--------------------------------------------------------------------------------------------------------------------
  }
