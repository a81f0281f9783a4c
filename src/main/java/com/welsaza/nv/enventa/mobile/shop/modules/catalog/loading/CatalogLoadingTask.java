package com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.welsaza.nv.enventa.mobile.shop.BaseApplication;
import com.welsaza.nv.enventa.mobile.shop.MemoryCache;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;
import com.welsaza.nv.enventa.mobile.shop.net.DataContractException;
import com.welsaza.nv.enventa.mobile.shop.net.ErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.Response;

import java.io.IOException;

/**
 * The <code>CatalogLoadingTask</code> allows to retrieve a catalog entry
 * from the associated backend asynchronously.
 *
 */
@SuppressWarnings("deprecation")
class CatalogLoadingTask extends AsyncTask<String, Object, Response>
	implements CatalogLoader.Cancelable, DialogInterface.OnCancelListener
{
	//--------------------------------------------------------------------------
	// STATIC DATA MEMBERS
	//--------------------------------------------------------------------------

	/** Logging tag */
	private static final String	TAG = CatalogLoadingTask.class.getSimpleName();

	/**
	 * Error codes passed as the first progress value; onProgressUpdate only reads the Throwable at
	 * index 1.
	 */
	static final int			ERROR_IO_EXCEPTION = 1;
	static final int			ERROR_DATA_CONTRACT_EXCEPTION = 2;
	static final int			ERROR_RESPONSE = 3;

	//--------------------------------------------------------------------------
	// DATA MEMBERS
	//--------------------------------------------------------------------------

	/** Associated context **/
	private Activity			mContext;
	/** Global application reference. */
	private BaseApplication		mApplication;
	/** Callback */
	private CatalogLoader.Callback mCallback;
	/** Associated catalog entry ID. */
	private String				mCatalogEntryId;
	/** Path of the requested catalog entry. */
	private String				mPath;
	/** Associated article or <code>null</code>. */
	private Article				mArticle;

	//--------------------------------------------------------------------------
	// CONSTRUCTORS
	//--------------------------------------------------------------------------

	/**
	 * Creates a new catalog loading task.
	 *
	 * @param context	Context.
	 */
	CatalogLoadingTask(Activity context)
	{
		mApplication = (BaseApplication)context.getApplicationContext();
		mContext = context;
	}

	//--------------------------------------------------------------------------
	// PUBLIC METHODS
	//--------------------------------------------------------------------------

	/**
	 * Sets the ID of the catalog item to load. <b>Must</b> be called before
	 * {@link #execute(Object...)}.
	 *
	 * @param catalogEntryId	Catalog Entry ID.
	 */
	public void setCatalogEntryId(String catalogEntryId)
	{
		setCatalogEntryIdWithPath(catalogEntryId, null);
	}

	/**
	 * Sets the ID of the catalog item to load here with it's associated
	 * prefix path (comma separated list of catalog item identifiers). <b>Must</b>
	 * be called before {@link #execute(Object...)}.
	 *
	 * @param catalogEntryId	Catalog Entry ID.
	 * @param path				Prefix path or <code>null</code>.
	 */
	public void setCatalogEntryIdWithPath(String catalogEntryId, String path)
	{
		mCatalogEntryId = catalogEntryId;
		// The path is built only when it differs from the ID. Otherwise mPath stays as it was,
		// null for a fresh task.
		if (path != null && !path.equals(mCatalogEntryId))
		{
			StringBuilder	buff;

			buff = new StringBuilder();
			buff.append(path);
			// Appends the ID unless it is already the path's last element.
			if (!path.substring(path.lastIndexOf(',') + 1).equals(mCatalogEntryId))
			{
				if (!path.endsWith(","))
				{
					buff.append(',');
				}
				buff.append(catalogEntryId);
			}
			mPath = buff.toString();
		}
	}

	/**
	 * Sets the article associated with the catalog entry to load.
	 *
	 * @param article	Article or <code>null</code>.
	 */
	public void setArticle(Article article)
	{
		mArticle = article;
	}

	/**
	 * Sets the callback for the catalog loader.
	 *
	 * @param callback	Callback.
	 */
	public void setCallback(CatalogLoader.Callback callback)
	{
		mCallback = callback;
	}

	//--------------------------------------------------------------------------
	// OVERRIDES
	//--------------------------------------------------------------------------

	@Override
	public void cancel()
	{
		cancel(true /* this is the case implemented here! */);
	}

	@Override
	protected void onPreExecute()
	{
		showProgress();
	}

	@Override
	protected Response doInBackground(String... parameters)
	{
		Response result;

		// Guards against execute() being called without setting the ID.
		if (mCatalogEntryId == null)
		{
			throw (new IllegalStateException("catalog entry id was not set!"));
		}

		{
			CatalogEntry	entry;

			// A cached entry skips the network entirely, and the progress dialog shown before
			// still gets hidden in onPostExecute.
			entry = (CatalogEntry)MemoryCache.get(mCatalogEntryId);
			if (entry != null)
			{
				result = new Response();

				if (entry instanceof Product)
				{
					result.product = (Product)entry;
				}
				else if (entry instanceof Category)
				{
					result.category = (Category)entry;
				}
				return (result);
			}
		}

		try
		{
			result = mApplication.getRemoteDataLoader().loadCatalogEntry(mCatalogEntryId, mPath);
		}
		catch (IOException e)
		{
			// Errors go to the UI thread via publishProgress as (code, exception, ID) and the
			// result becomes null, so onPostExecute only hides progress.
			publishProgress(ERROR_IO_EXCEPTION, e, mCatalogEntryId);
			result = null;
		}
		catch (DataContractException e)
		{
			publishProgress(ERROR_DATA_CONTRACT_EXCEPTION, e, mCatalogEntryId);
			result = null;
		}
		catch (ErrorResponse e)
		{
			publishProgress(ERROR_RESPONSE, e, mCatalogEntryId);
			result = null;
		}

		return (result);
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		Throwable	error;

		error = (Throwable)values[1];

		if (mCallback != null)
		{
			mCallback.handleCatalogEntryNotLoaded(error, mContext);
		}
	}

	@Override
	protected void onCancelled()
	{
		// The progress is hidden before the references are cleared, because hideProgress needs
		// both.
		hideProgress();
		mContext = null;
		mCallback = null;
	}

	@Override
	protected void onPostExecute(Response result)
	{
		hideProgress();
		// Skips delivery when the task was cancelled or the activity is finishing, to avoid
		// starting activities from a dead context.
		if (mContext == null || mContext.isFinishing())
		{
			/* The task has been canceled or the context has been finished. */
			return;
		}
		if (result != null)
		{
			CatalogEntry	catalogEntry;

			if (result.product != null)
			{
				catalogEntry = result.product;
			}
			else
			{
				catalogEntry = result.category;
			}

			/* Successfully loaded catalog item. Add to the memory cache! */
			MemoryCache.add(catalogEntry.getId(), catalogEntry);
			mCallback.handleCatalogEntryLoaded(catalogEntry, mArticle, mContext);
		}
		/* Don't do this earlier! */
		mContext = null;
		mCallback = null;
	}

	/**
	 * Called by the system if the downloading process is canceled.
	 * (Invoked from the main thread while {@link #doInBackground(String...)}
	 * is executed in a background thread.)
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		cancel();
	}

	//-------------------------------------------------------------------------
	// PRIVATE METHODS
	//-------------------------------------------------------------------------

	private void showProgress()
	{
		// Relies on setCallback having been called before execute().
		mCallback.handleShowProgress(true, mContext, this);
	}

	private void hideProgress()
	{
		mCallback.handleShowProgress(false, mContext, this);
	}
}
