/*
 * One tier of a price scale: quantity, price and discount, parcelled as three floats in that
 * order. Article.setExtras may rewrite price in place when applying an online discount.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PriceScale implements Parcelable
{
	@SerializedName("quantity")
	public float quantity;

	@SerializedName("price")
	public float price;

	@SerializedName("discount")
	public float discount;

	public PriceScale()
	{
		super();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The read order in the Parcel constructor must stay quantity, price, discount.
		out.writeFloat(quantity);
		out.writeFloat(price);
		out.writeFloat(discount);
	}

	private PriceScale(Parcel in)
	{
		this.quantity = in.readFloat();
		this.price = in.readFloat();
		this.discount = in.readFloat();
	}

	public static final Parcelable.Creator<PriceScale> CREATOR = new Parcelable.Creator<PriceScale>()
	{
		public PriceScale createFromParcel(Parcel in)
		{
			return new PriceScale(in);
		}

		public PriceScale[] newArray(int size)
		{
			return new PriceScale[size];
		}
	};
}
