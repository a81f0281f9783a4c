/*
 * Background task that runs remote requests through a RemoteDataLoader and reports back on the UI
 * side through overridable callbacks. A failure is passed through publishProgress as a pair of
 * throwable and requests, and onProgressUpdate hands it to onError. onPostExecute hands a non-null
 * response to onResult. Both callbacks are skipped while the owning Activity is finishing. A
 * context and a progress indicator must be set before execution, or doInBackground throws.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.generic;

import android.app.Activity;
import android.content.Context;

import com.welsaza.nv.enventa.mobile.shop.net.DataContractException;
import com.welsaza.nv.enventa.mobile.shop.net.ErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.ResumableTask;

import java.io.IOException;

/**
 * Command für das Laden von Daten über das Web.
 * Sollte immer als anonyme innere Klasse implementiert
 * oder erweitert werden.
 *
 */
public class WebLoader extends ResumableTask<RemoteDataLoader.Request, Object, Response> {

    private static final String TAG = WebLoader.class.getSimpleName();

    private RemoteDataLoader mLoader;

    public WebLoader(RemoteDataLoader loader) {
        mLoader = loader;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(RemoteDataLoader.Request... params) {
        if (params == null) {
            throw new IllegalArgumentException("params == null!");
        }
        if (getContext() == null) {
            throw new IllegalStateException("context == null. Did you forget to call setContext()?");
        }
        if (getProgressIndicator() == null) {
            throw new IllegalStateException("progressIndicator == null. Did you forget to call "
                    + "setProgressIndicator()?");
        }

        Response result = null;
        try {
            // Requests run in order and only the last response is kept. An exception stops the
            // remaining requests. If the second of three requests fails, the first response is
            // still returned, so onResult can run after onError.
            for (RemoteDataLoader.Request param : params) {
                result = mLoader.load(param);
            }
        } catch (NullPointerException throwable) {
            publishProgress(throwable, params);
        } catch (IOException t) {
            publishProgress(t, params);
        } catch (DataContractException t) {
            publishProgress(t, params);
        } catch (ErrorResponse t) {
            publishProgress(t, params);
        } catch (Throwable t) {
            publishProgress(t, params);
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Relies on values being exactly the two-element pair published in doInBackground.
        Throwable t = (Throwable) values[0];
        RemoteDataLoader.Request[] params = (RemoteDataLoader.Request[]) values[1];

        if (t != null && !isParentFinishing()) {
            onError(t, params);
        }
    }

    @Override
    protected final void onPostExecute(Response result) {
        super.onPostExecute(result);

        if (result != null && !isParentFinishing()) {
            onResult(result);
        }

        // The loader reference is dropped after completion or cancellation, so an instance cannot
        // load again.
        mLoader = null;
    }

    private boolean isParentFinishing() {
        Context parentContext = getContext();
        // Only an Activity can be finishing. For any other context the callbacks always run.
        if (parentContext != null && parentContext instanceof Activity) {
            return ((Activity) parentContext).isFinishing();
        }
        return false;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        mLoader = null;
    }

    /**
     * The default callbacks do nothing. Subclasses override the ones they need.
     */
    public void onError(Throwable throwable, RemoteDataLoader.Request... params) {

    }

    public void onResult(Response response) {

    }

}
