/*
 * Holds one catalog article as mapped from JSON by Gson, and parcels it as a single JSON string. A
 * lightly filled article can be completed later by setExtras. That method copies fields from a
 * second record with the same artId, applies any online discount to the prices it takes over, and
 * marks the extras as loaded. The path string is split into an array and normalised on first use,
 * and getParentId and hasParent depend on that array. The price helpers format price and
 * defaultPrice, and render a special offer as a styled Spannable.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.net.DataLoader;
import com.welsaza.nv.enventa.mobile.shop.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class Article implements Parcelable
{
	protected static final Pattern DECIMAL_PATTERN = Pattern.compile("[\\d]+");
	protected static final Pattern DECIMAL_COMMA_DECIMAL_PATTERN = Pattern.compile("([\\d]+)\\,([\\d]+)");
	protected static final Pattern DECIMAL_DOT_DECIMAL_PATTERN = Pattern.compile("([\\d]+)\\.([\\d]+)");

	@SerializedName("art_id")
	public String artId;

    @SerializedName("title")
    private String title;
    
	@SerializedName("vendor_art_id")
	public String vendorArticleId;
	
	@SerializedName("text")
	public String text;
	
	/**
	 * -999999999 marks "no stock value received"; setExtras copies a stock value only when it
	 * differs from this marker.
	 */
	@SerializedName("stock")
	public int stock = -999999999;
	
	@SerializedName("additional_stock")
	public int additionalStock = -999999999;
	
	@SerializedName("price")
	protected Float price;

	@SerializedName("default_price")
	protected Float defaultPrice;

	@SerializedName("online_discount")
	protected Float onlineDiscount;

	@SerializedName("price_unit")
	public String priceUnit;
	
	@SerializedName("package_unit")
	public String packageUnit;
	
	@SerializedName("default_amount")
	public float defaultAmount;

	@SerializedName("resources")
	public Resource[] resources;

	@SerializedName("storages")
	public Storage[] storages;
	
	@SerializedName("price_scale")
	public PriceScale[] priceScale;
	
	@SerializedName("purchase_price")
	protected Float purchasePrice;
	
	@SerializedName("unit_info")
	public UnitInfo unitInfo;
	
	@SerializedName("path")
	public String path;
	
	@SerializedName("features")
	public ArrayMap<Integer, String> features;
	
	@SerializedName("stock_unit")
	public String stockUnit;

	/**
	 * Cache filled by getPath on first call; later changes to path are not picked up.
	 */
	private String[] _pathArray;

	/**
	 * Set only at the end of setExtras, so it stays false if setExtras throws.
	 */
	private boolean _extrasLoaded;

	public Article()
	{
		super();
	}

	public boolean hasArticleText()
	{
		return !TextUtils.isEmpty(text);
	}
	
	/**
	 * Returns "" for null text, never null.
	 */
	public String getArticleText()
	{
		if(text == null)
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder(text);
		int idx;
		
		// Each pass restarts from the start of the text, so a run collapses completely: ">>>>"
		// becomes ">>>", then ">>", then ">".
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
	 * Always returns a new list, which is empty when resources or type is null or nothing matches.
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
	 * Returns a new list, so adding to it does not change the storages array; it is empty when
	 * storages is null.
	 */
	public List<Storage> getStorages()
	{
		List<Storage> result = new ArrayList<>();
		
		if(storages != null)
		{
			for(int i = 0; i < storages.length; i++)
			{
				result.add(storages[i]);
			}
		}
		
		return result;
	}
	
	public List<PriceScale> getPriceScale()
	{
		List<PriceScale> result = new ArrayList<>();
		
		if(priceScale != null)
		{
			for(int i = 0; i < priceScale.length; i++)
			{
				result.add(priceScale[i]);
			}
		}
		
		return result;
	}
	
	public String getTitle()
	{
		return title;
	}

	/**
	 * Because getPath puts artId last exactly once, the loop skips at most that last element. For
	 * example, path "A,B,C" with artId "C" gives [A,B,C]: C is skipped and B is returned. It
	 * throws when path is null, or when the path holds only the article itself.
	 */
	public String getParentId()
	{
		String[] path = getPath();

		if(path == null)
		{
			throw new IllegalStateException(String.format("Element %s hasn't got a valid path!", artId));
		}
		else
		{
			String parentId = null;

			for(int i = path.length - 1; i >= 0; i--)
			{
				parentId = path[i];

				if(parentId.equals(artId))
				{
					parentId = null;
					continue;
				}
				else
				{
					break;
				}
			}
			
			if(parentId == null)
			{
				throw new IllegalStateException(String.format("Could not find parent of %s!", artId));
			}

			return parentId;
		}
	}

	/**
	 * A length above 1 means at least one element precedes the article, which getPath always
	 * places last when artId is set.
	 */
	public boolean hasParent()
	{
		return getPath() != null && getPath().length > 1;
	}

	/**
	 * Drops the path elements equal to artId and appends artId at the end, so the article is
	 * always the last element, once. The result is cached after the first call.
	 */
	public String[] getPath()
	{
		if(_pathArray == null && path != null)
		{
			_pathArray = path.split(",");

			List<String> pathList = new ArrayList<>(Arrays.asList(_pathArray));

			if(artId != null)
			{
				pathList.removeAll(Collections.singleton(artId));
				pathList.add(artId);
			}

			_pathArray = pathList.toArray(new String[0]);
		}

		return _pathArray;
	}

	public int getQuantity()
	{
		return 1;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Serialises the whole object as one JSON string; the creator's readString must stay the
		// only read.
		out.writeString(DataLoader.GSON.toJson(this));
	}

	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>()
	{
		@Override
		public Article createFromParcel(Parcel in)
		{
			String json = in.readString();
			return DataLoader.GSON.fromJson(json, Article.class);
		}

		@Override
		public Article[] newArray(int size)
		{
			return new Article[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	public boolean isExtraInfoLoaded()
	{
		return _extrasLoaded;
	}

	/**
	 * Merges a second record for the same article into this one. Most fields are taken only if
	 * they are still unset here. Stock, additional stock, resources, storages and the price scale
	 * are overwritten whenever the other record supplies them. It throws on a null argument or on
	 * missing or differing artIds.
	 */
	public void setExtras(Article extraInfo)
	{
		if(extraInfo == null)
		{
			throw new IllegalArgumentException("Article parameter may not be null!");
		}

		// Title and text are copied before the artId check below, so they may already be filled
		// when that check throws.
		if(extraInfo.title != null && title == null)
		{
			title = extraInfo.title;
		}
		
		if(extraInfo.text != null && text == null)
		{
			text = extraInfo.text;
		}

		if(artId == null || extraInfo.artId == null)
		{
			throw new IllegalArgumentException("Either this or parameter's article ID is null!");
		}
		else if(!artId.equals(extraInfo.artId))
		{
			throw new IllegalArgumentException("This article ID does not match to parameters article ID!");
		}

		// The discount is applied while copying. For example, price 20 with onlineDiscount 10 is
		// stored as 18. A price already set here is left as it is and not discounted.
		if(extraInfo.price != null && price == null)
		{
			price = getDiscountPrice(extraInfo.price, extraInfo.onlineDiscount);
		}

		if(extraInfo.defaultPrice != null && defaultPrice == null)
		{
			defaultPrice = getDiscountPrice(extraInfo.defaultPrice, extraInfo.onlineDiscount);
		}

		if(extraInfo.priceUnit != null && priceUnit == null)
		{
			priceUnit = extraInfo.priceUnit;
		}
		
		if(extraInfo.packageUnit != null && packageUnit == null)
		{
			packageUnit = extraInfo.packageUnit;
		}

		if(extraInfo.defaultAmount != 0 && defaultAmount == 0)
		{
			defaultAmount = extraInfo.defaultAmount;
		}

		// Stock of 0 or a negative value still overwrites; only the unset marker is ignored.
		if(extraInfo.stock != -999999999)
		{
			stock = extraInfo.stock;
		}

		if(extraInfo.additionalStock != -999999999)
		{
			additionalStock = extraInfo.additionalStock;
		}

		// The array is taken by reference, not copied.
		if(extraInfo.resources != null && extraInfo.resources.length > 0)
		{
			resources = extraInfo.resources;
		}

		if(extraInfo.storages != null && extraInfo.storages.length > 0)
		{
			storages = extraInfo.storages;
		}

		if(extraInfo.priceScale != null && extraInfo.priceScale.length > 0)
		{
			priceScale = extraInfo.priceScale;
			
			// Rewrites each scale price in place, so the PriceScale objects shared with extraInfo
			// change too.
			if(extraInfo.onlineDiscount != null)
			{
				for(int i = 0; i < priceScale.length; i++)
				{
					PriceScale scale = priceScale[i];
					
					scale.price = getDiscountPrice(scale.price, extraInfo.onlineDiscount);
				}
			}
		}
		
		if(extraInfo.purchasePrice != null && purchasePrice == null)
		{
			purchasePrice = extraInfo.purchasePrice;
		}
		
		if(extraInfo.unitInfo != null && this.unitInfo == null)
		{
			this.unitInfo = extraInfo.unitInfo;
		}
		
		if(extraInfo.stockUnit != null && stockUnit == null)
		{
			stockUnit = extraInfo.stockUnit;
		}
		
		_extrasLoaded = true;
	}
	
	/**
	 * The discount is a percentage. For example, base 50 with discount 20 gives 50 * (1 - 0.2) =
	 * 40. A null base with a non-null discount throws on unboxing.
	 */
	protected Float getDiscountPrice(Float base, Float discount)
	{
		if(discount != null)
		{
			return base * (1.0f - (discount / 100.0f));
		}
		else
		{
			return base;
		}
	}

	public Spannable getPriceWithDiscount(int fontColor)
	{
		return getPriceWithDiscount(false, fontColor);
	}

	public Spannable getPriceWithDiscount(boolean pdf, int fontColor)
	{
		// Shows the struck-through default price, then the current price in the given colour and
		// bold, then the unit, when there is one, in parentheses.
		if(isSpecialOffer())
		{
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			
			// Built only when isSpecialOffer is true, so both prices are non-null here.
			String str = _getPrice("EUR", false, false, defaultPrice);
			
			ssb.append(str);
			
			ssb.setSpan(new StrikethroughSpan(), 0, ssb.length(), 0);
			
			ssb.append(' ');
			
			str = _getPrice("EUR", false, pdf, this.price);
			
			// Start is moved back one place so the colour and bold spans also cover the space just
			// appended. For example, with a length of 8 after the space, start is 7, and a
			// 6-character price gives end 14, the new length.
			int start = ssb.length() - 1;
			int end = start + str.length() + 1;
			ssb.append(new SpannableString(str));
			
			ssb.setSpan(new ForegroundColorSpan(fontColor), start, end, 0);
			// force bold
			ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
			
			if(this.priceUnit != null)
			{
				ssb.append(" (");
				ssb.append(this.priceUnit);
				ssb.append(')');
			}
			
			return ssb;
		}
		else if(price != null)
		{
			// Unlike the offer branch, this one puts the unit on a new line, through _getPrice
			// with includeUnit set.
			return new SpannableString(_getPrice("EUR", true, pdf, price));
		}
		else
		{
			return null;
		}
	}

	public String getPrice()
	{
		return _getPrice("EUR", true, false, price);
	}

	public String getBasePrice()
	{
		return _getPrice("EUR", false, false, defaultPrice);
	}

	/**
	 * Returns a localised price string.<br/>
	 * If base price is not set, returns null.
	 *
	 * @param currency - the three letter ISO code (e.g. EUR)
	 * @param includeUnit - include or exclude the priceUnit attribute
	 * @param basePrice
	 * @return the formatted price string including the price unit if set and @includeUnit is true
	 */
	protected String _getPrice(String currency, boolean includeUnit, boolean pdf, Float basePrice)
	{
		if(basePrice == null)
		{
			return null;
		}

		String baseString = Utils.formatPrice(basePrice, currency);

		StringBuilder ssb = new StringBuilder(baseString);

		if(includeUnit && priceUnit != null && priceUnit.length() > 0)
		{
			ssb.append("\n");
			
			ssb.append('(');
			ssb.append(this.priceUnit);
			ssb.append(')');
		}

		return ssb.toString();
	}
	
	/**
	 * Returns the price
	 * 
	 * @return the numeric value of price
	 */
	public Float getFloatPrice()
	{
		return price;
	}

	public boolean isSpecialOffer()
	{
		// The 0.0001 tolerance keeps float rounding differences from counting as an offer.
		return (defaultPrice != null && price != null && (Math.abs(price - defaultPrice) > 0.0001));
	}

	/**
	 * Calculates the discount between price and base price 
	 * 
	 * @param price - the new price
	 * @return the discount in percent or zero on error
	 */
	public int getDiscountForPrice(float price)
	{
		if(defaultPrice != null && defaultPrice > 0 && price > 0)
		{
			// For example, defaultPrice 20 and price 15 give 100 - 75 = 25. Casting truncates, so
			// 12.5 becomes 12.
			return (int)(100 - (price / defaultPrice) * 100);
		}

		return 0;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Equality and the hash depend only on artId, which must be non-null for either call to
		// work.
		return o instanceof Article && artId.equals(((Article) o).artId);
	}

	@Override
	public int hashCode()
	{
		return artId.hashCode();
	}
}
