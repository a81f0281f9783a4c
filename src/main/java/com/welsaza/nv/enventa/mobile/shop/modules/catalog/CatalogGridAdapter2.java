/*
 * Binds the entries of one Category to grid cells from the grid_new layout, each with a label and
 * an asynchronously loaded icon over a preview placeholder. It follows the same flow as
 * CatalogGridAdapter: setCategory notifies observers, getView reuses or inflates a cell whose
 * ViewHolder records the last bound position and category, and a per-cell callback swaps the
 * preview for the result. Unlike that adapter, the requested icon size is a fixed pair of values
 * converted with Utils.pxValueOf once per process, there is no overlay text, and only the preview
 * is animated.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.CategoryEntry;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

public final class CatalogGridAdapter2 extends BaseAdapter {
    
    private final LayoutInflater mLayoutInflater;
    private final AsyncImageLoader mImageLoader;
    private final AsyncImageLoader.Params params;
    
    private Category mCategory;
    private final Drawable mDrawableError;
    
    /**
     * Static and separate from CatalogGridAdapter's fields; set once from the first context used
     * and reused by every later instance.
     */
    private static int desiredImageWidth;
    private static int desiredImageHeight;
    
    /**
     * Creates a new instance of this adapter.
     * 
     * @param context
     *            the context of the application
     * @param loader
     *            the image loader to be use to load icons
     */
    public CatalogGridAdapter2(Context context, AsyncImageLoader loader) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mImageLoader = loader;
        
        this.params = new AsyncImageLoader.Params();
        this.params.maxContentLength = AsyncImageLoader.Params.DEFAULT_MAX_CONTENT_LENGTH;
        this.params.loadUnknownContentLength = true;
        this.params.recycleBitmap = true;
        
        Resources resources = context.getResources();
        mDrawableError = resources.getDrawable(R.drawable.error);
        
        // Either size being zero triggers the conversion; once both are set, later constructors
        // skip it.
        if (desiredImageWidth != 0 && desiredImageHeight != 0) {
            return;
        }
        desiredImageWidth = Utils.pxValueOf(133, context);
        desiredImageHeight = Utils.pxValueOf(98, context);
    }
    
    /**
     * Sets the category to be displayed by this adapter and forces a refresh of all entries.
     * 
     * @param category
     *            stores all entries that are to be displayed
     * 
     * @see #getCategory()
     */
    public void setCategory(Category category) {
        mCategory = category;
        refresh();
    }
    
    /**
     * Returns the currently displayed category or <code>null</code>.
     * 
     * @see #setCategory(Category)
     */
    public Category getCategory() {
        return mCategory;
    }
    
    /**
     * Refreshes this adapter so that all its non-detached views get rebuilt.
     */
    void refresh() {
        if (mCategory == null) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * Returns a view to be displayed. If one was previously recycled, the old contents get replaced by the given
     * {@link CategoryEntry entry}'s contents - otherwise a new view gets created.
     * 
     * @return a view suitable to display <code>entry</code>
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView == null ? createView() : convertView;
        ViewHolder holder = (ViewHolder) view.getTag();
        
        // A new holder's position of -1 forces the first bind; a recycled cell rebinds only when
        // its position or the category instance differs.
        if (position != holder.position || mCategory != holder.category) {
            CategoryEntry entry = getItem(position);
            
            holder.position = position;
            holder.category = mCategory;
            
            // The label comes from the category's labels map keyed by entry id, not from the entry
            // itself.
            String name = mCategory.labels.get(entry.id);
            holder.label.setText(name);
            
            // The image is cleared but stays visible, unlike in CatalogGridAdapter; the preview is
            // shown again, so the placeholder appears while the new icon loads.
            holder.image.setImageDrawable(null);
            holder.preview.setVisibility(View.VISIBLE);
            
            // Only the preview's current animation is cancelled, which stops a fade-out left over
            // from an earlier load in this cell.
            Animation anim = holder.preview.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
            
            String url = entry.getIconURL(desiredImageWidth, desiredImageHeight);
            mImageLoader.loadImage(url, holder.callback, holder.image, params);
        }
        
        return view;
    }
    
    private View createView() {
        View view = mLayoutInflater.inflate(R.layout.grid_new, null, false);
        final ViewHolder vh = ViewHolder.fromView(view);
        view.setTag(vh);
        
        // Per-cell callback closing over its holder; the image is set directly and only the
        // preview fades out.
        vh.callback = new AsyncImageLoader.Callback() {
            @Override
            public void onImageLoaded(AsyncImageLoader.Result result) {
                // Errors put the error drawable in the image and success puts the bitmap; both
                // then fade the preview out and hide it.
                if (result.errorDuringLoading != null) {
                    vh.image.setImageDrawable(mDrawableError);
                    vh.preview.startAnimation(vh.fadeOutAnim);
                    vh.preview.setVisibility(View.GONE);
                } else {
                    vh.image.setImageBitmap(result.bitmap);
                    vh.preview.startAnimation(vh.fadeOutAnim);
                    vh.preview.setVisibility(View.GONE);
                }
            }
        };
        
        return view;
    }

    /**
     * {@inheritDoc}
     * 
     * Returns the category-entry with the given <code>position</code>.
     * 
     * @see com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category#entries
     */
    @Override
    public CategoryEntry getItem(int position) {
        // Requires a category; getCount is 0 without one.
        return mCategory.entries.get(position);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return the number of entries in the category or zero if none is set
     */
    @Override
    public int getCount() {
        return mCategory == null ? 0 : mCategory.entries.size();
    }
    
    /**
     * {@inheritDoc}
     * 
     * {@code -1} is returned.
     */
    @Override
    public long getItemId(int position) {
        // Id is not needed, nor provided. See getItem and setCategory.
        return -1;
    }
    
    /**
     * Holds all relevant view elements for a {@link CategoryEntry entry} and so allows {@link BaseAdapter adapters} to
     * identify and recycle its associated view.
     */
    private static final class ViewHolder {
        
        /**
         * -1 matches no real position, so a new holder always binds.
         */
        int position = -1;
        Category category;
        
        ImageView image;
        ImageView preview;
        TextView label;
        
        AsyncImageLoader.Callback callback;
        
        /**
         * Only a fade-out is kept; the image appears without animation.
         */
        Animation fadeOutAnim;
        
        /**
         * Creates a new instance of this viewholder by initializing all view related resources of
         * <code>groupedView</code> and returns it.
         * 
         * @param groupedView
         *            a grid cell view
         * @return a holder wrapping <code>groupedView</code>
         */
        static ViewHolder fromView(View groupedView) {
            Context ctx = groupedView.getContext();
            
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) groupedView.findViewById(R.id.image);
            holder.preview = (ImageView) groupedView.findViewById(R.id.preview);
            holder.label = (TextView) groupedView.findViewById(R.id.label);
            holder.fadeOutAnim = AnimationUtils.loadAnimation(ctx, R.anim.view_fade_out);
            
            return holder;
        }
    }
    
}
