/*
 * Catalog category holding an ordered list of child entries, with their labels kept in the
 * inherited labels map. Parcelling writes path, labels and entries in that order, and the private
 * constructor must read them back in the same order. The add and remove methods keep entries and
 * labels in step. The copy method duplicates the list and map, but the entry objects are shared.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class Category extends CatalogEntry implements Parcelable
{
	@SerializedName("entries")
	public ArrayList<CategoryEntry> entries;
	
	/**
	 * Class constructor
	 */
	public Category()
	{
		super();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(path);
		out.writeMap(labels);
		// The order of these writes must match the reads in the Parcel constructor.
		out.writeTypedList(entries);
	}

	private Category(Parcel in)
	{
		ClassLoader loader = getClass().getClassLoader();
		
		this.path = in.readString();
		in.readMap(this.labels, loader);
		this.entries = in.createTypedArrayList(CategoryEntry.CREATOR);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>()
	{
		public Category createFromParcel(Parcel in)
		{
			return new Category(in);
		}

		public Category[] newArray(int size)
		{
			return new Category[size];
		}
	};

	/**
	 * Requires entries to be non-null and index to lie between 0 and entries.size(). The
	 * overlayText is not carried over, and the label replaces any existing label for the same id.
	 */
	public void add(CategoryEntry entry, String label, int index)
	{
		if(entry == null)
		{
			throw new IllegalArgumentException("entry == null!");
		}

		// New entry carrying only id and icon
		CategoryEntry newEntry = new CategoryEntry();
		newEntry.id = entry.id;
		newEntry.icon = entry.icon;

		labels.put(entry.id, label);

		entries.add(index, newEntry);
	}

	public void remove(CategoryEntry entry)
	{
		if(entry == null)
		{
			throw new IllegalArgumentException("entry == null!");
		}

		remove(entry.id);
	}

	public void remove(String entryId)
	{
		if(entryId == null)
		{
			throw new IllegalArgumentException("entryId == null!");
		}

		for(int i = 0; i < entries.size(); i++)
		{
			CategoryEntry entry = entries.get(i);

			if(entryId.equals(entry.id))
			{
				entries.remove(i);
				labels.remove(entryId);
				// restart the scan from the first entry
				i = -1;
			}
		}
	}

	@Override
	public String toString()
	{
		// Uses a fresh Gson rather than DataLoader.GSON.
		return new Gson().toJson(this);
	}

	public Category copy()
	{
		Category result = new Category();
		if(entries != null)
		{
			result.entries = new ArrayList<>(entries.size());
			// The new list holds the same CategoryEntry objects, so changing an entry through the
			// copy also changes it in the original.
			result.entries.addAll(entries);
		}
		
		if(labels != null)
		{
			result.labels.putAll(labels);
		}
		
		result.path = path;
		
		return result;
	}
}
