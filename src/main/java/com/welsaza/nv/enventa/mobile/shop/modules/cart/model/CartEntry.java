/*
 * A cart line that extends the catalog accessory with its cart position, ordered amount and line
 * memo. It also carries a local checked flag that Cart uses for bulk selection. Parcel
 * unmarshalling reads a JSON string and parses it with the app's shared Gson instance.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Accessories;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;

/**
 * Entity representing a single CartEntry of Cart.
 */
public final class CartEntry extends Accessories {

    @SerializedName("cart_pos")
    public String cartPos;

    @SerializedName("cart_count")
    public Float cartCount;
    
    @SerializedName("cart_memo")
    public String cartMemo;
    
    /**
     * Selection state for the cart screen. Cart counts and clears this flag.
     */
    private boolean _isChecked;

    @Override
    public String getPrice() {
        // Formats this line's price with the euro symbol through the inherited helper.
        return _getPrice("€", false, false, price);
    }

    public boolean isChecked() {
        return _isChecked;
    }

    public void setChecked(final boolean pChecked) {
        _isChecked = pChecked;
    }

    @Override
    public int getQuantity() {
    	
        // The amount is rounded up from .6 onward and never goes below 1. For example, 2.6 becomes
        // 3, 2.5 becomes 2, and both null and 0.5 become 1.
        return Math.max(1, cartCount == null ? 0 : (int)(cartCount + 0.4f));
    }
    
    public static final Parcelable.Creator<CartEntry> CREATOR = new Parcelable.Creator<CartEntry>() {
        
        @Override
        public CartEntry[] newArray(int size) {
            return new CartEntry[size];
        }
        
        @Override
        public CartEntry createFromParcel(Parcel source) {
            final String json = source.readString();
            return DataLoader.GSON.fromJson(json, CartEntry.class);
        }
    };
}
