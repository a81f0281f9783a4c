/*
 * Shows the user's cart as a list with a header (entry count and VAT hint) and a footer (price
 * summary and checkout button). On every resume it takes the cart from the cart manager's cache,
 * or loads it from the server if the cache is empty. Every change goes to the cart manager with a
 * WebLoader callback: adding via fast input, changing an amount by dialog or unit-measurement
 * screen, editing a memo, or removing entries. Each successful response's cart is passed to
 * onCartLoaded, the single place that replaces mCart and redraws. Tapping rows toggles entries'
 * checked flags, which drive a contextual action mode; results from child screens are routed by
 * request code.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.CartEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.FastInputActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.UnitMeasurementActivity;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.loading.CatalogLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.UnitInfoValues;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.modules.login.LoginManager;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CartActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener, CartListAdapter.OnChangeAmountPressedListener, ActionMode.Callback {

    private static final String TAG = "CartActivity";

    /**
     * Request code for CheckoutActivity. That screen answers with RESULT_SUBMIT_FAILED when
     * submitting fails, and its extras then describe the entry that caused the failure.
     */
    public static final int REQUEST_SUBMIT_CART = 99;
    public static final int RESULT_SUBMIT_FAILED = 100;

    /**
     * Request code for FastInputActivity, whose OK result carries an article id and a quantity as
     * string extras.
     */
    private final static int REQUEST_ENTER_ARTICLE = 1;
    public final static int REQUEST_SHOW_UNIT_MEASUREMENT = 11;

    /**
     * Formats the current count shown in the amount dialog, with at most two fraction digits and
     * none forced. So 3.0 shows as "3" and 2.456 as "2.46". The separator follows the default
     * locale.
     */
    private final NumberFormat nf = NumberFormat.getInstance();
    {
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(0);
    }

    private ListView mListView;
    private CartListAdapter mListAdapter;
    /**
     * Cart currently on screen. Only onCartLoaded and onResume replace it. The action-mode
     * callbacks read its entries' checked flags.
     */
    private Cart mCart;
    private ViewGroup mHeaderView;
    private ViewGroup mFooterView;
    private View mEmptyView;
    /**
     * Open contextual action mode, or null; onDestroyActionMode resets it to null.
     */
    private ActionMode mMode;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCart = getCartManager().getCartFromCache();
        if(mCart != null) {
            onCartLoaded(mCart);
        }
        else {
            loadCartFromServer();
        }
    }

    /**
     * The list stays invisible until a cart arrives, so no stale or empty rows flash. Header and
     * footer are added before setAdapter, which older ListView versions require.
     */
    private void initUI() {
        setNavigationItemId(R.id.nav_item_cart);
        setContentView(R.layout.cart_list);
        mListView = findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setVisibility(View.INVISIBLE);
        mEmptyView = findViewById(android.R.id.empty);
        initHeaderView();
        initFooterView();
        mListAdapter = new CartListAdapter(this);
        mListAdapter.setOnChangeAmountPressedListener(this);
        mListAdapter.setArticleLoader(getAsyncArticleLoader());
        mListView.setAdapter(mListAdapter);

        // The VAT remark depends on the customer type: prices for private customers are labelled
        // as including VAT, all others as excluding it.
        boolean isPrivate = LoginManager.getInstance().isPrivateCustomer();
        TextView hintLabel = mHeaderView.findViewById(R.id.vatRemark);
        hintLabel.setText(isPrivate ? R.string.inclusive_vat : R.string.exclusive_vat);

    }

    private void initHeaderView() {
        View header = LayoutInflater.from(this).inflate(R.layout.cart_header, null);
        // Added as non-selectable, so taps on the header or footer give no item click.
        mListView.addHeaderView(header, null, false);
        mHeaderView = (ViewGroup) header;
    }

    private void initFooterView() {
        View footer = LayoutInflater.from(this).inflate(R.layout.cart_footer, null);
        mListView.addFooterView(footer, null, false);
        mFooterView = (ViewGroup) footer;
    }

    /**
     * With no cart to show, a load error shows a dialog and finishes the activity. A cancelled
     * load does nothing here; onCurrentTaskCanceled handles closing.
     */
    private void loadCartFromServer() {
        getCartManager().loadCart(this, new WebLoader(getRemoteDataLoader()) {
            @Override
            protected void onCancelled(final Response result) {
                // do nothing
            }

            @Override
            public void onResult(Response result) {
                if(result != null && result.cart != null) {
                    onCartLoaded(result.cart);
                }
            }

            @Override
            public void onError(Throwable e, RemoteDataLoader.Request... requests) {
                final BasicErrorHandler errorHandler = new BasicErrorHandler(CartActivity.this);
                errorHandler.setCause(e);
                errorHandler.setRequests(requests);
                errorHandler.prepareDialogAndFinish().show();
            }
        });
    }

    /**
     * Central redraw after every load or change. Article details the adapter has already fetched
     * are copied onto the new entries, so the fresh cart objects keep them. The introduction is
     * shown once: only when the preference flag is unset and the cart has at least one entry. The
     * flag is stored before the dialog opens. Checkout is disabled for a null or empty entry
     * array.
     */
    private void onCartLoaded(Cart cart) {
        mCart = cart;
        updateHeaderView(cart);
        updateFooterView(cart, mFooterView);
        boolean showIntroduction = false;
        if(cart.entries != null) {
            for (CartEntry ce : cart.entries) {
                Article a = mListAdapter.getArticleByArticleId(ce.artId);
                if(a != null && a.isExtraInfoLoaded()) {
                    ce.setExtras(a);
                }
            }
            showIntroduction = !wasCartUsageShown() && cart.entries.length > 0;
        }
        mListAdapter.setArticles(cart.entries);
        Button btnCheckout = mFooterView.findViewById(R.id.btn_checkout);
        btnCheckout.setEnabled(cart.entries != null && cart.entries.length > 0);
        // Rebuilds the options menu, which onCreateOptionsMenu only inflates once the adapter
        // exists.
        supportInvalidateOptionsMenu();
        mListView.setVisibility(View.VISIBLE);
        if(showIntroduction) {
            setCartUsageShown();
            showCartUsage();
        }
        
        // The last step decides visibility: an empty cart hides the list shown just above and
        // shows the empty view instead.
        boolean empty = cart.entries == null || cart.entries.length == 0;
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCurrentTaskCanceled() {
        finish();
    }

    private void updateHeaderView(Cart cart) {
        // A null entry array counts as zero entries.
        String cnt = getString(R.string.cart_entry_count, cart.entries == null ? 0 : cart.entries.length);
        TextView tv = mHeaderView.findViewById(R.id.label);
        tv.setText(cnt);
    }

    /**
     * Static and public, so any layout with the same view ids can be filled from a cart. It
     * requires cart.priceSummary to be non-null. The express-shipping label and value are hidden
     * together when no express price exists. All amounts are formatted with a euro sign.
     */
    public static void updateFooterView(Cart cart, ViewGroup layout) {
        TextView tv = layout.findViewById(R.id.sub_total_price);
        tv.setText(Utils.formatPrice(cart.priceSummary.subTotalPrice, "€"));
        tv = layout.findViewById(R.id.vat);
        tv.setText(Utils.formatPrice(cart.priceSummary.taxTotalPrice, "€"));
        tv = layout.findViewById(R.id.shipping_price);
        tv.setText(Utils.formatPrice(cart.priceSummary.shippingPrice, "€"));
        tv = layout.findViewById(R.id.shipping_price_express);
        View lbl = layout.findViewById(R.id.shipping_price_express_label);
        if(cart.priceSummary.hasExpressPrice()) {
            lbl.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText(Utils.formatPrice(cart.priceSummary.expressPrice, "€"));
        }
        else {
            lbl.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }
        tv = layout.findViewById(R.id.sum_price);
        tv.setText(Utils.formatPrice(cart.priceSummary.sum_price, "€"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onCartEntryPressed(mListAdapter.getItem(position));
    }

    @Override
    public void onChangeAmountPressed(final CartEntry entry) {
        if(entry.unitInfo != null) {
            //Falls vorhandene Daten vorhanden (Mengen/Maßeinheiten aufsplittern)
            UnitInfoValues uiv = new UnitInfoValues(entry.unitInfo);
            if(entry.cartMemo != null) {
                uiv.setValuesFromInfoText(entry.cartMemo);
            }
            Intent itt = new Intent(this, UnitMeasurementActivity.class);
            itt.putExtra(UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES, uiv);
            itt.putExtra(UnitMeasurementActivity.EXTRA_CART_ENTRY, entry);
            startActivityForResult(itt, REQUEST_SHOW_UNIT_MEASUREMENT);
        } else {
            showAmountDialog(entry);
        }
    }

    private void showAmountDialog(final CartEntry entry) {
        // Themed context so the inflated layout and the dialog share the dialog style.
        final Context ctx = new ContextThemeWrapper(CartActivity.this, R.style.Theme_Dialog);
        View layout = LayoutInflater.from(ctx).inflate(R.layout.dialog_number_text, null);
        final EditText input = layout.findViewById(R.id.input);
        String s = "";
        // If formatting fails, the field is left empty instead of aborting the dialog.
        try {
            if(entry.cartCount != null) {
                s = nf.format(entry.cartCount);
            }
        }
        catch(Throwable t) {
            // no need to handle
        }
        input.setText(s);
        // The whole prefilled text is selected, so typing replaces the old amount.
        input.setSelection(0, s.length());
        final OnClickListener onOK = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String count = String.valueOf(input.getText());
                boolean delete = false;
                // Input counts as a deletion if it parses as integer zero or float zero, so "0",
                // "00" and "0.0" all remove the entry. Any other text, numeric or not, is sent
                // unchanged as the new count with a null info argument.
                try {
                    delete |= Integer.parseInt(count) == 0;
                }
                catch(Throwable t) {
                    // nothing to handle; just input was no integer.
                }
                try {
                    delete |= Float.parseFloat(count) == 0f;
                }
                catch(Throwable t) {
                    // nothing to handle; just input was no float.
                }
                if(delete) {
                    removeArticlesFromCart(entry);
                }
                else {
                    updateCartEntry(entry, null, count);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.quantity);
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, onOK);
        final AlertDialog dialog = builder.create();
        // The keyboard's Done action behaves like OK: the dialog is dismissed and then the same
        // listener runs, with 0 as the button argument.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    dialog.dismiss();
                    onOK.onClick(dialog, 0);
                    return true;
                }
                return false;
            }
        });
        Window window = dialog.getWindow();
        // Opens the keyboard together with the dialog, so the amount can be typed at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Toggles one entry, then syncs the action mode with the checked count. At 0 the mode ends;
     * onDestroyActionMode also unchecks everything. The first check starts the mode. Later changes
     * invalidate it, which reruns onPrepareActionMode to update the visible actions. Only counts
     * above one get a title: with 3 checked, x_positions is formatted with 3. With one checked,
     * the title is set to null.
     */
    private void onCartEntryPressed(CartEntry entry) {
        entry.setChecked(!entry.isChecked());
        mListAdapter.notifyDataSetChanged();
        int count = mCart.getCheckedCartEntryCount();
        if(count == 0) {
            if(mMode != null) {
                mMode.finish();
                mMode = null;
            }
        }
        else {
            String title = null;
            if(mMode == null) {
                mMode = startSupportActionMode(this);
            }
            else {
                mMode.invalidate();
            }
            if(count > 1) {
                title = getString(R.string.x_positions, count);
            }
            mMode.setTitle(title);
        }
    }

    /**
     * For entries with unit info, the cart memo holds unit values plus free text, and only the
     * free-text part is offered for editing. A null memo leaves the field empty and skips the
     * selection.
     */
    private void onChangeMemoPressed(final CartEntry entry) {
        String memo = entry.cartMemo;
        if(entry.unitInfo != null) {
            UnitInfoValues uiv = new UnitInfoValues(entry.unitInfo);
            uiv.setValuesFromInfoText(entry.cartMemo);
            memo = uiv.memo;
        }
        final Context ctx = new ContextThemeWrapper(CartActivity.this, R.style.Theme_Dialog);
        View layout = LayoutInflater.from(ctx).inflate(R.layout.dialog_edit_text, null);
        final EditText input = layout.findViewById(R.id.input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(memo);
        if(memo != null) {
            input.setSelection(0, memo.length());
        }
        // The memo is sent even if empty, so clearing the field removes the annotation text.
        final OnClickListener onOK = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String memo = input.getText().toString();
                updateMemoForEntry(entry, memo);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.action_annotate);
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, onOK);
        final AlertDialog dialog = builder.create();
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    dialog.dismiss();
                    onOK.onClick(dialog, 0);
                    return true;
                }
                return false;
            }
        });
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Rebuilds the full memo for unit-info entries: unit values are parsed from the current cart
     * memo and only the free text is replaced, so the units survive. The count is passed as null,
     * just as the amount dialog passes null info.
     */
    private void updateMemoForEntry(CartEntry entry, String memo) {
        if(entry.unitInfo != null) {
            UnitInfoValues uiv = new UnitInfoValues(entry.unitInfo);
            uiv.setValuesFromInfoText(entry.cartMemo);
            uiv.memo = memo;
            memo = uiv.getFullMemoText();
        }
        updateCartEntry(entry, memo, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The adapter is created in onCreate, so this check only matters if the menu is built
        // before initUI runs.
        if(mListAdapter != null) {
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.activity_cart, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(R.id.menu_add_article == item.getItemId()) {
            startActivityForResult(new Intent(this, FastInputActivity.class), REQUEST_ENTER_ARTICLE);
            return true;
        }
        else if(R.id.menu_help == item.getItemId()) {
            showCartUsage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The quantity from fast input arrives as a string and is passed on unchanged. An OK
        // result is expected to carry data.
        if(REQUEST_ENTER_ARTICLE == requestCode) {
            if(Activity.RESULT_OK == resultCode) {
                String id = data.getStringExtra(FastInputActivity.EXTRA_ARTICLE_ID);
                String count = data.getStringExtra(FastInputActivity.EXTRA_QUANTITY);
                addArticleToCart(id, count);
            }
        }
        else if(REQUEST_SHOW_UNIT_MEASUREMENT == requestCode) {
            // The cart entry is only updated when the measurement screen returned both parcelables
            // and a product above zero. It is also skipped when the resulting info text equals the
            // stored memo, so an unchanged result causes no server call. The new count is the
            // string form of getProduct().
            if(Activity.RESULT_OK == resultCode && data.hasExtra(UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES)
                    && data.hasExtra(UnitMeasurementActivity.EXTRA_CART_ENTRY)) {
                UnitInfoValues uiv = data.getParcelableExtra(UnitMeasurementActivity.EXTRA_UNIT_INFO_VALUES);
                if(uiv.getProduct() > 0) {
                    CartEntry entry = data.getParcelableExtra(UnitMeasurementActivity.EXTRA_CART_ENTRY);
                    if(!uiv.getInfoText().equals(entry.cartMemo)) {
                        updateCartEntry(entry, uiv.getFullMemoText(), uiv.getProduct().toString());
                    }
                }
            }
        }
        else if(REQUEST_SUBMIT_CART == requestCode){
            // A failed submit carries a CUSTOM_DATA map whose "cart_pos" is read as a Double and
            // truncated to an int for findEntry; for example, 4.0 becomes 4. The positive button
            // sets the entry's count to "max_cart_count" and keeps its memo. The negative button
            // deletes the entry. If no entry matches, both buttons only close the dialog. Without
            // the map, no dialog is shown.
            if(RESULT_SUBMIT_FAILED == resultCode){
                HashMap<String, Object> customData = (HashMap<String, Object>) data.getExtras().getSerializable("CUSTOM_DATA");
                String errorMsg = (String) data.getExtras().getSerializable("ERROR_MESSAGE");
                if (customData != null) {
                    int cartPos = ((Double) customData.get("cart_pos")).intValue();
                    final CartEntry failedEntry = mCart.findEntry(cartPos);

                    AlertDialog.Builder adb = createDialog(R.string.general_error_title, errorMsg);
                    adb.setPositiveButton(R.string.max_cart_count_title, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(failedEntry != null){
                                updateCartEntry(failedEntry, failedEntry.cartMemo, customData.get("max_cart_count").toString());
                            }
                        }
                    });
                    adb.setNegativeButton(R.string.delete_cart_entry_title, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(failedEntry != null){
                                removeArticlesFromCart(failedEntry);
                            }
                        }
                    });
                    adb.show();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unlike the initial load, errors here show a dialog but keep the activity open with the
     * current cart. Only a response that includes a cart triggers a redraw.
     */
    private void addArticleToCart(String id, String count) {
        getCartManager().addToCart(this, new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response result) {
                if(result.cart != null) {
                    onCartLoaded(result.cart);
                }
            }

            @Override
            public void onError(Throwable e, RemoteDataLoader.Request... requests) {
                e.printStackTrace();
                final BasicErrorHandler errorHandler = new BasicErrorHandler(CartActivity.this);
                errorHandler.setCause(e);
                errorHandler.setRequests(requests);
                errorHandler.prepareDialog().show();
            }
        }, id, count, null);
    }

    /**
     * Accepts any number of entries, so a single entry from the amount dialog and several checked
     * entries go through the same request.
     */
    private void removeArticlesFromCart(CartEntry... entries) {
        getCartManager().removeFromCart(this, new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response result) {
                if(result.cart != null) {
                    onCartLoaded(result.cart);
                }
            }

            @Override
            public void onError(Throwable e, RemoteDataLoader.Request... requests) {
                final BasicErrorHandler errorHandler = new BasicErrorHandler(CartActivity.this);
                errorHandler.setCause(e);
                errorHandler.setRequests(requests);
                errorHandler.prepareDialog().show();
            }
        }, entries);
    }

    /**
     * A null info or count argument is how callers leave that part out: the amount dialog passes
     * no info and memo editing passes no count. On success, an optional server message from
     * messageResId is shown as a toast, then the returned cart is redrawn.
     */
    private void updateCartEntry(CartEntry entry, String info, String count) {
        getCartManager().updateCartEntry(this, new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response result) {
                if(result.cart != null) {
                    String msg = Utils.getStringResource(result.messageResId, CartActivity.this);
                    if(msg != null) {
                        Toast.makeText(CartActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                    onCartLoaded(result.cart);
                }
            }

            @Override
            public void onError(Throwable e, RemoteDataLoader.Request... requests) {
                final BasicErrorHandler errorHandler = new BasicErrorHandler(CartActivity.this);
                errorHandler.setCause(e);
                errorHandler.setRequests(requests);
                errorHandler.prepareDialog().show();
            }
        }, entry, info, count);
    }

    /**
     * A null or empty selection does nothing. The title and message switch between singular and
     * plural texts depending on whether exactly one entry is passed. Nothing is removed until the
     * user confirms.
     */
    private void askIfReallyWantToRemoveFromCart(final CartEntry... entries) {
        if(entries != null && entries.length != 0) {
            final boolean single = entries.length == 1;
            Context ctx = new ContextThemeWrapper(CartActivity.this, R.style.Theme_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(single ? R.string.delete_cart_entry_title : R.string.delete_cart_entries_title);
            builder.setMessage(single ? R.string.delete_cart_entry_message : R.string.delete_cart_entries_message);
            builder.setPositiveButton(R.string.yes, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeArticlesFromCart(entries);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    }

    /**
     * Its View parameter matches the signature of click handlers declared in layouts. The checkout
     * outcome returns through onActivityResult under REQUEST_SUBMIT_CART.
     */
    public void onCheckoutPressed(View v) {
        startActivityForResult(new Intent(CartActivity.this, CheckoutActivity.class), REQUEST_SUBMIT_CART);
    }

    private boolean wasCartUsageShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("cart.introduction.shown", false);
    }

    private void setCartUsageShown() {
        // Uses commit rather than apply, so the flag is written synchronously before the
        // introduction dialog opens.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("cart.introduction.shown", true).commit();
    }

    private void showCartUsage() {
        showSimpleInfoDialog(R.string.cart_info_title, R.string.cart_info_message);
    }

    /**
     * Details and annotate act only on the first checked entry. onPrepareActionMode shows them
     * only when exactly one entry is checked. Details are loaded only for entries with a parent.
     * Delete collects every checked entry into an array before the confirmation. That matters
     * because mode.finish below triggers onDestroyActionMode, which unchecks all entries while the
     * confirmation dialog is still open.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if(R.id.menu_show_details == item.getItemId()) {
            for(CartEntry ce : mCart.entries) {
                if(ce.isChecked()) {
                    if(ce.hasParent()) {
                        new CatalogLoader(this).loadCatalogEntryOfArticle(ce.getParentId(), ce);
                    }
                    break; // just the first one
                }
            }
        }
        else if(R.id.menu_annotate == item.getItemId()) {
            for(CartEntry ce : mCart.entries) {
                if(ce.isChecked()) {
                    onChangeMemoPressed(ce);
                    break; // just the first one
                }
            }
        }
        else if(R.id.menu_delete == item.getItemId()) {
            List<CartEntry> entries = new ArrayList<>();
            for(CartEntry ce : mCart.entries) {
                if(ce.isChecked()) {
                    entries.add(ce);
                }
            }
            askIfReallyWantToRemoveFromCart(entries.toArray(new CartEntry[0]));
        }
        mode.finish();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.actionmode_cart, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mMode = null;
        if(mCart != null) {
            mCart.uncheckAllCartEntries();
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if(mCart != null && menu.size() > 0) {
            int count = mCart.getCheckedCartEntryCount();
            boolean isSingle = count == 1;
            menu.findItem(R.id.menu_show_details).setVisible(isSingle);
            menu.findItem(R.id.menu_annotate).setVisible(isSingle);
            if(isSingle) {
                for(final CartEntry ce : mCart.entries) {
                    if(ce.isChecked()) {
                        if(!ce.hasParent()) {
                            menu.findItem(R.id.menu_show_details).setVisible(false);
                        }
                        break; // just the first one
                    }
                }
            }
            return true;
        }
        return false;
    }

}
