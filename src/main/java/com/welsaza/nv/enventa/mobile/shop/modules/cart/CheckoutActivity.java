/*
 * Shows the current user's cart as an editable checkout list and submits it. onCreate builds the
 * list and then loads the cart. Each edit sends a partial Cart through putCartDetails, and the
 * server's reply replaces mCartDetails and refreshes the footer and adapter. Annotations are extra
 * fields stored inside the cart memo. The adapter decides which annotations are active for the
 * loaded cart, and doRecreateCartMemoWithMemo rebuilds the memo from the free text plus the
 * annotations that apply before each update. Checkout is blocked while a mandatory active
 * annotation is empty.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.nv.enventa.mobile.shop.AbstractNavigationActivity;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Address;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Condition;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.BasicErrorHandler;
import com.welsaza.nv.enventa.mobile.shop.modules.generic.WebLoader;
import com.welsaza.nv.enventa.mobile.shop.net.RemoteDataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Response;
import com.welsaza.nv.enventa.mobile.shop.net.ServerErrorResponse;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetCartDetailsRequest;
import com.welsaza.nv.enventa.mobile.shop.net.requests.GetUserRequest;
import com.welsaza.nv.enventa.mobile.shop.net.requests.PutCartDetailsRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays details about the selected cart and allows the user to edit or submit it.
 */
public class CheckoutActivity extends AbstractNavigationActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "CheckoutActivity";

    /**
     * Footer holding the buy button; CartActivity.updateFooterView fills it from the cart each
     * time a cart arrives from the server.
     */
    private View mFooterView;
    private ListView mListView;
    private CheckoutListAdapter mListAdapter;

    /**
     * Last cart returned by the server. It is null until the first load succeeds, which is why
     * several edit handlers and doRecreateCartMemoWithMemo check it before doing anything.
     */
    private Cart mCartDetails;

    @Override
    protected void onCurrentTaskCanceled() {
        // Without a loaded cart there is nothing to show, so a cancelled task closes the screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationItemId(R.id.nav_item_cart);

        // The list and adapter must exist before the load starts, because the load's result fills
        // the adapter and reveals the list.
        initUI();
        loadCartDetailsFromServer();
    }

    private void initUI() {
        setContentView(R.layout.list_inverse);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        initFooterView();

        mListAdapter = new CheckoutListAdapter(this);

        // Both annotations below apply only when the cart has the shipping condition with this id,
        // so changing it moves both together.
        final Integer SHIPPING_CONDITION_NIGHT_EXPRESS = 11;

        // Each annotation is an anonymous subclass that supplies three things: when it applies to
        // a cart, the label of its row, and the error shown at checkout when it is mandatory but
        // empty.
        MemoAnnotation unloadPlaceAnnotation = new MemoAnnotation("Abladeort") {
            @Override
            public boolean shouldApplyOn(Cart cart) {
                return (cart != null && cart.hasShippingCondition(SHIPPING_CONDITION_NIGHT_EXPRESS));
            }

            @Override
            public int getAnnotationMissingErrorResId() {
                return R.string.error_cart_unload_place_missing;
            }

            @Override
            public int getLabel() {
                return R.string.cart_unload_place;
            }
        };

        MemoAnnotation phoneAnnotation = new MemoAnnotation("Tel") {
            @Override
            public boolean shouldApplyOn(Cart cart) {
                return (cart != null && cart.hasShippingCondition(SHIPPING_CONDITION_NIGHT_EXPRESS));
            }

            @Override
            public int getAnnotationMissingErrorResId() {
                return R.string.error_cart_phone_contact_missing;
            }

            @Override
            public int getLabel() {
                return R.string.cart_phone_contact;
            }
        };

        // Order of addition is the order of the annotation rows after the six fixed rows. Adding
        // them also recomputes the active set, which stays empty until a cart is set.
        mListAdapter.addAnnotations(unloadPlaceAnnotation, phoneAnnotation);
        mListView.setAdapter(mListAdapter);
        // Hidden until handleOnCartDetailsLoaded makes it visible, so no half-filled list shows
        // while loading.
        mListView.setVisibility(View.INVISIBLE);
    }

    private void initFooterView() {
        View footerViewLayout = LayoutInflater.from(this).inflate(R.layout.cart_footer, null);
        Button buyNowBtn = (Button) footerViewLayout.findViewById(R.id.btn_checkout);
        buyNowBtn.setEnabled(true);
        buyNowBtn.setText(R.string.buy);
        // Added as non-selectable, so tapping the footer does not reach onItemClick; it stays
        // below every row, annotation rows included.
        mListView.addFooterView(footerViewLayout, null, false);
        mFooterView = footerViewLayout;
    }

    private void updateFooterView() {
        // Delegates to CartActivity so this footer is filled the same way as on the cart screen.
        CartActivity.updateFooterView(mCartDetails, (ViewGroup) mFooterView);
    }

    /**
     * Buy button handler. Only active annotations are checked, and the first mandatory one with an
     * empty value shows its own error and stops the submission. For example, with both
     * shipping-condition annotations active and one of them mandatory and empty, the dialog
     * appears and submitCart is never called.
     */
    public void onCheckoutPressed(View view) {
        for(MemoAnnotation annotation : mListAdapter.getActiveAnnotations()) {
            if (annotation.isMandatory() && TextUtils.isEmpty(annotation.getValue())) {
                int errorResId = annotation.getAnnotationMissingErrorResId();
                showSimpleInfoDialog(R.string.general_error_title, errorResId);
                return;
            }
        }

        // The cart manager performs the submission. The loader's callbacks decide whether this
        // screen closes with a result, shows an error, or shows the done dialog.
        getCartManager().submitCart(this, new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onError(Throwable error, RemoteDataLoader.Request... requests) {
                // Only the server's own errors carry a code; any other failure (network, HTTP)
                // goes to the error dialog below.
                ServerErrorResponse errorResponse = error instanceof ServerErrorResponse ? (ServerErrorResponse) error : null;
                // Error code 100 is handed back to the caller as RESULT_SUBMIT_FAILED with the
                // server's custom data and message, and this screen closes.
                if (errorResponse != null && errorResponse.getErrorCode() == 100) {
                    Intent intent = new Intent();
                    intent.putExtra("CUSTOM_DATA", errorResponse.getCustomData());
                    intent.putExtra("ERROR_MESSAGE", errorResponse.getErrorMessage());
                    setResult(CartActivity.RESULT_SUBMIT_FAILED, intent);
                    finish();
                } else {
                    // Any other failure shows the plain error dialog, not the retry variant used
                    // by the edit requests, and the screen stays open.
                    BasicErrorHandler errorHandler = new BasicErrorHandler(CheckoutActivity.this);
                    errorHandler.setCause(error);
                    errorHandler.setRequests(requests);
                    errorHandler.prepareDialog().show();
                }
            }

            @Override
            public void onResult(Response response) {
                // The dialog cannot be cancelled, so the user leaves only through OK, which
                // navigates to the home item.
                ContextThemeWrapper ctw = new ContextThemeWrapper(CheckoutActivity.this, R.style.Theme_Dialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                builder.setTitle(R.string.checkout_done_title);
                builder.setMessage(R.string.checkout_done_message);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNavigationItemSelected(R.id.nav_item_home);
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 5 are the adapter's fixed rows, and any higher position is an annotation
        // row. For example, position 6 is the first active annotation and is fetched through
        // getItem.
        switch (position) {
            case CheckoutListAdapter.POS_INVOICE_ADDRESS:
                onChangeInvoiceAddressPressed();
                break;
            case CheckoutListAdapter.POS_SHIPPING_ADDRESS:
                onChangeShippingAddressPressed();
                break;
            case CheckoutListAdapter.POS_SHIPPING_CONDITIONS:
                onChangeShippingConditionsPressed();
                break;
            case CheckoutListAdapter.POS_PAYMENT_CONDITIONS:
                onChangePaymentConditionsPressed();
                break;
            case CheckoutListAdapter.POS_ORDER_NUMBER:
                onChangeOrderNumberPressed();
                break;
            case CheckoutListAdapter.POS_ADDITIONAL_MESSAGES:
                onChangeAdditionalMessagePressed();
                break;
            default:
                onMemoAnnotationPressed((MemoAnnotation)mListAdapter.getItem(position));
                break;
        }
    }

    private void onChangeInvoiceAddressPressed() {
        // changing the invoice address is not supported
    }

    /**
     * Offers the user's stored addresses as shipping choices; a response lacking the user or the
     * addresses does nothing. Errors show a dialog that can retry this same loader and request.
     */
    private void onChangeShippingAddressPressed() {
        GetUserRequest request = new GetUserRequest();
        execute(new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response response) {
                if (response == null || response.user == null || response.user.addresses == null) {
                    return;
                }
                Address[] shippingAddresses = response.user.addresses;
                doSelectShippingAddress(shippingAddresses);
            }

            @Override
            public void onError(Throwable error, RemoteDataLoader.Request... requests) {
                BasicErrorHandler errorHandler = new BasicErrorHandler(CheckoutActivity.this);
                errorHandler.setCause(error);
                errorHandler.setRequests(requests);
                errorHandler.prepareDialogAndRetry(this, CheckoutActivity.this).show();
            }
        }, request);
    }

    /**
     * Single-choice dialog over the given conditions, with each row showing the Condition's
     * toString through ArrayAdapter. Choosing one dismisses the dialog and applies it.
     */
    private void doSelectShippingConditions(final Condition[] shippingConditions) {
        if (shippingConditions == null) {
            return;
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(CheckoutActivity.this, R.style.Theme_Dialog);
        final ArrayAdapter<Condition> adapter = new ArrayAdapter<Condition>(ctw, R.layout.simple_list_item_1, shippingConditions);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(R.string.shipping_condition);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Condition condition = adapter.getItem(which);
                doApplyShippingCondition(condition);
            }
        });
        builder.show();
    }

    /**
     * Sends a cart holding only the new condition and requests a cart-manager refresh after
     * success. Because shippingCondition is set, putCartDetails checks the annotations against
     * this partial cart, so annotations that depend on the condition are added to or dropped from
     * the memo according to the new choice.
     */
    private void doApplyShippingCondition(Condition condition) {
        if (condition == null) {
            return;
        }
        Cart cart = new Cart();
        cart.shippingCondition = condition;
        putCartDetails(cart, true);
    }

    /**
     * Same dialog pattern as doSelectShippingConditions, listing each Address through its
     * toString.
     */
    private void doSelectShippingAddress(final Address[] shippingAddresses) {
        if (shippingAddresses == null) {
            return;
        }
        ContextThemeWrapper ctw = new ContextThemeWrapper(CheckoutActivity.this, R.style.Theme_Dialog);
        final ArrayAdapter<Address> adapter = new ArrayAdapter<Address>(ctw, R.layout.simple_list_item_1, shippingAddresses);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(R.string.shipping_address);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Address address = adapter.getItem(which);
                doApplyShippingAddress(address);
            }
        });
        builder.show();
    }

    /**
     * Unlike a condition change, no cart-manager refresh is requested, and the memo is rebuilt
     * against the loaded cart.
     */
    private void doApplyShippingAddress(Address address) {
        if (address == null) {
            return;
        }
        Cart cart = new Cart();
        cart.deliveryAddress = address;
        putCartDetails(cart);
    }

    /**
     * Uses the shipping types already on the loaded cart when present, and fetches the user's
     * shipping types from the server only when the cart has none.
     */
    private void onChangeShippingConditionsPressed() {
        if (mCartDetails.shippingTypes != null) {
            doSelectShippingConditions(mCartDetails.shippingTypes);
            return;
        }
        GetUserRequest request = new GetUserRequest();
        execute(new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response response) {
                if (response == null || response.user == null || response.user.shippingTypes == null) {
                    return;
                }
                Condition[] shippingConditions = response.user.shippingTypes;
                doSelectShippingConditions(shippingConditions);
            }

            @Override
            public void onError(Throwable error, RemoteDataLoader.Request... requests) {
                BasicErrorHandler errorHandler = new BasicErrorHandler(CheckoutActivity.this);
                errorHandler.setCause(error);
                errorHandler.setRequests(requests);
                errorHandler.prepareDialogAndRetry(this, CheckoutActivity.this).show();
            }
        }, request);
    }

    private void onChangePaymentConditionsPressed() {
        // changing the payment condition is not supported
    }

    private void onChangeOrderNumberPressed() {
        if (mCartDetails == null) {
            return;
        }
        // A one-element array lets the OK listener, which is built before the dialog, read the
        // EditText that onShowInputDialog returns afterwards. The listener only runs on a click,
        // by which time the slot is filled.
        final EditText[] inputField = new EditText[1];
        DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newValue = inputField[0].getText().toString();
                // Only the order number is set; putCartDetails adds the rebuilt memo before
                // sending.
                Cart cart = new Cart();
                cart.customOrderNumber = newValue;
                putCartDetails(cart);
            }
        };
        inputField[0] = onShowInputDialog(R.string.order_and_commission_number, mCartDetails.customOrderNumber, onOKListener);
    }

    /**
     * Opens the input dialog titled with the annotation's label and prefilled with its current
     * value.
     */
    private void onMemoAnnotationPressed(final MemoAnnotation annotation) {
        if (mCartDetails == null) {
            return;
        }

        final EditText[] inputField = new EditText[1];
        DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newValue = inputField[0].getText().toString();
                if (!annotation.isValidValue(newValue)) {
                    // invalid input is ignored
                    return;
                }
                // The value is stored on the annotation object the adapter also holds. The cart
                // sent carries no field of its own: putCartDetails fills its memo from the loaded
                // memo and the annotations that apply to the loaded cart, including the one just
                // changed.
                annotation.setValue(newValue);
                Cart cart = new Cart();
                putCartDetails(cart);
            }
        };
        inputField[0] = onShowInputDialog(annotation.getLabel(), annotation.getValue(), onOKListener);
    }

    private void onChangeAdditionalMessagePressed() {
        if (mCartDetails == null) {
            return;
        }
        final EditText[] inputField = new EditText[1];
        DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newValue = inputField[0].getText().toString();
                Cart cart = new Cart();
                // Annotations that apply to the loaded cart are appended again to the edited free
                // text, so editing the message never loses them.
                cart.memo = doRecreateCartMemoWithMemo(newValue, mCartDetails);
                putCartDetails(cart);
            }
        };
        // The dialog shows only the free text with the annotations stripped, so the user cannot
        // alter annotation values from this row.
        inputField[0] = onShowInputDialog(R.string.additional_messages, MemoAnnotation.clearAllAnnotations(mCartDetails.memo), onOKListener);
    }

    /**
     * Builds and shows a text input dialog and returns its EditText so the caller's OK listener
     * can read it. Cancel only closes the dialog.
     */
    private EditText onShowInputDialog(int titleResourceId, String defaultValue, final DialogInterface.OnClickListener onOKListener) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_Dialog);
        View view = LayoutInflater.from(ctw).inflate(R.layout.dialog_edit_text, null);
        final EditText inputField = (EditText) view.findViewById(R.id.input);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setText(defaultValue);
        // Selecting the whole default text lets typing replace it. For "A-12" the selection is 0
        // to 4; a null default gives an empty field and a selection of 0 to 0.
        int len = (defaultValue == null) ? 0 : defaultValue.length();
        inputField.setSelection(0, len);
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(titleResourceId);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, onOKListener);
        final AlertDialog dialog = builder.create();
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard acts like OK: it dismisses the dialog and calls
                // the same listener, passing 0 as the button argument.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    dialog.dismiss();
                    onOKListener.onClick(dialog, 0);
                    return true;
                }
                return false;
            }
        });
        // Keeps the soft keyboard open as the dialog appears, so typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        return inputField;
    }

    /**
     * Loads the current user's cart by id. A reply without a cart or a cancelled load closes the
     * screen, and an error shows a dialog offering retry or finish.
     */
    private void loadCartDetailsFromServer() {
        String cartId = getCartManager().getCartInfo().getCartIdOfCurrentUser();
        GetCartDetailsRequest request = new GetCartDetailsRequest(cartId);
        execute(new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response response) {
                if (response == null || response.cart == null) {
                    finish();
                    return;
                }
                handleOnCartDetailsLoaded(response.cart);
            }

            @Override
            protected void onCancelled(Response result) {
                finish();
            }

            @Override
            public void onError(Throwable error, RemoteDataLoader.Request... requests) {
                handleOnError(this, error, requests);
            }
        }, request);
    }

    /**
     * The cart is stored first because the footer update and the adapter read it. setCartDetails
     * also recomputes the active annotations and restores their values from this cart.
     */
    private void handleOnCartDetailsLoaded(Cart cart) {
        mCartDetails = cart;
        updateFooterView();
        mListAdapter.setCartDetails(cart);
        mListView.setVisibility(View.VISIBLE);
    }

    private void handleOnError(WebLoader webLoader, Throwable error, RemoteDataLoader.Request... requests) {
        BasicErrorHandler errorHandler = new BasicErrorHandler(CheckoutActivity.this);
        errorHandler.setCause(error);
        errorHandler.setRequests(requests);
        errorHandler.prepareDialogAndRetryAndFinish(webLoader, CheckoutActivity.this).show();
    }

    /**
     * Sends the change without refreshing the cart manager afterwards.
     */
    private void putCartDetails(Cart cart) {
        putCartDetails(cart, false);
    }

    private void putCartDetails(Cart cart, boolean refreshCartOnSuccess) {

        if (cart != null && cart.memo == null) {
            // the cart should always contain a valid memo, even if its relationship with the annotations didn't change;
            // a new shipping condition decides which annotations apply
            cart.memo = doRecreateCartMemoWithMemo(mCartDetails.memo, cart.shippingCondition != null ? cart : mCartDetails);
        }

        // The partial cart is sent for the current user's cart id; the server's reply becomes the
        // new mCartDetails.
        String cartId = getCartManager().getCartInfo().getCartIdOfCurrentUser();
        PutCartDetailsRequest request = new PutCartDetailsRequest(cartId);
        request.setCartDetails(cart);
        execute(new WebLoader(getRemoteDataLoader()) {
            @Override
            public void onResult(Response response) {
                // A reply without a cart leaves the screen unchanged.
                if (response != null) {
                    if (response.cart != null) {
                        handleOnCartDetailsLoaded(response.cart);
                        if (refreshCartOnSuccess) {
                            // refresh cart after having handled details loaded
                            getCartManager().invalidate(mCartDetails);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error, RemoteDataLoader.Request... requests) {
                BasicErrorHandler errorHandler = new BasicErrorHandler(CheckoutActivity.this);
                errorHandler.setCause(error);
                errorHandler.setRequests(requests);
                // Errors offer retry of the same request but keep the screen open, unlike the
                // initial load.
                errorHandler.prepareDialogAndRetry(this, CheckoutActivity.this).show();
            }
        }, request);
    }

    /**
     * Builds a memo from the free text plus every annotation that applies to the given cart, in
     * the order they were added. Returns null before the cart loads.
     */
    private String doRecreateCartMemoWithMemo(String memo, Cart cart) {
        if (mCartDetails == null) {
            return null;
        }
        // Old annotations are stripped first so that rebuilding never writes them twice.
        memo = MemoAnnotation.clearAllAnnotations(memo);
        // Copied so that the removals below leave the adapter's list intact.
        List<MemoAnnotation> annotationsToSet = new ArrayList<MemoAnnotation>(mListAdapter.getAllAnnotations());
        // Walks backwards so that removing index i does not shift entries still to be checked. For
        // example, with two annotations where only the first applies, i=1 is removed and i=0 is
        // kept.
        for (int i = annotationsToSet.size() - 1; i >= 0; --i) {
            if (!annotationsToSet.get(i).shouldApplyOn(cart)) {
                annotationsToSet.remove(i);
            }
        }
        memo = MemoAnnotation.addAllAnnotations(memo, annotationsToSet);
        return memo;
    }

}
