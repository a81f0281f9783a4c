/*
 * One selectable option of a search filter, filled by Gson from JSON and passed between components
 * as a Parcelable. Fields are written and read in the same order, name, count, selected as 0 or 1,
 * then searchParams, so a change on one side needs the same change on the other.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FilterItem implements Parcelable {

	@SerializedName("name") public String name;
	@SerializedName("count") public int count;
	@SerializedName("selected") public boolean selected;
	@SerializedName("searchParams") public String searchParams;

	
	public static final Parcelable.Creator<FilterItem> CREATOR = new Parcelable.Creator<FilterItem>() {
        @Override
        public FilterItem createFromParcel(Parcel in) {
            return new FilterItem(in);
        }

        @Override
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeInt(this.count);
		dest.writeInt(this.selected ? 1 : 0);
		dest.writeString(this.searchParams);
	}

	
	/**
	 * Only CREATOR calls this constructor.
	 */
	private FilterItem(Parcel in) {
		this.name = in.readString();
		this.count = in.readInt();
		this.selected = in.readInt() == 1;
		this.searchParams = in.readString();
	}
	
	
	@Override
	public String toString() {
		// Label for the filter dialog: a fixed prefix when selected, then the name, then the count
		// in brackets when above zero; name "Red" with count 4 gives "Red (4)".
		String countStr = "";
		if (count > 0) {
			countStr = " (" + String.valueOf(count) + ")";
		}
		String selectedStr = "";
		if (selected) {
			selectedStr = "Auswahl aufheben: ";
		}
		return selectedStr + name + countStr;
	}
}
