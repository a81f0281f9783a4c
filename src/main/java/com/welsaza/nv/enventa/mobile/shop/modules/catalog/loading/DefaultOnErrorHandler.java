package com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;

/**
 * Default error handling callback implementation.
 * <p/>
 * This class will be used if no provided callback handled an error with
 * {@link CatalogLoader.Callback#handleCatalogEntryNotLoaded(Throwable, Activity)}
 * method.
 *
 */
final class DefaultOnErrorHandler
{
	//-------------------------------------------------------------------------
	// PUBLIC METHODS
	//-------------------------------------------------------------------------

	public boolean handleCatalogEntryNotLoaded(Throwable error, Activity context)
	{
		BasicErrorHandler			errorHandler;
		AlertDialog.Builder			builder;
		DialogInterface.OnCancelListener	cancelListener;
		DialogInterface.OnClickListener		clickListener;

		errorHandler = new BasicErrorHandler(context);
		errorHandler.setCause(error);
		builder = errorHandler.prepareDialog();

		// Empty listener: dismissing the error dialog triggers no follow-up action.
		cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				/* Nothing to do. */
			}
		};

		clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				cancelListener.onCancel(null);
			}
		};

		builder.setOnCancelListener(cancelListener);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		// show() needs a live activity window; the context must not be finishing.
		builder.show();

		return (true);
	}
}
