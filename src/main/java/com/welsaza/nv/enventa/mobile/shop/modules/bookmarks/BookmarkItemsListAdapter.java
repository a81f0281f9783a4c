/*
 * Adds an icon, loaded in the background, to each row of the catalog article list used for
 * bookmarks. createView attaches one AsyncImageLoader callback per row, stored as the icon view's
 * tag. getView resets the row's two image views, then starts a load with that callback, so the
 * result lands in the same row. The callback fades the icon in and the placeholder out, and shows
 * the error drawable when loading failed.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.bookmarks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ArticlesListAdapter;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Accessories;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

public class BookmarkItemsListAdapter extends ArticlesListAdapter {

	private final AsyncImageLoader imageLoader;
	/**
	 * Load settings shared by every row. They use the default size cap, skip responses of unknown
	 * length and allow bitmaps to be recycled.
	 */
	private final AsyncImageLoader.Params params;

	private final int mArticleImageSize;
	private final Drawable mDrawableError;

	public BookmarkItemsListAdapter(Context context, AsyncImageLoader imageLoader) {
		super(context);
		this.imageLoader = imageLoader;

		// The icon is requested square. The value 48 is converted by pxValueOf for this device and
		// passed as both width and height.
		mArticleImageSize = Utils.pxValueOf(48, context);
		mDrawableError = context.getResources().getDrawable(R.drawable.error);

		params = new AsyncImageLoader.Params();
		params.maxContentLength = AsyncImageLoader.Params.DEFAULT_MAX_CONTENT_LENGTH;
		params.loadUnknownContentLength = false;
		params.recycleBitmap = true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View article = super.getView(position, convertView, parent);
		Accessories accessory = (Accessories) getItem(position);

		ImageView iconView = (ImageView) article.findViewById(R.id.articleImage);
		ImageView drawableView = (ImageView) article.findViewById(R.id.articleImagePreview);

		String imageURL = accessory.getIconURL(mArticleImageSize, mArticleImageSize);
		// The callback that createView stored on this row. It is reused for every article the
		// recycled row shows.
		AsyncImageLoader.Callback callback = (AsyncImageLoader.Callback) iconView.getTag();

		// With no URL the error image is shown at once and no load is started; a load still
		// pending for the row's previous article is dropped.
		if (TextUtils.isEmpty(imageURL)) {
			iconView.setImageDrawable(mDrawableError);
			iconView.setVisibility(View.VISIBLE);
			imageLoader.cancel(iconView);
			drawableView.setVisibility(ImageView.GONE);
		} else {
			// clear existing images & stop running animations
			iconView.setImageDrawable(null);
			iconView.setVisibility(View.GONE);
			// A fade still running from the row's previous result is canceled, so it cannot finish
			// over the reset state.
			Animation iconViewAnim = iconView.getAnimation();
			if (iconViewAnim != null) {
				iconViewAnim.cancel();
			}

			// display placeholder image
			drawableView.setVisibility(ImageView.VISIBLE);
			Animation drawableViewAnim = drawableView.getAnimation();
			if (drawableViewAnim != null) {
				drawableViewAnim.cancel();
			}

			// The icon stays hidden and the placeholder stays visible until the callback runs.
			imageLoader.loadImage(imageURL, callback, iconView, params);
		}

		// if the article that is represented by this accessory has no
		// articleId, we simply clear the article number text view
		if (TextUtils.isEmpty(accessory.artId)) {
			// The holder is the tag the superclass put on the row. Its article number view is
			// blanked for accessories without an article id.
			ArticlesListAdapter.ViewHolder holder = (ArticlesListAdapter.ViewHolder) article.getTag();
			holder.articleNumber.setText(null);
		}
		return article;
	}

	@Override
	protected View createView(View parent) {
		View bookmark = super.createView(parent);

		Context context = parent.getContext();
		ImageView imageView = (ImageView) bookmark.findViewById(R.id.articleImage);
		ImageView previewView = (ImageView) bookmark.findViewById(R.id.articleImagePreview);

		// Both animations are created once per row. The callback captures them together with the
		// row's two image views.
		Animation animIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		Animation animOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

		imageView.setTag(new AsyncImageLoader.Callback() {
			@Override
			public void onImageLoaded(AsyncImageLoader.Result result) {
				// Both branches fade the icon in and the preview out. They differ only in whether
				// the error drawable or the loaded bitmap is shown.
				if (result.errorDuringLoading != null) {
					imageView.setImageDrawable(mDrawableError);
					imageView.startAnimation(animIn);
					imageView.setVisibility(ImageView.VISIBLE);
					previewView.startAnimation(animOut);
					previewView.setVisibility(ImageView.GONE);
				} else {
					imageView.setImageBitmap(result.bitmap);
					imageView.startAnimation(animIn);
					imageView.setVisibility(ImageView.VISIBLE);
					previewView.startAnimation(animOut);
					previewView.setVisibility(ImageView.GONE);
				}
			}
		});

		return bookmark;
	}

	@Override
	protected int getLayoutResId() {
		// This layout must contain the articleImage and articleImagePreview views, because getView
		// and createView look them up and use them without null checks.
		return R.layout.bookmark_article_listitem;
	}
}
