/*
 * A shipping or payment condition as delivered by the server, identified by a numeric id with a
 * display text.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart.model;

import com.google.gson.annotations.SerializedName;

/**
 * Entity representing a Shipping or Payment Condition. 
 */
public final class Condition {
    @SerializedName("condition_id")
    public final Integer id = null;

    @SerializedName("condition_text")
    public final String text = null;
    
    @Override
    public String toString() {
        // Returns null when the server sent no text.
        return text;
    }
    
    public Integer getId(){
    	return id;
    }
}
