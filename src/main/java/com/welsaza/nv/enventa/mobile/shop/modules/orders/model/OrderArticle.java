/*
 * An order line bound by Gson, plus values derived on demand and cached in private fields. The
 * icon URL and the split path are worked out on first use, and getParentId and hasParent read the
 * cached path. setExtras copies catalog data in and sets a flag, and clone makes a shallow copy.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import com.google.gson.annotations.SerializedName;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.Article;
import com.welsaza.nv.enventa.mobile.shop.modules.catalog.model.UnitInfo;
import com.welsaza.nv.enventa.mobile.shop.net.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderArticle implements Cloneable {

    @SerializedName("position_price")
    public Float price;

    @SerializedName("delivery_date")
    public String deliveryDate;

    @SerializedName("art_id")
    public String artId;

    @SerializedName("article_name")
    public String articleName;

    @SerializedName("cart_count")
    public Float cartCount;

    @SerializedName("item_text")
    public String itemText;

    @SerializedName("path")
    public String path;

    @SerializedName("title")
    public String title;

    @SerializedName("icon")
    public String icon;

    @SerializedName("delivery_note_id")
    public String deliveryNoteId;

    @SerializedName("article_exists")
    public Boolean articleExists;

    /**
     * Derived state, filled by the methods below; it is not set from the constructor.
     */
    private String _iconUrl;
    private String[] _pathArray;
    private boolean _extrasLoaded;
    public UnitInfo unitInfo;

    /**
     * The URL is resolved with the first width and height passed and then reused, so later calls
     * get the cached value whatever size they pass.
     */
    public String getIconURL(int width, int height) {
        if (_iconUrl==null)
            _iconUrl = Settings.resolveURL(icon, width, height);
        return _iconUrl;
    }

    /**
     * Scans from the end for the first id that differs from artId; getPath puts artId last, so
     * this is the id just before it. For example, a path of 1,5,9 with artId 9 gives 5, while a
     * path of only 9 throws.
     */
    public String getParentId() {
        final String[] path = getPath();
        if (path == null)
            throw new IllegalStateException(String.format( "Element %s hasn't got a valid path!", artId));

        String parentId = null;
        for(int i=path.length-1; i>=0; i--) {
            if (!path[i].equals(artId)) {
                parentId = path[i];
                break;
            }
        }
        if (parentId==null)
            throw new IllegalStateException(String.format("Could not find parent of %s!", artId));

        return parentId;
    }

    /**
     * Length above one means at least one id besides the last; getPath caches its result, so
     * calling it twice is cheap.
     */
    public boolean hasParent() {
        return getPath() != null && getPath().length > 1;
    }

    /**
     * Rebuilds the path so the article id is always the final element: every path element equal
     * to artId is dropped and artId appended. The result is cached, so this runs only once per
     * object.
     */
    public String[] getPath() {
        if (_pathArray ==null && path!=null) {
            _pathArray = path.split(",");

            List<String> pathElements = new ArrayList<>(Arrays.asList(_pathArray));
            if (artId!=null) {
                pathElements.removeAll(Arrays.asList(artId));
                pathElements.add(artId);
            }
            // A new array: the list may be shorter than the split one, which toArray would leave
            // with a null after the last element.
            _pathArray = pathElements.toArray(new String[0]);
        }
        return _pathArray;
    }

    public boolean isExtraInfoLoaded() {
        return _extrasLoaded;
    }

    /**
     * Replaces the price from JSON with the catalog price and marks the extras as loaded for
     * isExtraInfoLoaded.
     */
    public void setExtras(Article article) {
        price = article.getFloatPrice();
        unitInfo = article.unitInfo;
        _extrasLoaded = true;
    }

    @Override
    public Object clone()  {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
