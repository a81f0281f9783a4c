/*
 * Plain category child carrying an icon reference, an id and an overlay text. It parcels these
 * three strings in a fixed order. The icon URL is resolved lazily and cached, and the cache is not
 * parcelled, so it is resolved again after unparcelling.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;

public class CategoryEntry implements Parcelable
{
	@SerializedName("icon")
	public String icon;
	
	@SerializedName("id")
	public String id;

	@SerializedName("overlayText")
	public String overlayText;

	private String _iconUrl;
	
	public CategoryEntry()
	{
		super();
	}
	
	/**
	 * Caches the first resolved URL, and later calls return it whatever size they pass.
	 */
	public String getIconURL(int width, int height)
	{
		if(_iconUrl == null)
		{
			_iconUrl = Settings.resolveURL(icon, width, height);
		}

		return _iconUrl;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		// The order icon, id, overlayText must match the reads in the Parcel constructor.
		out.writeString(icon);
		out.writeString(id);
		out.writeString(overlayText);
	}

	private CategoryEntry(Parcel in)
	{
		this.icon = in.readString();
		this.id = in.readString();
		this.overlayText = in.readString();
	}

	public static final Parcelable.Creator<CategoryEntry> CREATOR = new Parcelable.Creator<CategoryEntry>()
	{
		public CategoryEntry createFromParcel(Parcel in)
		{
			return new CategoryEntry(in);
		}

		public CategoryEntry[] newArray(int size)
		{
			return new CategoryEntry[size];
		}
	};
}
