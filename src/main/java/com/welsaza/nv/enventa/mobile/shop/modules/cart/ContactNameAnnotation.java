/*
 * Contact-name memo annotation that applies to any loaded cart, with its own row label and
 * missing-value error.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;

class ContactNameAnnotation extends MemoAnnotation {

    final CheckoutActivity checkoutActivity;

    ContactNameAnnotation(final CheckoutActivity checkoutActivity, String prefix) {
        super(prefix);
        this.checkoutActivity = checkoutActivity;
    }

    @Override
    public int getAnnotationMissingErrorResId() {
        return R.string.error_cart_contact_missing;
    }

    @Override
    public int getLabel() {
        return R.string.cart_contact_name;
    }

    /**
     * Null before the cart loads, so it is never active then.
     */
    @Override
    public boolean shouldApplyOn(Cart cart) {
        return (cart != null);
    }
}
