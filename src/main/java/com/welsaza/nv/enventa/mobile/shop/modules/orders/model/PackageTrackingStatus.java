/*
 * One tracking event of a package; its status code comes from the first status_path entry, and its
 * collection_index gives the sort order.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import com.google.gson.annotations.SerializedName;

public class PackageTrackingStatus {
    @SerializedName("send_id")
    public String send_id;

    @SerializedName("status_date")
    public DateTime statusDate;

    @SerializedName("collection_index")
    public String collection_index;

    @SerializedName("status_details")
    public String status_details;

    public static class StatusPath {

        @SerializedName("status_code")
        public String status_code;

        @SerializedName("collection_index")
        public String collection_index;
    }

    @SerializedName("status_path")
    public StatusPath[] statusPath;

    /**
     * Returns null when there are no path entries; ShipmentInfoBuilder leaves such events out of
     * the table.
     */
    public String getStatusInfo() {
        if (statusPath != null && statusPath.length > 0)
            return statusPath[0].status_code;

        return null;
    }

    /**
     * Parses the index on each call, so "3" gives 3. Null or non-numeric text throws
     * NumberFormatException.
     */
    public int sortIndex() {
        return Integer.parseInt(collection_index);
    }
}
