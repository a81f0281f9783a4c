/*
 * Base for catalog entries located by a comma-separated path, with labels keyed by id. The path is
 * split once and cached. Its last element is taken as the entry's id, and that id is used for
 * label lookup and the qualified id.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public abstract class CatalogEntry
{
	@SerializedName("path")
	public String path;
	
	@SerializedName("labels")
	public final Map<String, String> labels = new HashMap<>();
	
	private String[] _pathArray;

	public CatalogEntry()
	{
		super();
	}
	
	public String getLabel()
	{
		String id = getId();
		
		return labels.get(id);
	}
	
	public String getId()
	{
		String[] path = getPath();

		// Requires a non-null path, and throws on null. For path "a,b,c" the id is "c".
		return path[path.length - 1];
	}
	
	public String getQualifiedId()
	{
		// For example, path "a,b" gives "b?a,b".
		return getId() + "?" + path;
	}

	public String[] getPath()
	{
		if(_pathArray == null)
		{
			_pathArray = path.split(",");
		}

		return _pathArray;
	}
}
