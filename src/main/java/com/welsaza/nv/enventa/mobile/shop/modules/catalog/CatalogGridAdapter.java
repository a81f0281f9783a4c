/*
 * Binds the entries of one Category to grid cells that show a label, an optional overlay text and
 * an icon loaded asynchronously. setCategory stores the category and notifies observers; getView
 * then reuses or inflates a cell, and its ViewHolder remembers the position and category it last
 * showed, so unchanged cells are not rebound. Each cell owns one image-loader callback, created
 * with the cell, that swaps the preview placeholder for the loaded bitmap or the error drawable
 * with fade animations. The icon size requested for each entry is measured once per process from
 * the cell layout and kept in static fields shared by all instances.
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

public final class CatalogGridAdapter extends BaseAdapter {
    
    @SuppressWarnings("unused")
    private static final String TAG = CatalogGridAdapter.class.getSimpleName();
    
    private final LayoutInflater mLayoutInflater;
    private final AsyncImageLoader mImageLoader;
    /**
     * Shared load options for every icon request this adapter makes.
     */
    private final AsyncImageLoader.Params params;
    
    private Category mCategory;
    private final Drawable mDrawableError;
    
    /**
     * Static, so the measurement in the constructor happens once; later instances reuse the values
     * from the first context that measured them.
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
    public CatalogGridAdapter(Context context, AsyncImageLoader loader) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mImageLoader = loader;
        
        this.params = new AsyncImageLoader.Params();
        this.params.maxContentLength = AsyncImageLoader.Params.DEFAULT_MAX_CONTENT_LENGTH;
        this.params.loadUnknownContentLength = true;
        this.params.recycleBitmap = true;
        
        Resources resources = context.getResources();
        mDrawableError = resources.getDrawable(R.drawable.error);
        
        // Both sizes must be positive to skip the measurement, so a layout that measured to zero
        // is measured again by the next instance.
        if (desiredImageWidth > 0 && desiredImageHeight > 0) {
            return;
        }
        
        View view = mLayoutInflater.inflate(R.layout.grid_cell, null);
        // UNSPECIFIED on both axes lets the cell take its natural size, so the image's measured
        // size is what the layout itself asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        
        View image = view.findViewById(R.id.image);
        int width = image.getMeasuredWidth();
        int height = image.getMeasuredHeight();
        
        // Wider images are scaled down to a width of 195 px keeping the aspect ratio.
        int newWidth = 195;
        if (width > newWidth) {
            float scale = width / (float) newWidth;
            width /= scale;
            height /= scale;
        }
        
        desiredImageWidth = width;
        desiredImageHeight = height;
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
        // A null category is reported as invalidated, so observers drop the data; otherwise they
        // only rebind to the new entries.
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
        
        // A fresh holder starts at position -1, so new cells always bind; a recycled cell is
        // rebound only when its position or the category instance changed, compared by reference,
        // so a new Category object passed to setCategory rebinds every cell.
        if (position != holder.position || mCategory != holder.category) {
            CategoryEntry entry = getItem(position);
            
            holder.position = position;
            holder.category = mCategory;
            
            // The label comes from the category's labels map keyed by entry id, not from the entry
            // itself.
            String label = mCategory.labels.get(entry.id);
            holder.label.setText(label);
            
            String price = entry.overlayText;
            holder.overlayText.setText(price);
            // The overlay is hidden when the entry has no overlay text.
            holder.overlayText.setVisibility(price != null ? View.VISIBLE : View.GONE);
            
            // Clears the old icon and shows the preview first, so a recycled cell does not keep
            // the previous entry's image while the new one loads.
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
            holder.preview.setVisibility(View.VISIBLE);
            
            // Cancels fades still running from an earlier load in this cell, so they do not hide
            // or reveal views after the reset.
            holder.fadeInAnim.cancel();
            holder.fadeOutAnim.cancel();
            
            // The icon URL is requested at the statically computed size.
            String url = entry.getIconURL(desiredImageWidth, desiredImageHeight);
            mImageLoader.loadImage(url, holder.callback, holder.image, params);
        }
        
        return view;
    }
    
    private View createView() {
        View view = mLayoutInflater.inflate(R.layout.grid_cell, null, false);
        final ViewHolder vh = ViewHolder.fromView(view);
        view.setTag(vh);
        
        // One callback per cell, closing over its holder, so a result always updates the cell it
        // was created for.
        vh.callback = new AsyncImageLoader.Callback() {
            @Override
            public void onImageLoaded(AsyncImageLoader.Result result) {
                // On error the error drawable takes the bitmap's place; both branches then fade
                // the image in and the preview out in the same way.
                if (result.errorDuringLoading != null) {
                    vh.image.setImageDrawable(mDrawableError);
                    vh.image.startAnimation(vh.fadeInAnim);
                    vh.image.setVisibility(View.VISIBLE);
                    vh.preview.startAnimation(vh.fadeOutAnim);
                    vh.preview.setVisibility(View.GONE);
                } else {
                    vh.image.setImageBitmap(result.bitmap);
                    vh.image.startAnimation(vh.fadeInAnim);
                    vh.image.setVisibility(View.VISIBLE);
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
        // Assumes a category is set; with none, getCount returns 0 and callers must not ask for
        // items.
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
         * -1 never matches a real position, which forces the first bind in getView.
         */
        int position = -1;
        /**
         * The category this cell was last bound to, compared by reference in getView.
         */
        Category category;
        
        ImageView image;
        ImageView preview;
        TextView label;
        
        TextView overlayText;
        
        AsyncImageLoader.Callback callback;
        
        Animation fadeInAnim;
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
            // The overlay text is shown in the cell's price view.
            holder.overlayText = (TextView) groupedView.findViewById(R.id.price);
            holder.fadeInAnim = AnimationUtils.loadAnimation(ctx, R.anim.view_fade_in);
            holder.fadeOutAnim = AnimationUtils.loadAnimation(ctx, R.anim.view_fade_out);
            
            return holder;
        }
    }
    
}
