/*
 * Backs a list with three row kinds in a fixed order: resource labels first, then an optional
 * "accessories" header, then accessory rows with icon, number and price. getItemViewType maps each
 * position to its kind from the two cached counts and the header flag, and getItem undoes the same
 * offsets to index into the right collection. Each accessory row view carries a ViewHolder with
 * its own image and article callbacks, built once in createAccessoryView and reused whenever the
 * row is rebound. Binding an accessory starts an icon load through the shared AsyncImageLoader
 * and, while the accessory lacks extra info, a details load through the AsyncArticleLoader, so
 * setArticleLoader must be called before such rows are shown. setResources and setAccessories only
 * store data; showHeader is the one member here that notifies the list.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Accessories;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Resource;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {

	/**
	 * Type values run 0 to 2 because getViewTypeCount returns 3 and the list requires view types
	 * in 0 to count-1.
	 */
	static final int TYPE_RESOURCE = 0;

	static final int TYPE_HEADER = 1;

	static final int TYPE_ACCESSORY = 2;

	private final LayoutInflater mLayoutInflater;

	/**
	 * Sizes are cached by the setters so that a null list counts as zero in getCount and
	 * getItemViewType.
	 */
	private int mResourceCount = 0;

	private int mAccessoryCount = 0;

	/**
	 * Width and height of the icon requested per accessory: 48 passed through Utils.pxValueOf for
	 * this context.
	 */
	private final int mArticleImageSize;

	private List<Resource> mResources;

	private Accessories[] mAccessories;

	private boolean mShowHeader = true;

	private final AsyncImageLoader imageLoader;
	/**
	 * One parameter object shared by every icon load this adapter starts.
	 */
	private final AsyncImageLoader.Params params;

	private AsyncArticleLoader mArticleLoader;
	
	private final Drawable mDrawableError;

	public ProductListAdapter(Context context, AsyncImageLoader imageLoader) {
		mLayoutInflater = LayoutInflater.from(context);
		mArticleImageSize = Utils.pxValueOf(48, context);
		this.imageLoader = imageLoader;
		this.params = new AsyncImageLoader.Params();
		
		final Resources res = context.getResources();

		this.params.maxContentLength = AsyncImageLoader.Params.DEFAULT_MAX_CONTENT_LENGTH;
		this.params.loadUnknownContentLength = false;
		this.params.recycleBitmap = true;
		
		this.mDrawableError = res.getDrawable(R.drawable.error);	
	}
	
	/**
	 * Shows the list header.
	 * 
	 * @param yesNo <code>true</code> if header is shown
	 */
	public void showHeader(boolean yesNo) {
		mShowHeader = yesNo;
		// Toggling the header changes the count and shifts every accessory position by one, so the
		// list must be refreshed.
		notifyDataSetChanged();
	}
	
	public void setArticleLoader(AsyncArticleLoader loader){
		this.mArticleLoader = loader;
	}

	@Override
	public int getCount() {
		int size = mResourceCount + mAccessoryCount;
		// The header is counted only when at least one accessory exists, e.g. 3 resources and 2
		// accessories give 6 rows, but 3 rows when there are no accessories.
		if (mAccessoryCount > 0 && mShowHeader) {
			return size + 1;
		} else {
			return size;
		}
	}

	@Override
	public Object getItem(int position) {
		switch (getItemViewType(position)) {
		case TYPE_RESOURCE:
			return mResources.get(position);
		case TYPE_ACCESSORY:
			// Example: 3 resources with the header shown, position 4 becomes 4 - 3 = 1, then 0
			// after skipping the header, which is the first accessory.
			position = position - mResourceCount;
			if (mAccessoryCount > 0 && mShowHeader) {
				position--;
			}
			return mAccessories[position];
		case TYPE_HEADER:
			return null;
		default:
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return TYPE_HEADER != getItemViewType(position);
	}

	/**
	 * Sets accessories
	 * 
	 * @param accessories
	 */
	public void setAccessories(Accessories[] accessories) {
		// Neither setter notifies the list; a later notifyDataSetChanged is needed before the new
		// data shows.
		mAccessoryCount = (accessories == null) ? 0 : accessories.length;
		mAccessories = accessories;
	}

	/**
	 * Sets list of resources
	 * 
	 * @param resources
	 *            categories or articles
	 */
	public void setResources(List<Resource> resources) {
		mResourceCount = (resources == null) ? 0 : resources.size();
		mResources = resources;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// The header check only matters when accessories exist, since getCount does not reach
		// index mResourceCount otherwise.
		if (position < mResourceCount) {
			return TYPE_RESOURCE;
		} else if (mShowHeader && position == mResourceCount) {
			return TYPE_HEADER;
		} else {
			return TYPE_ACCESSORY;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		switch (type) {
		case TYPE_RESOURCE:
			if (convertView == null) {
				// Resource rows cast the layout root directly, so R.layout.resource_listitem must
				// have a TextView as its root.
				convertView = mLayoutInflater.inflate(R.layout.resource_listitem, null);
			}
			
			TextView tv = (TextView) convertView;
			tv.setText(mResources.get(position).label);
			return tv;
		case TYPE_HEADER:
			// The label is set only on inflation; a recycled header view already shows it because
			// the list reuses views only within the same type.
			if (convertView == null) {
				tv = (TextView) mLayoutInflater.inflate(R.layout.category_header, null);
				tv.setText(R.string.accessories);
				return tv;
			} else {
				return convertView;
			}
		case TYPE_ACCESSORY:
			if (convertView == null) {
				convertView = createAccessoryView(parent);
			}
			
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			// A recycled row that still shows this position's accessory is returned as is, which
			// avoids restarting the image and price loads.
			if (position == holder.position && getItem(position) == holder.article) return convertView;
			// The position is recorded before binding so the early return above can match it on
			// the next call.
			holder.position = position;
			
			// getItem is called again here with the same offsets used for the check above.
			final Accessories item = (Accessories) getItem(position);
			holder.article = item;
			final Resources res = parent.getResources();

			// article name
			final String articleName = 
				(!TextUtils.isEmpty(item.getTitle())) 
				? item.getTitle()
				: res.getString(R.string.not_available);
			
			holder.articleName.setText(articleName);
			
			// article no
			final String articleNo = 
				(!TextUtils.isEmpty(item.artId)) 
				? item.artId
				: res.getString(R.string.not_available);
			holder.articleNumber.setText(res.getString(R.string.art_nr_template, articleNo));

			// article icon 
			final TextView articlePrice = holder.articlePrice;
			final ImageView articleImage = holder.articleImage;
			final String url = item.getIconURL(mArticleImageSize, mArticleImageSize);
			final AsyncImageLoader.Callback callback = holder.callback;
			
			// The old icon is cleared and any running fade cancelled so a recycled row does not
			// flash the previous accessory's image; the preview stays visible until the callback
			// swaps it out.
			articleImage.setImageDrawable(null);
			articleImage.setVisibility(View.GONE);
			
			final Animation animationIn = articleImage.getAnimation();
			if (animationIn != null) animationIn.cancel();
			
			holder.articleImagePreview.setVisibility(View.VISIBLE);
			final Animation animationPreview = holder.articleImagePreview.getAnimation();
			if (animationPreview != null) animationPreview.cancel();
			
			// The callback was built for this row's own views, so the result lands in this row's
			// views; it runs no check of which accessory the row shows by then.
			this.imageLoader.loadImage(url, callback, articleImage, this.params);
			

			// article price
			if (!item.isExtraInfoLoaded()) {
				final AsyncArticleLoader.Callback articleCallback = holder.articleCallback;
				// The placeholder stays until onArticleDetailsLoaded writes the price;
				// mArticleLoader must be non-null at this point.
				articlePrice.setText(R.string.price_unknwon);
				this.mArticleLoader.loadArticle(item.artId, articleCallback, false);
			} else {
				articlePrice.setText(item.getPrice());
			}
			
			return convertView;
		default:
			// Cannot be reached while getItemViewType returns only the three declared types.
			throw new IllegalArgumentException("Illegal view type: " + type);
		}
	}
	
	private View createAccessoryView(ViewGroup parent){
		final View view = mLayoutInflater.inflate(R.layout.accessories_listitem, null);
		final TextView articlePrice = (TextView) view.findViewById(R.id.articlePrice);
		final ImageView imageView = (ImageView) view.findViewById(R.id.articleImage);
		final ImageView previewView = (ImageView) view.findViewById(R.id.articleImagePreview);
		
		final Context context = parent.getContext();
		// Fade animations are loaded once per row and reused by every image result for it.
		final Animation animationFadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		final Animation animationFadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		final ViewHolder holder =  ViewHolder.fromParent((ViewGroup) view);
		
		final AsyncImageLoader.Callback callback = new AsyncImageLoader.Callback() {
			
			@Override
			public void onImageLoaded(AsyncImageLoader.Result result) {
				// Both branches cross-fade the same way; only the drawable differs, the error
				// image when loading failed.
				if (result.errorDuringLoading != null) {
					imageView.setImageDrawable(mDrawableError);
					imageView.startAnimation(animationFadeIn);
					imageView.setVisibility(View.VISIBLE);
					previewView.startAnimation(animationFadeOut);
					previewView.setVisibility(View.GONE);
				} else {
					imageView.setImageBitmap(result.bitmap);
					imageView.startAnimation(animationFadeIn);
					imageView.setVisibility(View.VISIBLE);
					previewView.startAnimation(animationFadeOut);
					previewView.setVisibility(View.GONE);
				}
			}
		};
		
		final AsyncArticleLoader.Callback articleCallback = new AsyncArticleLoader.Callback() {
			
			@Override
			public void onArticleDetailsLoadingFailed(String articleId,	Exception ex) {/*nop*/}
			
			@Override
			public void onArticleDetailsLoaded(Article item) {
				// articlePrice is null only when the inflated layout lacks R.id.articlePrice.
				if (articlePrice == null) return;
				final Article holderArticle = holder.article;
				// Compares with the accessory the holder shows when the result arrives, so details
				// for an accessory this recycled row no longer shows are ignored.
				if (item.equals(holderArticle)) {
					// Copies the loaded details into the accessory held by the row before the
					// discounted price is drawn in the theme color.
					holderArticle.setExtras(item);
					
					final Spannable priceWithDiscount = item.getPriceWithDiscount(articlePrice.getResources().getColor(R.color.primary_theme_color));
					articlePrice.setText(priceWithDiscount, TextView.BufferType.SPANNABLE);
				}
			}
		};

		holder.callback = callback;
		holder.articleCallback = articleCallback;
		
		view.setTag(holder);
		
		return view;
	}
	
	private static class ViewHolder {
		/**
		 * -1 matches no real position, so the first bind of a new row never takes the early return
		 * in getView.
		 */
		int position = -1;
		Accessories article;
		AsyncImageLoader.Callback callback;
		AsyncArticleLoader.Callback articleCallback;
		
		final TextView articleName;
		final TextView articleNumber;
		final TextView articlePrice;
		final ImageView articleImage;
		final ImageView articleImagePreview;
		
		/**
		 * The five view lookups run once per row view instead of on every bind.
		 */
		private ViewHolder(ViewGroup view){
			this.articleName = (TextView) view.findViewById(R.id.articleName);
			this.articleNumber = (TextView) view.findViewById(R.id.articleNumber);
			this.articlePrice =  (TextView) view.findViewById(R.id.articlePrice);
			this.articleImage =  (ImageView) view.findViewById(R.id.articleImage);
			this.articleImagePreview =  (ImageView) view.findViewById(R.id.articleImagePreview);
		}
		
		static ViewHolder fromParent(ViewGroup parent){
			return new ViewHolder(parent);
		}

	}
}
