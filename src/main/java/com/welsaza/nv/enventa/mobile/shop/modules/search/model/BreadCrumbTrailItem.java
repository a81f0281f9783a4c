/*
 * One breadcrumb step from JSON; SearchResult joins the values into a label.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import com.google.gson.annotations.SerializedName;

public class BreadCrumbTrailItem {
	
	@SerializedName("searchParams") public String searchParams;
	@SerializedName("value") public String value;
	
	@Override
	public String toString() {
		return value;
	}
}
