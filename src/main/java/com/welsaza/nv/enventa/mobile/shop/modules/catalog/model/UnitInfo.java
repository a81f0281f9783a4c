/*
 * Gson-mapped holder for an article's default unit and two unit text and value pairs, all kept as
 * strings.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import com.google.gson.annotations.SerializedName;

public class UnitInfo
{
	@SerializedName("unit_default")
	public String unitDefault;
	
	@SerializedName("unit_text1")
	public String unitText1;
	
	@SerializedName("unit_text2")
	public String unitText2;
	
	@SerializedName("unit_value1")
	public String unitValue1;
	
	@SerializedName("unit_value2")
	public String unitValue2;
}
