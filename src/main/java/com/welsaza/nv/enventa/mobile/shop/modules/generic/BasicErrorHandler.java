/*
 * Turns a failure into a user-facing message and builds themed alert dialogs around it. Callers
 * set the cause, the requests and the use case first, because the dialog builders read those
 * fields. The variants add finishing the owning activity on dismissal, or a retry button. The
 * retry button re-executes the stored requests through a new WebLoader that forwards its callbacks
 * to the caller's loader. getErrorMessage also logs each throwable to Flurry.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.welsaza.nv.enventa.mobile.shop.BaseActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.net.HttpErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.ServerErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.tracking.Flurry;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class BasicErrorHandler implements ErrorHandler {

    private final Context mContext;

    /**
     * These three fields are read only when a dialog is prepared, so the setters must run before
     * any prepareDialog call.
     */
    private Throwable mCause;
    private RemoteDataLoader.Request[] mRequests;
    /**
     * A value of 0 means no use-case line is put before the message.
     */
    private int mUsecaseResId;

    public BasicErrorHandler(Context context) {
        mContext = context;
    }

    public void setCause(Throwable cause) {
        mCause = cause;
    }

    public void setRequests(RemoteDataLoader.Request[] requests) {
        mRequests = requests;
    }

    public void setUseCase(int resId) {
        mUsecaseResId = resId;
    }

    public AlertDialog.Builder prepareDialogAndFinish() {
        AlertDialog.Builder builder = prepareDialog();

        // Both cancelling the dialog and pressing OK finish the context, and only when it is an
        // Activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });

        return builder;
    }

    public AlertDialog.Builder prepareDialogAndRetry(final WebLoader webLoader, final BaseActivity parent) {
        AlertDialog.Builder builder = prepareDialog();
        // OK moves to the negative slot and the positive slot is cleared, so the positive slot
        // holds Retry only when there are requests to repeat.
        builder.setNegativeButton(android.R.string.ok, null);
        builder.setPositiveButton(null, null);

        if (mRequests != null) {
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The replacement loader uses the parent's RemoteDataLoader and passes errors,
                    // cancellation and results on to the caller's loader. The caller's handlers
                    // therefore run again for the retried requests.
                    WebLoader newCaller = new WebLoader(parent.getRemoteDataLoader()) {
						@Override
                        public void onError(Throwable throwable, RemoteDataLoader.Request... params) {
							webLoader.onError(throwable, params);
						}

                        @Override
                        protected void onCancelled(Response result) {
                            // Calls the original loader's no-argument onCancelled, which clears
                            // that loader's RemoteDataLoader.
                            webLoader.onCancelled();
                        }

						@Override
						public void onResult(Response response) {
							webLoader.onResult(response);
						}
                    };
                    // Re-runs exactly the requests stored by setRequests, on the parent activity.
                    parent.execute(newCaller, mRequests);
                }
            });
        }

        return builder;
    }

    public AlertDialog.Builder prepareDialogAndRetryAndFinish(final WebLoader webLoader, final BaseActivity parent) {
        // Keeps the retry button from prepareDialogAndRetry. The negative OK and cancelling now
        // also finish the activity.
        AlertDialog.Builder builder = prepareDialogAndRetry(webLoader, parent);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });

        return builder;
    }

    public AlertDialog.Builder prepareDialog() {
        String errorMessage = getErrorMessage(mCause);

        AlertDialog.Builder builder = createDialog(R.string.general_error_title, errorMessage);
        builder.setPositiveButton(android.R.string.ok, null);

        return builder;
    }

    @Override
    public String getErrorMessage(Throwable t) {
        // The checks run in order and later matches overwrite earlier ones, so a
        // ServerErrorResponse's own message wins over any HTTP-code text. If that message is null,
        // the generic unknown-error text is used.
        String message = null;
        if (t instanceof SocketTimeoutException) {
            message = getString(R.string.error_socket_timeout);
        }
        if (t instanceof UnknownHostException) {
            message = getString(R.string.error_unknown_host_exception);
        }
        if (t instanceof HttpErrorResponse) {
            int resId;
            switch (((HttpErrorResponse) t).getResponseCode()) {
                case 401:
                    resId = R.string.error_unauthorized;
                    break;
                case 502:
                case 503:
                case 504:
                    resId = R.string.error_service_not_available;
                    break;
                default:
                    resId = R.string.error_unknown;
            }

            message = getString(resId);
        }

        if (t instanceof ServerErrorResponse) {
            message = ((ServerErrorResponse) t).getErrorMessage();
        }

        if (message == null) {
            message = getString(R.string.error_unknown);
        }

        // add usecase context
        if (mUsecaseResId > 0) {
            message = getString(mUsecaseResId) + "\n" + message;
        }

        Flurry.logError("", t);

        return message;
    }

    /**
     * Title and message may each be an Integer string-resource id or any other object, which is
     * turned into text with String.valueOf. A null stays null and the dialog shows nothing for it.
     */
    protected AlertDialog.Builder createDialog(Object title, Object message) {
        String titleString = null, messageString = null;

        if (title != null) {
            if (title instanceof Integer) {
                titleString = getString(((Integer) title).intValue());
            } else {
                titleString = String.valueOf(title);
            }
        }

        if (message != null) {
            if (message instanceof Integer) {
                messageString = getString(((Integer) message).intValue());
            } else {
                messageString = String.valueOf(message);
            }
        }

        // Wraps the context in the dialog theme so the builder's dialog uses that style.
        Context themedContext = new ContextThemeWrapper(mContext, R.style.Theme_Dialog);
        final AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(titleString);
        builder.setMessage(messageString);

        return builder;
    }

    protected final String getString(int resId) {
        return mContext.getString(resId);
    }
}
