/*
 * Shows or hides a full-screen progress dialog while a catalog entry loads, handing it to the
 * activity through setCurrentDialog. Cancelling the dialog cancels the loading task.
 * CallbackWrapper uses it when no supplied callback handles progress.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.welsaza.nv.enventa.mobile.shop.BaseActivity;
import com.welsaza.nv.enventa.mobile.shop.R;

final class DefaultOnProgressHandler
{
	//--------------------------------------------------------------------------
	// PUBLIC METHODS
	//--------------------------------------------------------------------------

	public boolean handleShowProgress(boolean show, Activity context,
		final CatalogLoader.Cancelable task)
	{
		BaseActivity		baseActivity;
		ProgressDialog			dialog;

		// The cast is unchecked, so any activity that is not a BaseActivity throws
		// ClassCastException.
		baseActivity = (BaseActivity)context;
		if (show == false)
		{
			baseActivity.setCurrentDialog(null);
			return (true);
		}
		// No dialog is shown for an activity that is finishing; true is still returned.
		if (context.isFinishing())
		{
			return (true);
		}
		else
		{
			DialogInterface.OnCancelListener	cancelListener;

			cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					task.cancel();
				}
			};

			// Clears any earlier dialog before the new one is registered.
			baseActivity.setCurrentDialog(null);

			dialog = new ProgressDialog(context, R.style.Theme_Base_ProgressDialog);
			dialog.setOnCancelListener(cancelListener);
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();
			// The layout is set after show(), once the dialog exists, replacing its default
			// progress view.
			dialog.setContentView(R.layout.fullscreen_progress);
			baseActivity.setCurrentDialog(dialog);
		}

		return (true);
	}
}
