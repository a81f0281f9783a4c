/*
 * Paging state of a search result from JSON; SearchResult appends the next page number to
 * searchParams.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import com.google.gson.annotations.SerializedName;

public class Paging {
	
	@SerializedName("productsPerPage") public int productsPerPage;
	@SerializedName("currentPage") public int currentPage;
	@SerializedName("pageCount") public int pageCount;
	@SerializedName("searchParams") public String searchParams;

}
