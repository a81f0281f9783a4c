package com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading;

import android.app.Activity;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;

/**
 * This class acts as a wrapper for callbacks passed to
 * {@link CatalogLoader#loadCatalogEntry(String, CatalogLoader.Callback)}
 * or
 * {@link CatalogLoader#loadCatalogEntry(String, CatalogLoader.Callback, String, Article)}.
 * <p/>
 * This way, we can provide a set of default call backs but still hand over
 * callback method calls if there any.
 *
 */
class CallbackWrapper implements CatalogLoader.Callback
{
	//--------------------------------------------------------------------------
	// DATA MEMBERS
	//--------------------------------------------------------------------------

	/** Original callback. */
	private final CatalogLoader.Callback		mCallback;
	/** On progress handler. */
	 DefaultOnProgressHandler	mProgressHandler;

	//--------------------------------------------------------------------------
	// CONSTRUCTORS
	//--------------------------------------------------------------------------

	/**
	 * Creates a new call back which acts as a wrapper for either provided or
	 * default call back methods.
	 *
	 * @param callback	Original callback or <code>null</code>.
	 */
	CallbackWrapper(CatalogLoader.Callback callback)
	{
		mCallback = callback;
	}

	//--------------------------------------------------------------------------
	// ABSTRACT OR INTERFACE IMPLEMENTATIONS / OVERRIDES
	//--------------------------------------------------------------------------

	@Override
	public boolean handleCatalogEntryLoaded(CatalogEntry catalogEntry,
		Article article, Activity context)
	{
		// The supplied callback goes first; the default runs when none is given or it returns
		// false.
		if (mCallback == null ||
			mCallback.handleCatalogEntryLoaded(catalogEntry, article, context) == false)
		{
			new DefaultSuccessHandler().handleCatalogEntryLoaded(catalogEntry, article, context);
		}

		// Always reports handled, because the default has taken over whenever the supplied
		// callback declined.
		return (true);
	}

	@Override
	public boolean handleCatalogEntryNotLoaded(Throwable cause, Activity context)
	{
		if (mCallback == null ||
			mCallback.handleCatalogEntryNotLoaded(cause, context) == false)
		{
			new DefaultOnErrorHandler().handleCatalogEntryNotLoaded(cause, context);
		}

		return (true);
	}

	@Override
	public boolean handleShowProgress(boolean show, Activity context,
		CatalogLoader.Cancelable task)
	{
		if (mCallback == null ||
			mCallback.handleShowProgress(show, context, task) == false)
		{
			// One progress handler per wrapper, created lazily on the first show or hide that
			// falls through to the default.
			if (mProgressHandler == null)
			{
				mProgressHandler = new DefaultOnProgressHandler();
			}
			// The show and hide calls of one task reach the same handler instance.
			mProgressHandler.handleShowProgress(show, context, task);
		}

		return (true);
	}
}
