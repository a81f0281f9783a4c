package com.welsaza.nv.enventa.mobile.shop.modules.catalog.helper;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;

/**
 * Maps an article's stock state to a status circle and its description: gray unknown, green
 * enough, yellow fewer than requested, blue only additional stock, red none.
 */
public class ArticleHelper
{
	//--------------------------------------------------------------------------
	// PUBLIC METHODS
	//--------------------------------------------------------------------------

	/**
	 * Gets the {@link Drawable} for the specified {@link Article}.
	 *
	 * @param resources					Resources.
	 * @param article					Article.
	 * @return							Drawable.
	 * @throws IllegalArgumentException	in case the given article
	 * 									is <code>null</code>.
	 */
	public static Drawable getDrawableFor(Resources resources, Article article)
	{
		return(resources.getDrawable(getDrawableResIdFor(article)));
	}

	/**
	 * Gets the {@link Drawable} for the specified {@link Article}.
	 *
	 * @param resources					Resources.
	 * @param article					Article.
	 * @param amount					Amount.
	 * @return							Drawable.
	 * @throws IllegalArgumentException	in case the given article
	 * 									is <code>null</code>.
	 */
	public static Drawable getDrawableFor(Resources resources,
		Article article, int amount)
	{
		return(resources.getDrawable(getDrawableResIdFor(article, amount)));
	}

	/**
	 * Gets the resource ID of the drawable for the specified article.
	 *
	 * @param article					Article.
	 * @return							Id.
	 * @throws IllegalArgumentException	in case the given parameter
	 * 									is <code>null</code>.
	 */
	public static int getDrawableResIdFor(Article article)
	{
		int	amount;

		// A null article passes through as amount 0 so the overload throws for the null article
		// first, not for the amount.
		amount = (article == null) ? 0 : article.getQuantity();

		return(getDrawableResIdFor(article, amount));
	}

	/**
	 * Gets the resource ID of the drawable for the specified article.
	 * This method respects the given (requested) quantity of the article.
	 *
	 * @param article					Article.
	 * @param amount					Amount to purchase.
	 * @return							Id.
	 * @throws IllegalArgumentException	in case the given parameter
	 * 									is <code>null</code> or the amount is
	 * 									less than one.
	 */
	public static int getDrawableResIdFor(Article article, int amount)
	{
		int	result;

		if (article == null)
		{
			throw (new IllegalArgumentException("article == null"));
		}
		if (amount < 1)
		{
			throw (new IllegalArgumentException("amount < 1!"));
		}
		/* -999999999 marks an unknown stock. */
		if (article.stock != -999999999)
		{
			if (article.stock > 0)
			{
				if (amount > 0 && amount > article.stock)
				{
					result = R.drawable.circle_yellow;
				}
				else
				{
					result = R.drawable.circle_green;
				}
			}
			else if (article.additionalStock > 0)
			{
				result = R.drawable.circle_blue;
			}
			else
			{
				result = R.drawable.circle_red;
			}
		}
		else
		{
			// The unknown-stock marker yields gray rather than red.
			result = R.drawable.circle_gray;
		}

		return(result);
	}

	/**
	 * Gets the availability description of the specified article.
	 *
	 * @param article	Article.
	 * @return			Description.
	 * @throws IllegalArgumentException	in case the given parameter
	 * 									is <code>null</code>.
	 */
	public static String getAvailabilityDescriptionFor(Article article)
	{
		int	amount;

		// Same null handling as getDrawableResIdFor(Article): the article check fires before the
		// amount check.
		amount = (article == null) ? 0 : article.getQuantity();

		return(getAvailabilityDescriptionFor(article, amount));
	}

	/**
	 * Gets the availability description of the specified article.
	 * This method respects the given (requested) quantity of the article.
	 *
	 * @param article	Article.
	 * @param amount	Amount to purchase.
	 * @return			Description.
	 * @throws IllegalArgumentException	in case the given parameter
	 * 									is <code>null</code> or the amount is
	 * 									less than one.
	 */
	public static String getAvailabilityDescriptionFor(Article article,
		int amount)
	{
		Settings	settings;
		String		result;

		if (article == null)
		{
			throw (new IllegalArgumentException("article == null"));
		}
		if (amount < 1)
		{
			throw (new IllegalArgumentException("amount < 1!"));
		}
		settings = Settings.instance();

		// When no settings exist the result is null, even for a known stock.
		if (Settings.instance() == null)
		{
			return (null);
		}
		/* -999999999 marks an unknown stock. */
		if (article.stock != -999999999)
		{
			if (article.stock > 0)
			{
				if (amount > 0 && amount > article.stock)
				{
					// The "yellow" text is a format pattern that receives the available stock,
					// e.g. "3" for stock 3.
					result = String.format(
						settings.getMapProperty("stock").get("yellow"),
						String.valueOf(article.stock));
				}
				else
				{
					result = settings.getMapProperty("stock").get("green");
				}
			}
			else if (article.additionalStock > 0)
			{
				result = settings.getMapProperty("stock").get("blue");
			}
			else
			{
				result = settings.getMapProperty("stock").get("red");
			}
		}
		else
		{
			// Unknown stock has no description, so callers must accept null here.
			result = null;
		}

		return (result);
	}
}
