/*
 * Gson model of one bookmark: a title and its article entries. toString returns the title, so
 * ArrayAdapter rows display it.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.bookmarks;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Accessories;

public class Bookmark {
	@SerializedName("title")
	private String title;

	@SerializedName("articles")
	Accessories[] articles;

	@Override
	public String toString() {
		return getTitle();
	}

	public String getTitle() {
		return title;
	}
}
