package com.welsaza.nv.enventa.mobile.shop.modules.multimedia.model;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of the media library: a file and its preview image, both absolute URLs.
 */
public class MultimediaItem {

	@SerializedName("url")
	public String url;

	@SerializedName("preview_image")
	public String preview_image;
}
