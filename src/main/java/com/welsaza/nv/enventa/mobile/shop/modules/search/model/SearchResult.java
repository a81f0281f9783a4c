/*
 * Top-level search response parsed by Gson, holding results, sorting options, breadcrumbs, paging
 * and filters, with helpers that build a breadcrumb label and the next page's query.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import com.google.gson.annotations.SerializedName;

public class SearchResult {
	
	@SerializedName("sorting") 			public SortingItem[] sorting;
	@SerializedName("breadCrumbTrail") 	public BreadCrumbTrailItem[] breadCrumbTrail;
	@SerializedName("paging") 			public Paging paging;
	@SerializedName("count") 			public int count;
	@SerializedName("results") 			public SearchResultEntry[] results;
	@SerializedName("filter") 			public Filter filter;

	
	public String getBreadCrumbLabel() {
		if (breadCrumbTrail == null) return null;
		if (breadCrumbTrail.length == 0) return null;
		
		StringBuilder sb = new StringBuilder();
		for (BreadCrumbTrailItem breadCrumbTrailItem : breadCrumbTrail) {
			sb.append(breadCrumbTrailItem);
			sb.append(" > ");
		}
		// Cuts the last two characters of the final " > " separator.
		sb.setLength(Math.max(0, sb.length() - 2));
		return sb.toString();
	}
	
	
	public boolean hasNextPage() {
		if (paging == null) return false;
		// Example: page 2 of 3 has a next page, page 3 of 3 does not; missing paging counts as no
		// next page.
		return paging.currentPage < paging.pageCount;
	}
	
	
	public String getNextPageQuery() {
		// Callers check hasNextPage first; otherwise this throws.
		if (!hasNextPage()) throw new IllegalArgumentException("searchResult hasn't got a next page!");
		// Example: searchParams "P" with currentPage 2 gives "P3".
		return this.paging.searchParams + (this.paging.currentPage + 1);
	}

}
