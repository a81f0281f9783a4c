package com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading;

import android.app.Activity;

import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;

/**
 * The catalog loader provides methods to load catalog entries ( category or
 * product items) from the enventa MobileShopService.
 * <p />
 * To load a catalog entry, pass it's ID to one of the <code>loadCatalogEntry()</code>
 * methods. If requested, the provided callback will be called in case of error,
 * success of if the progress dialog shall be shown / hidden.
 * <p />
 * If no callback is provided the default methods show a progress dialog,
 * handle errors with an error dialog and show the catalog entry once it has
 * been loaded.
 */
public final class CatalogLoader
{
	//--------------------------------------------------------------------------
	// INNER CLASSES
	//--------------------------------------------------------------------------

	/**
	 * This interface defines an interface for objects that can be canceled.
	 */
	public interface Cancelable
	{
		/**
		 * Cancels the ongoing process implemented by the implementing class.
		 */
		void cancel();
	}

	/**
	 * Callback interface for the {@link CatalogLoader#loadCatalogEntry(String, Callback)}
	 * method.
	 *
	 */
	public interface Callback
	{
		/**
		 * Called by the system if a catalog entry has been retrieved
		 * successfully.
		 *
		 * @param catalogEntry	Catalog entry which has been loaded successfully.
		 * @param article		Article associated with the catalog entry being
		 *						loaded (or <code>null</code>).
		 * @param context		Activity in which context the catalog item was retrieved.
		 * @return				<code>true</code> if the call back could be handled,
		 *						otherwise <code>false</code>.
		 */
		boolean handleCatalogEntryLoaded(CatalogEntry catalogEntry,
			Article article, Activity context);

		/**
		 * Called by the system if a catalog entry could not be retrieved.
		 * This may happen if for example the entry has been deleted, a
		 * connection error occurred and so on.
		 *
		 * @param cause		Cause indicating why the catalog entry could not be retrieved.
		 * @param context	Activity in which context the catalog item was retrieved.
		 * @return			<code>true</code> if the call back could be handled,
		 *					otherwise <code>false</code>.
		 */
		boolean handleCatalogEntryNotLoaded(Throwable cause, Activity context);

		/**
		 * Called by the system if the catalog loading operation either starts
		 * or stops.
		 *
		 * @param show		<code>true</code> if the progress shall be shown,
		 *					otherwise <code>false</code> to hide it.
		 * @param context	Activity in which context the catalog item is being retrieved.
		 * @param task		Asynchronous task which information about the operation.
		 * @return			<code>true</code> if the call back could be handled,
		 *					otherwise <code>false</code>.
		 */
		boolean handleShowProgress(boolean show, Activity context,
			Cancelable task);
	}

	//--------------------------------------------------------------------------
	// STATIC DATA MEMBERS
	//--------------------------------------------------------------------------

	/**
	 * Constant for the root category (i.e. the main category of the app)
	 * ID.
	 */
	public static final String CATEGORY_ROOT = "$catId_root";

	/**
	 * Constant for the news category (i.e. the "News" category) ID.
	 */
	public static final String CATEGORY_NEWS = "$catId_news";

	/**
	 * Constant for the offer category (i.e. the "Discounts" category) ID.
	 */
	public static final String CATEGORY_OFFER = "$catId_offer";

	//--------------------------------------------------------------------------
	// MEMBERS
	//--------------------------------------------------------------------------

	/** Associated context */
	private final Activity mContext;

	//--------------------------------------------------------------------------
	// CONSTRUCTORS
	//--------------------------------------------------------------------------

	/**
	 * Creates a new catalog loader.
	 *
	 * @param context	Context.
	 * @throws IllegalArgumentException in case the given context
	 * 									is <code>null</code> or equals the
	 * 									application context.
	 */
	public CatalogLoader(Activity context)
	{
		if (context == null)
		{
			throw (new IllegalArgumentException("Context == null!"));
		}
		// An Activity is required because the default handlers show dialogs and start activities
		// from it, and cast it to BaseActivity.
		if (context == context.getApplicationContext())
		{
			throw (new IllegalArgumentException("Application context is not allowed here!"));
		}
		mContext = context;
	}

	//--------------------------------------------------------------------------
	// PUBLIC METHODS
	//--------------------------------------------------------------------------

	/**
	 * Loads the specified catalog entry. This is an intended convenience method
	 * that uses the default call backs implemented by the system.
	 * It's safe to use this method with any {@link Activity}.
	 * <p />
	 * Once the catalog item has been loaded, it will be added to the
	 * {@link MemoryCache}.
	 *
	 * @param catalogEntryId	Catalog item id.
	 * @return					Future object representing the cancelable task.
	 */
	public synchronized Cancelable loadCatalogEntry(String catalogEntryId)
	{
		// All-null arguments select the default callbacks, no path and no article.
		return (loadCatalogEntry(catalogEntryId, null, null, null));
	}

	/**
	 * Loads the specified catalog entry. This is an intended convenience method
	 * that uses the default call backs implemented by the system together with
	 * the associated article.
	 * It's safe to use this method with any {@link Activity}.
	 * <p />
	 * Once the catalog item has been loaded, it will be added to the
	 * {@link MemoryCache}.
	 *
	 * @param catalogEntryId	Catalog entry ID.
	 * @param article			Article associated with the catalog entry being
	 *							loaded.
	 * @return					Future object representing the cancelable task.
	 */
	public synchronized Cancelable loadCatalogEntryOfArticle(String catalogEntryId,
		Article article)
	{
		return (loadCatalogEntry(catalogEntryId, null, null, article));
	}

	/**
	 * Loads the specified catalog entry. If any of the call back methods are
	 * not provided, the default callback will be used.
	 * <p />
	 * Once the catalog entry has been loaded, it will be added to the
	 * {@link MemoryCache}.
	 * <p />
	 * It's safe to use this method with any {@link Activity}.
	 *
	 * @param catalogEntryId	Catalog Entry ID.
	 * @param callback			Callback to handle result.
	 * @return					Future object representing the cancelable task.
	 */
	public Cancelable loadCatalogEntry(String catalogEntryId,
		Callback callback)
	{
		return (loadCatalogEntry(catalogEntryId, callback, null, null));
	}

	/**
	 * Loads the specified catalog entry. If any of the call back methods are
	 * not provided, the default callback will be used.
	 * Once the catalog entry has been loaded, it will be added to the
	 * {@link MemoryCache}.
	 * <p />
	 * It's safe to use this method with any {@link Activity}.
	 *
	 * @param catalogEntryId	Catalog entry ID.
	 * @param callback			Callback to handle result.
	 * @param path				Path of the catalog entry itself or <code>null</code>.
	 * @param article			Associated article or <code>null</code>.
	 * @return					Future object representing the cancelable task.
	 */
	public Cancelable loadCatalogEntry(String catalogEntryId,
		Callback callback, String path, Article article)
	{
		CatalogLoadingTask	task;

		// A fresh task per call, since an AsyncTask can execute only once.
		task = new CatalogLoadingTask(mContext);
		// The ID and path must be set before execute(); doInBackground reads the fields, not the
		// parameters.
		task.setCatalogEntryIdWithPath(catalogEntryId, path);
		// Always wrapped, so the task never sees a null callback even if the caller passed none.
		task.setCallback(new CallbackWrapper(callback));
		task.setArticle(article);
		task.execute(catalogEntryId, path);

		return (task);
	}
}
