/*
 * Gson-mapped account data from the server: user, customer number, addresses, shipping types, and
 * a numeric private-customer flag read as a boolean.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.login.model;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Address;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Condition;

public class User {

	@SerializedName("benutzer")
	public String user;
	
	@SerializedName("kundennr")
	public String customerNr;
	
	@SerializedName("private_customer")
	private int privateCustomer;
	
	@SerializedName("addresses")
	public Address[] addresses;
	
	@SerializedName("shipping_types")
	public Condition[] shippingTypes;
	
	
	/**
	 * True only when the server sent exactly 1; any other number, or a missing field left at 0,
	 * gives false.
	 */
	public boolean isPrivateCustomer() {
		return privateCustomer == 1;
	}
}
