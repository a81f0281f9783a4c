package com.welsaza.nv.enventa.mobile.shop.modules.cart;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.welsaza.nv.enventa.mobile.shop.BaseActivity;
import com.welsaza.nv.enventa.mobile.shop.BaseApplication;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.CartEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.DataContractException;
import com.welsaza.nv.enventa.mobile.shop.net.ErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader.Request;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.ServerErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.requests.DeleteCartEntryRequest;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetCartRequest;
import com.welsaza.nv.enventa.mobile.shop.net.requests.PostCartDetailsRequest;
import com.welsaza.nv.enventa.mobile.shop.net.requests.PostCartEntryRequest;
import com.welsaza.nv.enventa.mobile.shop.net.requests.PostCartRequest;
import com.welsaza.nv.enventa.mobile.shop.net.requests.PutCartEntryRequest;
import com.welsaza.nv.enventa.mobile.shop.tracking.Flurry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles cart actions in combination with the server.
 */
public final class CartManager {
    private static final String TAG = "CartManager";

    private final RemoteDataLoader mRemoteDataLoader;
    private CartInfo mCartInfo;

    /**
     * Creates new instance of this.
     *
     * @param application The application needed for access to remote services.
     */
    public CartManager(BaseApplication application) {
        mRemoteDataLoader = application.getRemoteDataLoader();
        mCartInfo = new CartInfo(application);
    }

    /** ============ cart functions ============ */

    /**
     * Loads all known entries in the shopping cart and resolves them.
     *
     * @param parent     The activity that originates this call.
     * @param webLoader The listener being notified when request is done.
     */
    public void loadCart(BaseActivity parent, WebLoader webLoader) {
        if (parent == null) {
            throw new IllegalArgumentException("parent == null!");
        }
        if (webLoader == null) {
            throw new IllegalArgumentException("webLoader == null!");
        }

        // TODO not cancelable?

        CartWebLoader loader = new CartWebLoader(mRemoteDataLoader, webLoader) {
            @Override
            protected Request[] createRequests(String cartId) {
                return new Request[]{
                        new GetCartRequest(cartId)
                };
            }
        };
        parent.execute(loader, null);
    }

    /**
     * Closes the cart that is currently used by the logged in account.
     *
     * @param parent     The activity that originates this call.
     * @param webLoader The listener being notify when request is done.
     */
    public void submitCart(BaseActivity parent, WebLoader webLoader) {
        if (parent == null) {
            throw new IllegalArgumentException("parent == null!");
        }
        if (webLoader == null) {
            throw new IllegalArgumentException("webLoader == null!");
        }

        // TODO not cancelable?

        CartWebLoader loader = new CartWebLoader(mRemoteDataLoader, webLoader) {
            @Override
            protected Request[] createRequests(String cartId) {
                return new Request[]{
                        new PostCartDetailsRequest(cartId)
                };
            }

            protected Response doInBackground(Request... requests) {
                Response r = super.doInBackground(requests);
                // Only after a submit that returned a cart: positions are tracked before the id is
                // cleared, because getPositions reads its count under the current cart id.
                if (r != null && r.cart != null) {
                    trackCartSubmitted(mCartInfo.getPositions());
                    // The submitted cart is closed, so the user's id is dropped; a new cart is
                    // then created and stored through update.
                    mCartInfo.storeCartId(null);
                    // try to update cart instance
                    try {
                        PostCartRequest request = new PostCartRequest();
                        Response response = mRemoteDataLoader
                                .load(request);
                        Cart cart = response.cart;
                        mCartInfo.update(cart);
                        return response;
                    } catch (final Throwable e) {
                        // The order is placed all the same; an answer without the closed cart
                        // keeps its id from being stored again, so the next cart action makes a
                        // new cart.
                        return new Response();
                    }
                }
                return r;
            }

            private void trackCartSubmitted(int positions) {
                Flurry.Parameter positionsParameter = new Flurry.Parameter(
                        Flurry.Key.count, positions);

                Flurry.logEvent(Flurry.Event.Cart_Submitted, positionsParameter);
            }
        };

        parent.execute(loader, null);
    }

    /**
     * Adds an article to the shopping cart.
     *
     * @param parent     The activity that originates this call.
     * @param webLoader The listener being notified when request is done.
     * @param artId      The article's id to be added.
     * @param quantity   The quantity of articles to be added. If null, this is
     *                   interpreted as a quantity of '1'.
     * @param memo       The optional memo to be set upon that cart entry.
     */
    public void addToCart(BaseActivity parent, WebLoader webLoader,
                          final String artId, final String quantity, final String memo) {
        if (parent == null) {
            throw new IllegalArgumentException("parent == null!");
        }
        if (webLoader == null) {
            throw new IllegalArgumentException("webLoader == null!");
        }

        // TODO not cancelable?

        CartWebLoader loader = new CartWebLoader(mRemoteDataLoader, webLoader) {
            @Override
            protected Request[] createRequests(String cartId) {
                // A null or empty quantity is sent as "1".
                String q = quantity;
                if (TextUtils.isEmpty(q)) {
                    q = "1";
                }
                return new Request[]{
                        new PostCartEntryRequest(cartId, artId, q, memo)
                };
            }
        };

        parent.execute(loader, null);
    }

    /**
     * Removes articles from the shopping cart.
     *
     * @param parent     The activity that originates this call.
     * @param webLoader The listener being notified when request is done.
     * @param entries    The cart entries to be removed
     */
    public void removeFromCart(BaseActivity parent, WebLoader webLoader,
                               final CartEntry... entries) {
        if (parent == null) {
            throw new IllegalArgumentException("parent == null!");
        }
        if (webLoader == null) {
            throw new IllegalArgumentException("webLoader == null!");
        }

        // TODO not cancelable?

        CartWebLoader loader = new CartWebLoader(mRemoteDataLoader, webLoader) {
            @Override
            protected Request[] createRequests(String cartId) {
                List<DeleteCartEntryRequest> requests = new ArrayList<DeleteCartEntryRequest>();
                // One delete request per entry, all sent in a single loader against the same cart
                // id; no entries means no requests.
                for (CartEntry entry : entries) {
                    DeleteCartEntryRequest r = new DeleteCartEntryRequest(
                            cartId, entry.cartPos);
                    requests.add(r);
                }
                return requests.toArray(new Request[0]);
            }
        };

        parent.execute(loader, null);
    }

    /**
     * Updates the cart entry with given properties.
     *
     * @param parent     The activity this method is bound to.
     * @param webLoader The listener being notified when the asynchronous request is finished.
     * @param entry      The target cart entry.
     * @param newMemo    The new memo being attached to the cart entry.
     * @param newQuantity The new quantity of the cart entry.
     */
    public void updateCartEntry(BaseActivity parent, WebLoader webLoader,
                                final CartEntry entry, final String newMemo, final String newQuantity) {
        if (parent == null) {
            throw new IllegalArgumentException("parent == null!");
        }

        if (webLoader == null) {
            throw new IllegalArgumentException("webLoader == null!");
        }

        // TODO not cancelable?

        CartWebLoader loader = new CartWebLoader(mRemoteDataLoader, webLoader) {
            @Override
            protected Request[] createRequests(String cartId) {
                PutCartEntryRequest request = new PutCartEntryRequest(cartId,
                        entry.cartPos);
                request.setMemo(newMemo);
                request.setQuantity(newQuantity);

                return new Request[]{
                        request
                };
            }
        };

        parent.execute(loader, null);
    }

    // ============ helpers ============

    private String createCartId() throws IOException,
            DataContractException, ErrorResponse {

        PostCartRequest request = new PostCartRequest();
        Response response = mRemoteDataLoader.load(request);

        // A POST on cart must answer with a cart and a cart id; either missing is reported as a
        // data contract error.
        if (response.cart == null) {
            throw new DataContractException(
                    "Cart may not be null after POST on cart!");
        }

        Cart cart = response.cart;
        if (cart.cartId == null) {
            throw new DataContractException(
                    "CartId may not be null after POST on cart!");
        }

        // update stores the new id for the current user, so the caller's storeCartId writes the
        // same value again.
        mCartInfo.update(cart);

        return cart.cartId;
    }

    // ============ custom web loader ============

    /**
     * An implementation of the WebLoader handling cart ID requests and cart
     * refreshing.
     */
    private abstract class CartWebLoader extends WebLoader {
        private final WebLoader mDelegate;

        public CartWebLoader(RemoteDataLoader remoteDataLoader,
                             WebLoader delegate) {
            super(remoteDataLoader);

            this.mDelegate = delegate;
        }

        @Override
        protected Response doInBackground(Request... requests) {
            // A missing cart id makes the server create a cart first, and its id is stored before
            // the real requests are built, so every cart action works on an existing cart.
            String cartId = mCartInfo.getCartIdOfCurrentUser();
            if (cartId == null) {
                try {
                    cartId = createCartId();
                    mCartInfo.storeCartId(cartId);
                } catch (final Exception e) {
                    publishProgress(e, requests);
                    return null;
                }
            }
            return super.doInBackground(createRequests(cartId));
        }

        protected abstract Request[] createRequests(String cartId);

        @Override
        public boolean isCancelable() {
            return false;
        }

        @Override
        public void onError(Throwable e, Request... requests) {
            if (e instanceof ServerErrorResponse) {
                ServerErrorResponse sere = (ServerErrorResponse) e;
                // an unknown cart drops the stored cart id
                if (ServerErrorResponse.Errors.CART_NOT_EXIST == sere.getErrorCode()) {
                    mCartInfo.storeCartId(null);
                }
            }

            if (mDelegate != null) {
                mDelegate.onError(e, requests);
            }
        }

        @Override
        public void onResult(Response response) {
            // The cache and the stored counts follow every successful answer; a response without a
            // cart clears the cached cart.
            mCartInfo.update(response.cart);

            if (mDelegate != null) {
                mDelegate.onResult(response);
            }
        }
    }

    // ============ cart access ============

    public CartInfo getCartInfo() {
        return mCartInfo;
    }

    public Cart getCartFromCache() {
        return mCartInfo.getCachedCart();
    }

    public void invalidate() {
        mCartInfo.invalidate();
    }

    public void invalidate(Cart cart) {
        // The cached cart is dropped first so a null cart leaves no stale instance behind.
        invalidate();
        mCartInfo.update(cart);
    }

    public void reset() {
        // Clears ids, counts and prices of all users, not only the current one, and then the
        // cached cart.
        mCartInfo.mPrefs.edit().clear().apply();

        invalidate();
    }

    /** ============ cart info ============ */

    public static class CartInfo {

        private static final String KEY_CART_ID_OF = "cart.of.user.";
        private static final String KEY_POSITIONS_OF = "cart.positions.of.";
        private static final String KEY_PRICE_OF = "cart.price.of.";

        private final SharedPreferences mPrefs;

        private Cart mCachedInstance;

        private CartInfo(Context ctx) {
            super();

            mPrefs = getStorage(ctx);
        }

        private static SharedPreferences getStorage(Context ctx) {
            return ctx.getSharedPreferences("cart.prefs", Context.MODE_PRIVATE);
        }

        // ============ functions ============

        void update(Cart cart) {
            if (cart == null) {
                invalidate();
                return;
            }

            // remember cart for later use
            if (!cart.isAvailableCart()) {
                mCachedInstance = cart;
            }

            SharedPreferences.Editor edit = mPrefs.edit();

            // number of positions in cart
            if (cart.entries != null) {
                // Counts and prices are keyed by cart id, so several carts can have values stored
                // side by side; the id itself is keyed by user name.
                final int positions = cart.entries.length;
                edit.putInt(KEY_POSITIONS_OF + cart.cartId, positions);
            }

            // sum of prices of all positions in cart
            final float price = cart.priceSummary.sum_price;
            edit.putFloat(KEY_PRICE_OF + cart.cartId, price);

            // cart id of user
            final String uName = LoginManager.getInstance().getAuthentication()
                    .getUserName();
            edit.putString(KEY_CART_ID_OF + uName, cart.cartId);

            // Written synchronously, so a following read of the preferences already sees the new
            // id.
            edit.commit();
        }

        void invalidate() {
            this.mCachedInstance = null;
        }

        public Cart getCachedCart() {
            return mCachedInstance;
        }

        public int getPositions() {
            String id = getCartIdOfCurrentUser();
            // Without a cart id the key ends in "null", which normally has no value, so 0 is
            // returned.
            return mPrefs.getInt(KEY_POSITIONS_OF + id, 0);
        }

        public float getPrice() {
            String id = getCartIdOfCurrentUser();
            return mPrefs.getFloat(KEY_PRICE_OF + id, 0);
        }

        /**
         * Retrieves the cart id of the currently used account.
         *
         * @return The according cart id. May be null.
         */
        public String getCartIdOfCurrentUser() {
            String uName = LoginManager.getInstance().getAuthentication()
                    .getUserName();
            // The guest account never has a cart; null here makes the loader try to create one,
            // and storing it then throws.
            if ("gast".equals(uName)) {
                Log.w(TAG, "Default user may not have got a cart!");
                return null;
            }
            return getCartId(uName);
        }

        /**
         * Retrieves the cart id of the given user.
         *
         * @param userName The user's name to get cart id for.
         * @return The according cart id. May be null.
         */
        private String getCartId(String userName) {
            if (userName == null) {
                throw new IllegalArgumentException("userName == null!");
            }

            String key = KEY_CART_ID_OF + userName;

            return mPrefs.getString(key, null);
        }


        /**
         * Stores the cart id for the current user. Passing in a null will remove the
         * entry.
         *
         * @param cartId The cart id for the currently used account.
         */
        private void storeCartId(String cartId) {
            String uName = LoginManager.getInstance().getAuthentication()
                    .getUserName();
            // The guest account may not own a cart id, so storing one for it is refused.
            if ("gast".equals(uName)) {
                throw new IllegalArgumentException(
                        "Default user may not have got a cart!");
            }
            storeCartId(uName, cartId);
        }

        /**
         * Stores the cart id for a certain user.
         *
         * @param userName The user's name.
         * @param cartId   The user's cart id.
         */
        private void storeCartId(String userName, String cartId) {
            if (userName == null) {
                throw new IllegalArgumentException("userName == null!");
            }

            String key = KEY_CART_ID_OF + userName;
            if (cartId == null) {
                // Passing null removes the key, so a later lookup returns null and a new cart gets
                // created.
                mPrefs.edit().remove(key).commit();
            } else {
                mPrefs.edit().putString(key, cartId).commit();
            }
        }
    }

}
