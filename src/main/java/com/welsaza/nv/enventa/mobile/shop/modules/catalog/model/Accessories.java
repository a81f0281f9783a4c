/*
 * Extends the article model with an icon reference. Parcels itself as one JSON string through the
 * shared Gson instance. The creator reads that string back as an Accessories, so the icon field
 * survives the round trip along with the inherited article fields.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;

public class Accessories extends Article implements Parcelable
{
	@SerializedName("icon")
	public String icon;

	private String _iconUrl;

	/**
	 * Resolves the icon URL once and caches it, so every later call returns the first result
	 * whatever width and height it passes.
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
	public void writeToParcel(Parcel out, int flags)
	{
		// Writes the whole object as a single JSON string, which createFromParcel below must read
		// back with one readString.
		out.writeString(DataLoader.GSON.toJson(this));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<Accessories> CREATOR = new Parcelable.Creator<Accessories>()
	{
		@Override
		public Accessories createFromParcel(Parcel in)
		{
			String json = in.readString();
			// Deserialising to Accessories.class rather than Article.class keeps the icon field.
			return DataLoader.GSON.fromJson(json, Accessories.class);
		}

		@Override
		public Accessories[] newArray(int size)
		{
			return new Accessories[size];
		}
	};
}
