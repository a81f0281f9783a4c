/*
 * Feeds a list view with article rows, optionally narrowed by a feature filter, and fills in price
 * and availability lazily. setArticles groups the articles by artId and rebuilds the filtered
 * list. Each rebuild bumps a data-state counter, so recycled rows know to redraw. getView binds
 * the title, number and selection checkmark. It then either shows extras that are already loaded
 * or asks the AsyncArticleLoader for them. The loader answers through onArticleDetailsLoaded,
 * which copies the details into every article sharing that id and refreshes each row view recorded
 * in the view-to-article map.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.helper.ArticleHelper;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @see BaseAdapter
 */
public class ArticlesListAdapter extends BaseAdapter implements
View.OnClickListener, AsyncArticleLoader.Callback {

	/**
	 * Per-row cache of child views plus bookkeeping about what the row last showed. Any child
	 * whose id is absent from the layout is null, and every use checks for that.
	 */
	public static class ViewHolder {
		public final ImageButton availability;
		public final ImageView articleImage;
		public final TextView articleName;
		public final TextView articleNumber;
		public final TextView articlePrice;
		public final ImageView checkmark;

		/**
		 * Starts equal to the adapter's initial counter, but position -1 still forces the first
		 * bind.
		 */
		int dataState = 0;
		int position = -1;
		boolean displaysExtras;
		Article article;

		/**
		 * Constructor.
		 *
		 * @param view The container to directly inflate views in.
		 */
		private ViewHolder(View view) {
			availability = (ImageButton) view.findViewById(R.id.articleAvailability);
			articleImage = (ImageView) view.findViewById(R.id.articleImageProduct);
			articleName = (TextView) view.findViewById(R.id.articleName);
			articleNumber = (TextView) view.findViewById(R.id.articleNumber);
			articlePrice = (TextView) view.findViewById(R.id.articlePrice);
			checkmark = (ImageView) view.findViewById(R.id.checkmark);
		}

		static ViewHolder fromView(View layout){
			return new ViewHolder(layout);
		}

	}

	private Drawable statusUnknown;
	private final Resources res;

	/**
	 * Increased on every filter rebuild, so a row whose holder holds an older value is rebound
	 * even at the same position.
	 */
	private int dataState = 0;

	private FeatureFilter mFeatureFilter;
	private Article[] mArticles;
	private String mSelectedArticleId;
	private AsyncArticleLoader mArticleLoader;
	/**
	 * Maps artId to all articles with that id, in array order, so one detail load can update
	 * duplicates together.
	 */
	protected Map<String, List<Article>> mArticleMap;

	private final List<Article> mFilteredArticles;
	/**
	 * Maps each inflated row view to the article it last showed; rebinding a recycled view
	 * overwrites its entry, so there is at most one entry per view.
	 */
	protected final Map<View, Article> map = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param context
	 *                The {@link Context}.
	 */
	public ArticlesListAdapter(Context context) {
		res = context.getResources();
		statusUnknown = res.getDrawable(R.drawable.circle_gray);
		mFilteredArticles = new ArrayList<>();
	}

	/**
	 * Example: A(id 1), B(id 2), C(id 1) gives {1:[A,C], 2:[B]}. A null array clears the map, and
	 * the filter rebuild then invalidates the list.
	 */
	public void setArticles(Article[] articles) {
		mArticles = articles;

		if (articles == null) {
			mArticleMap = null;
		} else {
			mArticleMap = new HashMap<>();
			for (Article article: articles){
				List<Article> articleList = mArticleMap.get(article.artId);
				if (articleList == null){
					articleList = new ArrayList<>();
					mArticleMap.put(article.artId, articleList);
				}
				articleList.add(article);
			}
		}
		updateFilter();
	}
	
	
	/**
	 * Returns the first article in array order with that id, or null when no articles are set or
	 * none match.
	 */
	public Article getArticleByArticleId(String articleId){
		if (mArticleMap != null){
			List<Article> articleList = mArticleMap.get(articleId);
			if (articleList != null && articleList.size() > 0){
				return articleList.get(0);
			}
		}
		return null;
	}

	/**
	 * Returns a new array, so later filter rebuilds do not change what the caller holds.
	 */
	public Article[] getFilteredArticles(){
		return mFilteredArticles.toArray(new Article[0]);
	}
	
	public void setSelectedArticle(Article article){
		setSelectedArticle(article == null ? null : article.artId);
	}
	
	public void setSelectedArticle(String articleId){
		mSelectedArticleId = articleId;
	}

	/**
	 * getView calls this loader for any row whose article has a non-empty artId and no extras yet,
	 * so it has to be set before such rows are bound.
	 */
	public void setArticleLoader(AsyncArticleLoader articleLoader) {
		mArticleLoader = articleLoader;
	}

	public void setFeatureFilter(FeatureFilter featureFilter) {
		mFeatureFilter = featureFilter;
		updateFilter();
	}

	/**
	 * Keeps the array order; without a filter every article passes.
	 */
	private void updateFilter() {
		mFilteredArticles.clear();
		if (mArticles != null) {
			for (Article article : mArticles) {
				if (mFeatureFilter == null) {
					mFilteredArticles.add(article);
				} else {
					if (FeatureFilter.matches(article, mFeatureFilter)) {
						mFilteredArticles.add(article);
					}
				}
			}
		}

		// A null article array invalidates the list; otherwise the list is only told the data
		// changed.
		dataState += 1;
		if (mArticles == null)
			notifyDataSetInvalidated();
		else
			notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFilteredArticles.size();
	}

	@Override
	public Article getItem(int position) {
		return mFilteredArticles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, and row clicks forward the same id.
		return 0;
	}

	/**
	 * Scales by the horizontal physical dpi rather than the logical density.
	 */
	public int dpToPx(int i) {
		// Example: with xdpi 320 and a default density of 160 the factor is 2, so 10 becomes 20.
		return Math.round(i
				* (res.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;

		if (result == null) {
			result = createView(parent);
		}

		// The tag is set in createView, so convertView has to come from this adapter.
		ViewHolder viewHolder = (ViewHolder) result.getTag();
		// The image is reset to the hidden placeholder on every call, even when the rest of the
		// row is not rebound.
		if (viewHolder.articleImage != null) {
			viewHolder.articleImage
			.setImageDrawable(res.getDrawable(R.drawable.category_placeholder));
			viewHolder.articleImage.setVisibility(View.INVISIBLE);
		}

		// Check if an update is necessary.
		if (viewHolder.position != position || !viewHolder.displaysExtras
				|| viewHolder.dataState != dataState) {

			// Rebinding happens when the row moved, when its extras were never shown, or when the
			// data changed since the last bind.
			int availabilityDrawableResId;
			String articleTitle, articleNumber;
			boolean isSelected;

			viewHolder.position = position;
			viewHolder.dataState = dataState;

			// The position indexes the filtered list, not the original array.
			viewHolder.article = getItem(position);
			
			// Add view to map.
			map.put(result, viewHolder.article);

			// Preparing data for the views.
			articleTitle = !TextUtils.isEmpty(viewHolder.article.getTitle()) ? viewHolder.article
					.getTitle() : res.getString(R.string.not_available);

			// Article number or a placeholder if there is none.
			articleNumber = !TextUtils.isEmpty(viewHolder.article.artId) ? viewHolder.article.artId
					: res.getString(R.string.not_available);

			if (viewHolder.articleName != null) {
				viewHolder.articleName.setText(articleTitle);
			}

			if (viewHolder.articleNumber != null) {
				viewHolder.articleNumber.setText(res.getString(
						R.string.art_nr_template,
						articleNumber));
			}

			// Selection is compared by artId, so every row sharing the selected id shows the
			// checkmark.
			isSelected = mSelectedArticleId != null
					&& mSelectedArticleId.equals(viewHolder.article.artId);

			if (viewHolder.checkmark != null) {
				viewHolder.checkmark.setVisibility(isSelected ? View.VISIBLE
						: View.GONE);
			}
			// Rows without an artId stop here; their price and availability keep whatever the
			// recycled view showed, and no load is requested.
			if (TextUtils.isEmpty(viewHolder.article.artId)) {
				return result;
			}
			
			// Check if the other extra fields are loaded.
			if (!viewHolder.article.isExtraInfoLoaded()) {
				// Shows the gray unknown state until the details arrive.
				if (viewHolder.availability != null) {
					viewHolder.availability.setImageDrawable(statusUnknown);
				}
				if (viewHolder.articlePrice != null) {
					setPrice(null, viewHolder.articlePrice);
				}

				// start loading extra details.
				if (viewHolder.article.artId != null) {
					// Each rebind of a row whose article is still unloaded queues another request;
					// the loader does not merge requests for the same id.
					mArticleLoader.loadArticle(viewHolder.article.artId, this,
							false);
				}
				// Left false so the later callback animates from the gray circle to the real icon.
				viewHolder.displaysExtras = false;
			} 
			// fill in if loaded
			else {

				if (viewHolder.articlePrice != null) {
					setPrice(viewHolder.article, viewHolder.articlePrice);
				}

				if (viewHolder.availability != null) {
					availabilityDrawableResId = ArticleHelper
							.getDrawableResIdFor(viewHolder.article);
					// Check if a transition animation needs to be played.
					if (!viewHolder.displaysExtras) {

						// The first time extras appear in this holder, the availability icon fades
						// from the unknown state; after that it is set directly.
						Drawable availabilityDrawable = res
								.getDrawable(availabilityDrawableResId);
						Utils.playTransition(viewHolder.availability,
								statusUnknown, availabilityDrawable);
					} else {
						viewHolder.availability
						.setImageResource(availabilityDrawableResId);
					}
				}
				viewHolder.displaysExtras = true;
			}
		}

		return result;
	}

	/**
	 * Inflates with no root. The row and its availability button get click listeners only when the
	 * layout has that button, and both clicks end in onClick.
	 */
	protected View createView(View parent) {
		View result;
		ViewHolder holder;

		result = LayoutInflater.from(parent.getContext()).inflate(getLayoutResId(), null);
		holder = ViewHolder.fromView(result);

		result.setTag(holder);

		if (holder.availability != null) {
			holder.availability.setOnClickListener(this);
			result.setOnClickListener(this);
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		int id;

		if (view != null) {
			id = view.getId();
			if (id == R.id.articleAvailability) {
				onAvailabilityClicked(view);
			} else if (id == R.id.row) {
				onListItemClicked(view);
			}
		}
	}

	/**
	 * Takes the holder from the tag of the button's parent or, if that has none, from the
	 * grandparent's tag. Without a holder, or with an empty description, nothing is shown.
	 */
	private void onAvailabilityClicked(View view) {
		Object tag;
		String description;
		AlertDialog.Builder dialogBuilder;
		View container;

		// Find the corresponding article.
		container = (View) view.getParent();
		if (container != null) {
			tag = container.getTag();
			if (tag == null) {
				tag = ((View) container.getParent()).getTag();
				if (tag == null || !(tag instanceof ViewHolder)) {
					return;
				}
			}
			description = ArticleHelper
					.getAvailabilityDescriptionFor(((ViewHolder) tag).article);

			if (!TextUtils.isEmpty(description)) {
				// Wraps the context so the dialog uses Theme_Dialog.
				Context context = new ContextThemeWrapper(view.getContext(),
						R.style.Theme_Dialog);
				dialogBuilder = new AlertDialog.Builder(
						context);
				dialogBuilder.setMessage(description);
				dialogBuilder.setPositiveButton(android.R.string.ok,
						null);

				dialogBuilder.show();
			}
		}
	}

	/**
	 * Forwards the click to the ListView's item listener with the holder's position in the
	 * filtered list; the row's direct parent is cast to ListView.
	 */
	private void onListItemClicked(View view) {
		AdapterView.OnItemClickListener onItemClickListener;
		ListView parent;
		Object tag;
		if ((parent = (ListView) view.getParent()) != null) {
			if ((onItemClickListener = parent.getOnItemClickListener()) != null) {
				long id = 0;
				tag = view.getTag();
				int position = ((ViewHolder) tag).position;
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	}

	@Override
	public void onArticleDetailsLoaded(Article articleDetails) {
		String articleId = articleDetails.artId;
		List<Article> list = mArticleMap.get(articleId);
		for (Article article: list){
			article.setExtras(articleDetails);
		}
		
		for (View articleView : map.keySet()) {
			Article article = map.get(articleView);
			if (article != null && article.artId != null && article.artId.equals(articleId)) {
				setArticleDetailedInformationTo(articleView, article);
			} 
		}
	}
	
	/**
	 * The price comes from the passed article, while the availability icon is computed from the
	 * holder's own article.
	 */
	protected void setArticleDetailedInformationTo(View articleView, Article article){
		int imageResId;
		Drawable availabilityDrawable;
		ViewHolder tag = (ViewHolder) articleView.getTag();
		
		if (tag.articleImage != null) {
			tag.articleImage
			.setImageDrawable(res.getDrawable(R.drawable.category_placeholder));
			tag.articleImage.setVisibility(View.INVISIBLE);
		}
		if (tag.articlePrice != null) {
			setPrice(article, tag.articlePrice);
		}

		if (tag.availability != null) {
			imageResId = ArticleHelper.getDrawableResIdFor(tag.article);

			// Check if a transition animation needs to be played.
			if (!tag.displaysExtras) {
				availabilityDrawable = res.getDrawable(imageResId);
				Utils.playTransition(tag.availability, statusUnknown,
						availabilityDrawable);
			} else {
				tag.availability.setImageResource(imageResId);
			}
		}
		tag.displaysExtras = true;
	}

	@Override
	public void onArticleDetailsLoadingFailed(String articleId, Exception reason) {
		reason.printStackTrace();
	}

	/**
	 * A null article shows the unknown-price text; otherwise the discounted price is tinted with
	 * the theme's primary color and set as spannable text.
	 */
	protected void setPrice(Article articleExtras, TextView price) {
		if (price != null) {
			if (articleExtras == null) {
				price.setText(R.string.price_unknwon);
			} else {

				int discountColor = price.getResources().getColor(R.color.primary_theme_color);
				
				CharSequence currentPrice = articleExtras.getPriceWithDiscount(discountColor);
				price.setText(currentPrice, TextView.BufferType.SPANNABLE);
			}
		}
	}


	/**
	 * Subclasses may return another layout; any ViewHolder ids it lacks become null and are
	 * skipped.
	 */
	protected int getLayoutResId() {
		return R.layout.article_listitem;
	}
}
