/*
 * A Gson-mapped cart address whose toString builds a multi-line postal block and skips every empty
 * field.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.cart.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Entity representing a single address object of Cart.
 */
public final class Address {

    @SerializedName("company1")
    public String company1;

    @SerializedName("company2")
    public String company2;

    @SerializedName("street")
    public String street;

    @SerializedName("zip_code")
    public String zip_code;

    @SerializedName("city")
    public String city;

    @SerializedName("country")
    public String country;
    
    @SerializedName("country_code")
    public String country_code;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        if (!TextUtils.isEmpty(company1)) {
            sb.append(company1).append('\n');
        }
        
        if (!TextUtils.isEmpty(company2)) {
            sb.append(company2).append('\n');
        }
        // This separator is always written. The final trim removes it when no company line
        // precedes it, so only the address fields remain.
        sb.append('\n');
        
        if (!TextUtils.isEmpty(street)) {
            sb.append(street).append('\n');
        }
        
        if (!TextUtils.isEmpty(zip_code)) {
            // The zip code and city share one line, for example "12345 Town". A lone zip code
            // leaves a trailing space, which trim removes only at the very end.
            sb.append(zip_code).append(' ');
        }
        
        if (!TextUtils.isEmpty(city)) {
            sb.append(city).append('\n');
        }
        
        if (!TextUtils.isEmpty(country)) {
            sb.append(country);
        }
        
        return sb.toString().trim();
    }
    
    public String getCountryCode(){
    	return country_code;
    }
}
