/*
 * One live-search suggestion from JSON, shown as the query with its hit count.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import com.google.gson.annotations.SerializedName;

public class LiveSearchEntry {
	
	@SerializedName("query") 	public String query;
	@SerializedName("hitcount") public String hitcount;
	
	@Override
	public String toString() {
		return query + " (" + hitcount + ")";
	}
}
