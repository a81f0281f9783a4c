/*
 * One JSON envelope that Gson fills for every service reply; each endpoint sets only the fields it
 * returns, and the rest stay null. An error reply is recognised by the error field alone, which
 * load turns into ServerErrorResponse before it reads any other field.
 */
package com.welsaza.nv.enventa.mobile.shop.net;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.bookmarks.Bookmark;
import com.welsaza.nv.enventa.mobile.shop.modules.branches.Branch;
import com.welsaza.nv.enventa.mobile.shop.modules.cart.model.Cart;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Category;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Product;
import com.welsaza.nv.enventa.mobile.shop.modules.home.model.Salesperson;
import com.welsaza.nv.enventa.mobile.shop.modules.login.model.User;
import com.welsaza.nv.enventa.mobile.shop.modules.multimedia.model.MultimediaItem;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Order;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Shipment;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.LiveSearchEntry;
import com.welsaza.nv.enventa.mobile.shop.modules.search.model.SearchResult;

import java.util.HashMap;

@SuppressWarnings("unused")
public class Response {
	
	@SerializedName("error")
	public final ServerError error = null;
	
	@SerializedName("message_res_id")
	public final String messageResId = null;
	
	@SerializedName("branches")
	public final Branch[] branches = null;
	

	@SerializedName("salespersons")
	public Salesperson[] salespersons;
	
	/**
	 * True for any reply that carries an error object, even an empty one such as {"error":{}},
	 * whatever the other fields hold.
	 */
	public boolean isError() { return null != error; }
	
	@SerializedName("category")
	public Category category = null;

	@SerializedName("settings")
	public final Settings settings = null;
	
	@SerializedName("product")
	public Product product = null;
	
	@SerializedName("article")
	public final Article article = null;
	
	@SerializedName("bookmarks")
	public final Bookmark[] bookmarks = null;
	
	@SerializedName("bookmark")
	public final Bookmark bookmark = null;
	
	@SerializedName("liveSearch")
	public final LiveSearchEntry[] liveSearch = null;
	
	@SerializedName("searchResult")
	public final SearchResult searchResult = null;
	
	@SerializedName("cart")
	public final Cart cart = null;
	
	@SerializedName("user")
	public final User user = null;
	
	/**
	 * Integer rather than int, so a missing key stays null instead of reading as 0.
	 */
	@SerializedName("points")
	public final Integer points = null;
	
	@SerializedName("consignment_storage_id")
	public final Integer consignmentStorageId = null;
	
	@SerializedName("resources")
	public final MultimediaItem[] multimediaItems = null;
	
	@SerializedName("orders")
	public final Order[] orders = null;
	/**
	 * The JSON key is singular but holds an array, and shipment_count is declared as a String, not
	 * a number.
	 */
	@SerializedName("shipment")
	public final Shipment[] shipments = null;
	@SerializedName("shipment_count")
	public final String shipmentsCount = null;

	/**
	 * Error replies print the error object; other replies fall back to Object's class-and-hash
	 * form.
	 */
	@Override
	public String toString() {
		if (error != null) {
			return error.toString();
		}

		return super.toString();
	}

	/** 
	 * Server error representation
	 */
	public static final class ServerError {
		
		/**
		 * Raw HashMap: for untyped JSON, Gson fills it with its default types, such as strings,
		 * doubles, lists and maps.
		 */
		@SerializedName("custom_data")
		HashMap customData;
		
		@SerializedName("id")
		int id;
		
		@SerializedName("message")
		String message;
		
		@SerializedName("dbg_msg")
		String debugMessage;

	}

}
