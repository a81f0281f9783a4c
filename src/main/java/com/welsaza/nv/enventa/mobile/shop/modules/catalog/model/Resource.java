package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;

/**
 * A media or document entry of an article or product. The type code tells what it is, for
 * example "1", "2" and "4" for images and "12" and "18" for documents.
 */
public class Resource
{
	@SerializedName("type")
	public String type;

	@SerializedName("label")
	public String label;

	/**
	 * An image reference, resolved with Settings.resolveURL.
	 */
	@SerializedName("icon")
	public String icon;

	/**
	 * The document or link behind the entry, also resolved with Settings.resolveURL.
	 */
	@SerializedName("url")
	private String url;

	/**
	 * Resolved on every call and not cached, because the gallery asks for one image in two sizes.
	 */
	public String getIconUrl(int width, int height)
	{
		return Settings.resolveURL(icon, width, height);
	}

	public String getResourceUrl()
	{
		return Settings.resolveURL(url, 0, 0);
	}
}
