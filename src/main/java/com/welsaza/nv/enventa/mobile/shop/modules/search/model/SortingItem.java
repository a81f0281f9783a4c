/*
 * One sort option from JSON: its label, the parameters that apply it, and whether it is active.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import com.google.gson.annotations.SerializedName;

public class SortingItem {
	
	@SerializedName("description") public String description;
	@SerializedName("searchParams") public String searchParams;
	@SerializedName("selected") public boolean selected;
	
}
