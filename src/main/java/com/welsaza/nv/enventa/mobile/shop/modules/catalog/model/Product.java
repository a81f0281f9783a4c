/*
 * Product record mapped from JSON, grouping its articles, accessories, resources and features
 * under a catalog path. Its text getter unescapes doubled angle brackets the same way Article
 * does. The resource helpers filter by type and return new lists.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Product extends CatalogEntry
{
	@SerializedName("accessories")
	public Accessories[] accessories;

    @SerializedName("text")
    private String text;

    @SerializedName("articles")
	public Article[] articles;

	@SerializedName("resources")
	public Resource[] resources;

	@SerializedName("features")
	public ArrayMap<Integer, String> features;
	
	@SerializedName("filter_only_features")
	public List<String> filterOnlyFeatures;
	
	/**
	 * Class constructor
	 *
	 */
	public Product()
	{
		super();
	}

    public boolean hasProductText()
    {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Returns "" for null text. Each loop restarts from the start, so a run such as ">>>"
     * collapses to a single ">".
     */
    public String getProductText()
	{
		if(text == null)
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder(text);
		int idx;
		
		while((idx = sb.indexOf(">>")) >= 0)
		{
			sb.replace(idx, idx + 2, ">");
		}

		while((idx = sb.indexOf("<<")) >= 0)
		{
			sb.replace(idx, idx + 2, "<");
		}
		
		return sb.toString();
	}

	public boolean hasArticles()
	{
		return articles != null && articles.length > 0;
	}

	public boolean hasFeatures()
	{
		return features != null && features.size() > 0;
	}

	/**
	 * Checks only for a non-empty array, unlike hasResources(String), which matches a type.
	 */
	public boolean hasResources()
	{
		return resources != null && resources.length > 0;
	}

	/**
	 * Returns false when called with no types.
	 */
	public boolean hasAnyResources(String... types)
	{
		for(String type : types)
		{
			if(hasResources(type))
			{
				return true;
			}
		}
		
		return false;
	}

	public boolean hasResources(String type)
	{
		if(resources == null || type == null)
		{
			return false;
		}

		for(Resource res : resources)
		{
			if(type.equals(res.type))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a new list, which is empty when resources or type is null or nothing matches.
	 */
	public List<Resource> getResources(String type)
	{
		List<Resource> result = new ArrayList<>();

		if(resources != null && type != null)
		{
			for(int i = 0; i < resources.length; i++)
			{
				Resource res = resources[i];

				if(type.equals(res.type))
				{
					result.add(res);
				}
			}
		}

		return result;
	}

	/**
	 * Returns true if accessories exist
	 */
	public boolean hasAccessories()
	{
		return accessories != null && accessories.length > 0;
	}
}
