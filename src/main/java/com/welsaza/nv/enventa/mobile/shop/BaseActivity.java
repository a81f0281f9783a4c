package com.welsaza.nv.enventa.mobile.shop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartManager;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.AsyncArticleLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.AsyncShipmentTrackingLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.ResumableTask;
import com.welsaza.nv.enventa.mobile.shop.net.ServerErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetArticleByEANRequest;
import com.welsaza.nv.enventa.mobile.shop.tracking.Flurry;
import com.welsaza.nv.enventa.mobile.shop.utils.SlidingActionBarActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The basic activity that is used in this application. It extends
 * the {@link SlidingActionBarActivity} by functionality that is needed in this
 * application.
 */
public abstract class BaseActivity
        extends SlidingActionBarActivity
        implements ResumableTask.ProgressIndicator {

    /**
     * Pass a string resource ID or a string as this parameter, and the activity
     * will take care about displaying it. So instead of doing {@link #setTitle(CharSequence)}
     * or {@link #setTitle(int)}, simply put the title as part of the intent.
     */
    public static final String EXTRA_TITLE = "extra.title";

    /**
     * A modal progress dialog, displayed when tasks are executed.
     */
    private ProgressDialog mProgressDialog;
    /**
     * @see #onRetainCustomNonConfigurationInstance()
     * @see #execute(WebLoader, RemoteDataLoader.Request...)
     */
    private ResumableTask<?, ?, ?> mCurrentTask;



    /**
     * The {@link BroadcastReceiver} for update notifications.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkForMandatoryAppUpdate();
        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The title is applied before a retained task is restored, so a restored progress dialog
        // appears over an already titled screen.
        setTitleFromIntent(getIntent());
        // Reattaches a task kept across a configuration change; this must run after super.onCreate
        // so the retained instance is available.
        restoreOngoingTask();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered in onResume and unregistered in onPause, so both calls must
        // stay paired or unregisterReceiver throws.
        registerUpdateAvailableReceiver();
        // Checked on every resume as well as on broadcast, so a flag set while paused still takes
        // effect.
        checkForMandatoryAppUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Flurry.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Flurry.endSession(this);
    }

    /**
     * Checks if there's a mandatory update. If so, terminates the app via the
     * {@link HomeScreenActivity} and opens the update URL.
     */
    private void checkForMandatoryAppUpdate() {
        // Driven by system properties rather than stored state; a missing property parses as false
        // and nothing happens.
        if (Boolean.parseBoolean(System.getProperty("com.welsaza.client.outdated"))) {
            final Intent intent = new Intent(this, HomeScreenActivity.class);
            // The home screen with CLEAR_TOP and the terminate extra closes the activities above
            // it before the browser opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra.terminate", true);
            startActivity(intent);

            final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            final String url = Settings.resolveURL(System.getProperty("com.welsaza.client.outdated.url"), 0, 0);
            try {
                browserIntent.setData(Uri.parse(url));
            } catch (final Throwable t) {
                browserIntent.setData(Uri.parse("about:blank"));
            }
            startActivity(browserIntent);
        }
    }

    /**
     * Registers the {@link BroadcastReceiver} for update notifications.
     */
    protected void registerUpdateAvailableReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ClientOutdatedActivity.ACTION_UPDATE_AVAILABLE);

        // From API level 33 an export flag must be passed when registering; exported lets
        // broadcasts from outside the app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistration.register(
                    this,
                    mReceiver,
                    filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterUpdateAvailableReceiver();

    }


    /**
     * Unregisters the {@link BroadcastReceiver} for update notifications.
     */
    protected void unregisterUpdateAvailableReceiver() {
        unregisterReceiver(mReceiver);
    }

    @Override
    public final ResumableTask<?, ?, ?> onRetainCustomNonConfigurationInstance() {
        // Returning the task keeps it alive across the configuration change; restoreOngoingTask
        // picks it up in the new instance.
        if (mCurrentTask != null) {
            // Detach this activity from the task before it is retained.
            mCurrentTask.setContext(null);
            mCurrentTask.setProgressIndicator(null);

            return mCurrentTask;
        }

        return null;
    }

    private void setTitleFromIntent(Intent anIntent) {
        // Without the extra the title set elsewhere stays untouched; an explicit null extra clears
        // the title.
        if ((anIntent == null) || !anIntent.hasExtra(EXTRA_TITLE)) {
            return;
        }

        Object titleParam = anIntent.getExtras().get(EXTRA_TITLE);
        if (titleParam == null) {
            setTitle(null);
        } else if (titleParam instanceof Integer) {
            // An Integer is taken as a string resource ID.
            setTitle((Integer)titleParam);
        } else if (titleParam instanceof CharSequence) {
            setTitle((CharSequence)titleParam);
        } else {
            // Any other type is a programming error and fails onCreate rather than showing a wrong
            // title.
            String message = "Invalid type for " + EXTRA_TITLE + ": " + String.valueOf(anIntent.getExtras().get(EXTRA_TITLE).getClass());
            throw new IllegalArgumentException(message);
        }
    }

    private void restoreOngoingTask() {
        Object retained = getLastCustomNonConfigurationInstance();
        // The retained object may be of another type, so only ResumableTask instances are
        // reattached.
        if ((retained != null) && (retained instanceof ResumableTask<?, ?, ?>)) {
            ResumableTask<?, ?, ?> task = (ResumableTask<?, ?, ?>)retained;
            task.setContext(this);
            task.setProgressIndicator(this);

            // mCurrentTask is still null here, otherwise doShowProgressForTask would throw; it is
            // assigned again afterwards.
            showProgress(true, task, task.isCancelable());
            mCurrentTask = task;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The task is cancelled after the activity has begun finishing, and its context is cleared
        // so it cannot call back into this activity.
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask.setContext(null);
            mCurrentTask = null;
        }
    }

    /**
     * Displays a generic error dialog and finishes this activity.
     * @param aThrowable the actual cause.
     */
    protected void showGeneralErrorAndFinish(Throwable aThrowable) {
        BasicErrorHandler wrapper = new BasicErrorHandler(this);
        wrapper.setCause(aThrowable);
        wrapper.prepareDialogAndFinish().show();
    }

    /**
     * Shows a simple informative {@link AlertDialog} with a <i>Ok</i> button, only.
     * @param aTitle the dialog's title or a resource ID of this title.
     * @param aMessage the dialog's message or a resource ID of this message.
     */
    protected void showSimpleInfoDialog(Object aTitle, Object aMessage) {
        AlertDialog.Builder builder =  createDialog(aTitle, aMessage);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Returns a {@link android.app.AlertDialog.Builder} for dialogs.
     * This method does not show the returned builder.
     * @return the generic dialog builder.
     */
    public android.app.AlertDialog.Builder createDialog(Object aTitle, Object aMessage) {
        // An Integer is treated as a string resource ID; any other object is shown via
        // String.valueOf.
        String title = aTitle == null ? null : (aTitle instanceof Integer ? getString((Integer)aTitle) : String.valueOf(aTitle));
        CharSequence message = aMessage == null ? null : (aMessage instanceof Integer ? getString((Integer)aMessage) : (aMessage instanceof CharSequence ? (CharSequence)aMessage : String.valueOf(aMessage)));

        Context dialogContext = new ContextThemeWrapper(this, R.style.Theme_Dialog);
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(dialogContext);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            doHideProgress();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        super.finish();
        // Applied after finish so this fade-out replaces the default exit animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#startActivity(android.content.Intent)
     */
    @Override
    public void startActivity(Intent aIntent) {
        super.startActivity(aIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.stay_visible);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#startActivityForResult(android.content.Intent, int)
     */
    @Override
    public void startActivityForResult(Intent aIntent, int aRequestCode) {
        super.startActivityForResult(aIntent, aRequestCode);
        overridePendingTransition(R.anim.fade_in, R.anim.stay_visible);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Only a successful result of the barcode scanner request is handled; other results are
        // ignored here.
        if ((IntentIntegrator.REQUEST_CODE == aRequestCode) && (RESULT_OK == aResultCode)) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(aRequestCode, aResultCode, aData);
            if (scanningResult != null) {
                final String scanString = scanningResult.getContents();
                doExecuteSearchArticleByEAN(scanString);
            }
        }
    }

    /**
     * Executes a search to load an {@link Article} specified by its Europe-article-number
     * and opens its catalog entry, or shows an error dialog if none is found.
     * @param aEAN the scanned article number.
     */
    private void doExecuteSearchArticleByEAN(final String aEAN) {
        execute(
                new WebLoader(getRemoteDataLoader()) {
                    @Override
                    public void onResult(Response response) {
                        Article loadedArticle = response.article;
                        // An article without a parent cannot be shown as a catalog entry, so it is
                        // reported as an error instead.
                        if ((loadedArticle != null) && loadedArticle.hasParent()) {
                            Flurry.logEvent(
                                    Flurry.Event.BarcodeScanner_Invoked,
                                    new Flurry.Parameter(Flurry.Key.input, aEAN),
                                    new Flurry.Parameter(Flurry.Key.result, true));
                            new CatalogLoader(BaseActivity.this)
                                    .loadCatalogEntryOfArticle(loadedArticle.getParentId(), loadedArticle);
                        } else {
                            Flurry.logEvent(
                                    Flurry.Event.BarcodeScanner_Invoked,
                                    new Flurry.Parameter(Flurry.Key.input, aEAN),
                                    new Flurry.Parameter(Flurry.Key.result, false));
                            BasicErrorHandler errorHandler = new BasicErrorHandler(BaseActivity.this);
                            final android.app.AlertDialog.Builder dialog = errorHandler.prepareDialog();
                            dialog.setMessage(R.string.error_article_without_parent);
                            dialog.setPositiveButton(android.R.string.ok, null);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onError(Throwable exc, RemoteDataLoader.Request... requests) {
                        // Only server error responses are logged as a failed scan; other failures
                        // show the dialog without being logged.
                        if (exc instanceof ServerErrorResponse) {
                            Flurry.logEvent(
                                    Flurry.Event.BarcodeScanner_Invoked,
                                    new Flurry.Parameter(Flurry.Key.input, aEAN),
                                    new Flurry.Parameter(Flurry.Key.result, false));
                        }

                        BasicErrorHandler errorHandler = new BasicErrorHandler(BaseActivity.this);
                        final android.app.AlertDialog.Builder dialog = errorHandler.prepareDialog();
                        dialog.setMessage(R.string.article_not_found);
                        dialog.setPositiveButton(R.string.btn_cancel, null);
                        // The search button is only offered when the search module is enabled in
                        // resources.
                        if (BaseActivity.this.getResources().getBoolean(R.bool.module_search_enabled)) {
                            dialog.setNeutralButton(R.string.btn_article_search, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BaseActivity.this.onNavigationItemSelected(R.id.nav_item_search_article);
                                }
                            });
                        }
                        dialog.setNegativeButton(R.string.btn_scan_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BaseActivity.this.onNavigationItemSelected(R.id.nav_item_scan_barcode);
                            }
                        });
                        dialog.show();
                    }
                },
                new GetArticleByEANRequest(aEAN));
    }


    protected String getAppVersionString() {
        return BuildConfig.VERSION_NAME;
    }


    /**
     * Called when a menu item in the sliding menu has been selected.
     * @param aId the selected item's ID.
     * @return {@code true} if the item with the given ID has been handled!
     */
    protected boolean onNavigationItemSelected(int aId) {
        return false;
    }


    /**
     * @return returns the {@link RemoteDataLoader} of the {@link #getBaseApplication()}.
     */
    public final RemoteDataLoader getRemoteDataLoader() {
        return getBaseApplication().getRemoteDataLoader();
    }

    /**
     * @return returns the {@link AsyncArticleLoader} used by {@link #getRemoteDataLoader()}.
     */
    public final AsyncArticleLoader getAsyncArticleLoader() {
        return getBaseApplication().getAsyncArticleLoader();
    }

    /**
     * @return returns the {@link AsyncShipmentTrackingLoader} used by {@link #getRemoteDataLoader()}.
     */
    public final AsyncShipmentTrackingLoader getAsyncShipmentTrackingLoader() {
        return getBaseApplication().getAsyncShipmentTrackingLoader();
    }

    /**
     * @return returns the {@link AsyncImageLoader}.
     */
    public final AsyncImageLoader getImageLoader() {
        return getBaseApplication().getImageLoader();
    }

    /**
     * @return returns the {@link CartManager}.
     */
    public final CartManager getCartManager() {
        return getBaseApplication().getCartManager();
    }

    /**
     * @return the application instance casted to {@link BaseApplication}.
     */
    public final BaseApplication getBaseApplication() {
        return (BaseApplication)getApplication();
    }



    @Override
    public void showProgress(boolean aShow, ResumableTask<?, ?, ?> aTask, boolean aCancelable) {
        if (aShow) {
            doShowProgressForTask(aTask, aCancelable);
        } else {
            doHideProgressOfTask(aTask);
        }
    }

    /**
     * Shows a progress dialog for the given task. If a running activity is restored, shows the progress anew.
     * @param aTask the current background task.
     */
    private void doShowProgressForTask(ResumableTask<?, ?, ?> aTask, boolean aCancelable) {
        // Only one task may own the progress dialog; a second one is rejected rather than
        // replacing it.
        if (aTask == null) {
            throw new IllegalArgumentException("aTask == null");
        } else if (mCurrentTask != null) {
            throw new IllegalStateException("There is already a ResumableTask running!");
        }

        if (mProgressDialog != null) {
            doHideProgress();
        }

        // Set before the dialog is shown so the cancel listener and onBackPressed see the task.
        mCurrentTask = aTask;


        final ResumableTask<?, ?, ?> task = aTask;
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Subclasses are notified before the task reference is dropped and the task is
                // cancelled.
                onCurrentTaskCanceled();

                mCurrentTask = null;
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }
        };

        mProgressDialog = new ProgressDialog(this, R.style.Theme_Base_ProgressDialog);
        mProgressDialog.setOnCancelListener(onCancelListener);
        // Only the back key cancels the dialog, never a touch outside it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
        // The content view is set after show because ProgressDialog builds its own layout when
        // first shown.
        mProgressDialog.setContentView(R.layout.fullscreen_progress);
    }

    /**
     * Called when the user cancels the progress dialog of the currently running
     * {@link ResumableTask}. Does nothing in this class.
     */
    protected void onCurrentTaskCanceled() {

    }

    /**
     * Closes the progress dialog.
     * @param aTask the current background task.
     */
    private void doHideProgressOfTask(ResumableTask<?, ?, ?> aTask) {
        mCurrentTask = null;
        doHideProgress();
    }

    /**
     * Closes the progress dialog.
     */
    private void doHideProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                try {
                    // Dismissing a dialog whose window is already gone throws
                    // IllegalArgumentException, which is swallowed.
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException exc) {
                    // Ignored: the dialog is no longer attached.
                }
            }
            mProgressDialog = null;
        }
    }

    /**
     * @return the {@link #mCurrentTask} being executed.
     */
    protected ResumableTask<?, ?, ?> getOngoingTask() {
        return mCurrentTask;
    }

    /**
     * Executes the {@link WebLoader} via its execute method, unless another task is running.
     * The loader stays cancelable only if it gets exactly one {@code GET} request.
     * @param aLoader the {@link WebLoader} to be executed.
     * @param someParams the optional parameter passed to the {@link WebLoader}.
     */
    public synchronized void execute(WebLoader aLoader, RemoteDataLoader.Request... someParams) {
        // A call while another task runs is silently dropped; the new loader is never started.
        if (mCurrentTask == null) {
            boolean cancelable = aLoader.isCancelable();
            // Null or empty parameters keep the loader's own cancelable setting.
            if (cancelable && (someParams != null)) {
                if (someParams.length == 1) {
                    // Important: Don't allow to cancel POST, PUT, etc requests!
                    cancelable = "GET".equalsIgnoreCase(someParams[0].getMethod());
                } else if (someParams.length > 1) {
                    // Several requests in one run are never cancelable, as some may already have
                    // changed server state.
                    cancelable = false;
                }
            }

            aLoader.setContext(this);
            aLoader.setProgressIndicator(this);
            aLoader.setCancelable(cancelable);

            aLoader.execute(someParams);
            // Assigned after execute; the loader's progress callback reaches
            // doShowProgressForTask, which requires mCurrentTask to be null.
            mCurrentTask = aLoader;
        }
    }

    /**
     * Dismisses any existing {@linkplain #mProgressDialog} and remembers the given dialog instead.
     *
     * @param aCurrentDialog the new progress dialog, may be {@code null}.
     */
    public void setCurrentDialog(ProgressDialog aCurrentDialog) {
        dismissDialog();
        mProgressDialog = aCurrentDialog;
    }

    /**
     * Hides current dialog, if existing.
     */
    private void dismissDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException exc) {
                    // Ignored: the dialog is no longer attached.
                }
            }
            mProgressDialog = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump and its font interceptor act on views inflated
        // in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
