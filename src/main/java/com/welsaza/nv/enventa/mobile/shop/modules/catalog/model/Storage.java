package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import com.google.gson.annotations.SerializedName;

/**
 * The stock of an article in one warehouse.
 */
public class Storage
{
	@SerializedName("name")
	public String name;

	@SerializedName("stock")
	public int stock;
}
