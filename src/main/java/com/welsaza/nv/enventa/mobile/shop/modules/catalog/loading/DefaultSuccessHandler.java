/*
 * Navigates to the screen for a loaded catalog entry. A category opens CatalogActivity. A product
 * opens ProductDetailsActivity with its ID and associated article, and is then recorded as
 * recently visited. CallbackWrapper uses this handler when no supplied callback handles a
 * successful load. Any other entry type throws IllegalStateException.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading;

import android.app.Activity;
import android.content.Intent;

import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.CartEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.CatalogActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ProductDetailsActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.RecentlyVisitedProducts;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CatalogEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;

final class DefaultSuccessHandler
{
	//-------------------------------------------------------------------------
	// PUBLIC METHODS
	//-------------------------------------------------------------------------

	public boolean handleCatalogEntryLoaded(CatalogEntry catalogEntry,
		Article article, Activity context)
	{
		if (catalogEntry instanceof Category)
		{
			Category	category;

			category = (Category)catalogEntry;
			{
				Intent		intent;

				intent = new Intent(context, CatalogActivity.class);
				intent.putExtra(CatalogActivity.EXTRA_CATEGORY, category);
				// Reuses an existing CatalogActivity in the task, finishing the activities above
				// it, rather than stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		}
		else if (catalogEntry instanceof Product)
		{
			Product			product;

			product = (Product)catalogEntry;
			{
				Intent		intent;

				intent = new Intent(context,
					ProductDetailsActivity.class);
				// Only the product ID is passed in the intent, not the product object itself.
				intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID,
					product.getId());
				// Only a CartEntry is replaced; a null or plain article goes into the intent
				// unchanged.
				if (article instanceof CartEntry)
				{
					Article		newArticle;

					/* Create new article copying important fields and taking
					 * the path of the cart entry into account. */
					newArticle = new Article();
					newArticle.artId = article.artId;
					newArticle.path = article.path;
					article = newArticle;
				}
				// The article may be null here, since loadCatalogEntry(String) passes none.
				intent.putExtra(ProductDetailsActivity.EXTRA_ARTICLE, article);
				context.startActivity(intent);
			}
			{
				/* Add to the list of recently visited items. */
				RecentlyVisitedProducts.instance().add(product);
			}
		}
		else
		{
			throw (new IllegalStateException(
					"handleCatalogEntryLoaded() received neither a category, nor a product!"));
		}
		// CallbackWrapper ignores this return value and always reports the load as handled.
		return (true);
	}
}
