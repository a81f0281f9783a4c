/*
 * Gson model of one salesperson contact; each field maps to the JSON key of the same name and
 * stays null when that key is absent.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.home.model;

import com.google.gson.annotations.SerializedName;

public class Salesperson {
    @SerializedName("company1") public String company1;
    @SerializedName("company2") public String company2;
    @SerializedName("phone") public String phone;
    @SerializedName("ext") public String ext;  
    @SerializedName("fax") public String fax;
    @SerializedName("email") public String email;
}
