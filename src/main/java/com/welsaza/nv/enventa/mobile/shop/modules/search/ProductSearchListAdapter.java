/*
 * Reuses the bookmark item list rows for search results and splits them into two row types by
 * whether an entry has an artId. Article rows are drawn unchanged. Product rows take the same row,
 * hide article number and price, and center the name vertically.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welsaza.nv.enventa.mobile.shop.components.async.AsyncImageLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.BookmarkItemsListAdapter;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.ArticlesListAdapter;

public class ProductSearchListAdapter extends BookmarkItemsListAdapter {

    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_PRODUCT = 1;

    public ProductSearchListAdapter(Context context, AsyncImageLoader asyncImageLoader) {
        super(context, asyncImageLoader);
    }
    
    @Override
    public int getItemViewType(int position) {
        // An empty or missing artId marks a product; any other value marks an article.
        return TextUtils.isEmpty(getItem(position).artId) ? TYPE_PRODUCT : TYPE_ARTICLE;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
        
        case TYPE_ARTICLE: {
            return super.getView(position, convertView, parent);
        }
        
        case TYPE_PRODUCT: {
            View view = super.getView(position, convertView, parent);
            // Relies on the superclass having stored an ArticlesListAdapter.ViewHolder as the
            // row's tag.
            ArticlesListAdapter.ViewHolder holder = (ArticlesListAdapter.ViewHolder) view.getTag();
            holder.articleNumber.setVisibility(View.GONE);
            holder.articlePrice.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.articleName.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            return view;
        }
        
        default:
            throw new IllegalStateException("Invalid view type at position " + position);
        }
    }
    
    @Override
    public int getViewTypeCount() {
        // Two types make the list recycle product rows only as product rows, so a row with hidden
        // number and price is never reused for an article.
        return 2;
    }
}
