/*
 * Turns the navigation menu resource into the rows of a side navigation list. update() refills an
 * in-memory menu and prunes it: the terms item when its asset is missing, every invisible item,
 * items that don't fit the login state, the register item when the registration URL string is
 * empty, and always the dev item. Each remaining menu item becomes one row, typed by
 * getItemViewTypeAt as banner, header, category or cart. mNavigationItemId marks the active row,
 * and setNavigationItemId redraws the list to move that mark.
 */
package com.welsaza.nv.enventa.mobile.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.welsaza.nv.enventa.mobile.shop.modules.cart.CartManager;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

public class NavigationListAdapter extends BaseAdapter {

    /**
     * No resource id is -1, so while this is the current id no row shows as active.
     */
    public static final int NAV_ITEM_UNKNOWN = -1;
    private static final String TAG = "NavigationListAdapter";
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final Menu mNavigation;
    private int mNavigationItemId;
    /**
     * This is read only inside updateLoginState, so changing it has no effect until update() runs
     * again.
     */
    private boolean mHideConsignment;

    public void setHideConsignment(boolean hideConsignment) {
        mHideConsignment = hideConsignment;
    }

    public NavigationListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mNavigationItemId = NAV_ITEM_UNKNOWN;
        // This menu is the adapter's data: getCount, getItem and getItemId all read it, so each
        // item update() removes is one fewer row.
        mNavigation = new MenuBuilder(context);
        mHideConsignment = false;
        update();
    }

    public void update() {
        // Clearing first lets update() be called again without the inflated items being added
        // twice.
        mNavigation.clear();
        final MenuInflater menuInflater = new MenuInflater(mContext);
        menuInflater.inflate(R.menu.navigation, mNavigation);

        if (!Utils.hasAsset("agb.html", mContext)) {
            mNavigation.removeItem(R.id.nav_item_terms_of_service);
        }

        final int size = mNavigation.size();
        for (int i = 0; i < size; i++) {
            try {
                final MenuItem item = mNavigation.getItem(i);
                if (!item.isVisible()) {
                    final int itemId = item.getItemId();
                    mNavigation.removeItem(itemId);
                    // After a removal the loop restarts at the front; the increment makes the
                    // next index 0.
                    i = -1;
                }
            } catch (Throwable ex) {
                // the index may run past the end of the shrunken menu
            }
        }
        // Login pruning runs after invisible items are gone and before the registration check,
        // which may remove the register item a second time.
        updateLoginState();

        if(mContext.getString(R.string.IDS_REGISTRATION_URL).equals("") || mContext.getString(R.string.IDS_REGISTRATION_URL) == null)
        {
            mNavigation.removeItem(R.id.nav_item_register);
        }

        // The dev item is removed on every update, whatever the login state.
        mNavigation.removeItem(R.id.nav_item_dev);

        // The adapter's rows are the menu items, so the list must be told after the menu changes.
        notifyDataSetChanged();
    }

    /**
     * Removes the navigation items that do not fit the current login state.
     */
    private void updateLoginState() {
        // With stored credentials the register and login entries go, and consignment goes only
        // when mHideConsignment is set; without credentials the cart group, bookmarks, logout,
        // orders and consignment entries are all dropped.
        if (LoginManager.getInstance().hasUserCredentials()) {
            mNavigation.removeItem(R.id.nav_item_register);
            mNavigation.removeItem(R.id.nav_item_login);
            if(mHideConsignment) {
                mNavigation.removeItem(R.id.nav_item_consignment);
            }
        } else {
            mNavigation.removeGroup(R.id.nav_group_cart);
            mNavigation.removeItem(R.id.nav_item_bookmarks);
            mNavigation.removeItem(R.id.nav_item_logout);
            mNavigation.removeItem(R.id.nav_item_orders);
            mNavigation.removeItem(R.id.nav_item_consignment);
        }
    }

    @Override
    public int getCount() {
        return mNavigation.size();
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per ViewType constant, and getItemViewType returns the ordinal,
        // so every value stays below this count.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewTypeAt(position).ordinal();
    }

    public ViewType getItemViewTypeAt(int position) {
        // Position 0 is always the banner, whatever menu item sits there, so that item's title is
        // never shown.
        if (position == 0) {
            return ViewType.BANNER;
        }

        final MenuItem item = getItem(position);
        if (R.id.nav_item_cart == item.getItemId()) {
            return ViewType.CART;
        } else if (item.isEnabled()) {
            return ViewType.CATEGORY;
        } else {
            return ViewType.HEADER;
        }
    }

    @Override
    public MenuItem getItem(int position) {
        return mNavigation.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        final MenuItem item = getItem(position);
        return item.getItemId();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only category and cart rows can be clicked; the banner and header rows can't.
        final ViewType viewType = getItemViewTypeAt(position);
        return viewType == ViewType.CATEGORY || viewType == ViewType.CART;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewType viewType = getItemViewTypeAt(position);
        final MenuItem item = getItem(position);

        switch (viewType) {
            case BANNER:
                return getBannerView(item, convertView);
            case HEADER:
                return getHeaderView(position, item, convertView);
            case CATEGORY:
                return getCategoryView(position, item, convertView);
            case CART:
                return getCartView(convertView, item);
            default:
                final String msg = "Invalid view type: '" + viewType + "'!";
                throw new IllegalStateException(msg);
        }
    }

    private View getBannerView(MenuItem item, View convertView) {
        // A new banner view is inflated on every call.
        return mLayoutInflater.inflate(R.layout.navigation_banner, null);
    }

    private View getHeaderView(int position, MenuItem item, View convertView) {
        final TextView view = (TextView)mLayoutInflater.inflate(R.layout.category_header, null);
        view.setText(item.getTitle());
        return view;
    }

    private View getCategoryView(int position, MenuItem item, View convertView) {
        final int itemId = item.getItemId();
        final View rootView = mLayoutInflater.inflate(R.layout.category_label, null);

        final TextView tv = (TextView)rootView.findViewById(R.id.text);
        final View activeMarker = rootView.findViewById(R.id.active_marker);

        tv.setText(item.getTitle());
        // The layout shows the marker, and each category view is newly inflated, so hiding it on
        // inactive rows is all that is needed.
        if (mNavigationItemId != itemId) {
            activeMarker.setVisibility(View.GONE);
        }
        // The logout row shows the logged-in user name in parentheses, for example "Logout
        // (name)".
        if (R.id.nav_item_logout == itemId) {
            tv.setText(new StringBuilder(tv.getText())
                    .append(" (")
                    .append(LoginManager.getInstance().getAuthentication().getUserName())
                    .append(')'));
        }
        return rootView;
    }

    private View getCartView(View convertView, MenuItem item) {
        // The cart row is the only row that reuses convertView; ListView passes back only a view
        // of the same type.
        TextView tv = (TextView)convertView;
        if (tv == null) {
            tv = (TextView)mLayoutInflater.inflate(R.layout.navigation_cart, null);
            tv.setSingleLine(false);
            tv.setLines(2);
        }
        tv.setText(R.string.navigation_item_cart_unknown);

        final BaseApplication application = (BaseApplication)mContext.getApplicationContext();
        final CartManager manager = application.getCartManager();
        final CartManager.CartInfo cartInfo = manager.getCartInfo();
        float total = cartInfo.getPrice();
        int positionCount = cartInfo.getPositions();
        // With no positions the total is shown as 0.00 no matter what price the cart info reports.
        if (positionCount == 0) {
            total = 0.00f;
        }
        final String formattedTotal = Utils.formatPrice(total, "\u20ac");
        // The placeholder set above is replaced here with the template filled with the position
        // count and the formatted total.
        tv.setText(mContext.getString(R.string.navigation_item_cart_template, positionCount, formattedTotal));

        // The inactive row shows no icon; the active row gets the layout's icon back, as a reused
        // view may have been inactive.
        if (mNavigationItemId != item.getItemId()) {
            tv.setCompoundDrawables(null, null, null, null);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cart, 0, 0, 0);
        }

        return tv;
    }

    public int getNavigationItemId() {
        return mNavigationItemId;
    }

    public void setNavigationItemId(int newNavigationId) {
        // Redrawing lets the active marker and the cart icon follow the new id.
        mNavigationItemId = newNavigationId;
        notifyDataSetChanged();
    }

    private static enum ViewType {
        BANNER,
        HEADER,
        CATEGORY,
        CART
    }

}
