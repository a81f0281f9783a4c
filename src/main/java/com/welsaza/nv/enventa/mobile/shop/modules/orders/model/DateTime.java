/*
 * Holds a date and a time as separate JSON strings in month/day/year and hours:minutes:seconds
 * form, and converts them to display text or to a Date. Each method builds its own
 * SimpleDateFormat, in the default locale and time zone, for both parsing and formatting.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    @SerializedName("date")
    public String date;

    @SerializedName("time")
    public String time;

    /**
     * On a parse failure the raw joined text is returned, so the caller always gets something to
     * display. Times are read and shown on the 24-hour clock, so "13:05:00" shows as 13:05.
     */
    public String toDateString() {
        // A new formatter on each call means no instance is shared between threads, since
        // SimpleDateFormat keeps mutable state.
        SimpleDateFormat readFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // The space joins the two parts to match the read pattern.
        String dateVal = date + " " + time;
        Date parsed = null;
        try {
            parsed = readFormat.parse(dateVal);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateVal;
        }
        // Leading zeros are dropped in the output, so month 03 and day 05 show as 5.3.
        SimpleDateFormat targetFormat = new SimpleDateFormat("d.M.yyyy, HH:mm");
        return targetFormat.format(parsed);
    }

    /**
     * Uses only the date part; if parsing fails, the raw date text is returned.
     */
    public String toShortString() {
        SimpleDateFormat readFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date parsed = null;
        try {
            parsed = readFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
        SimpleDateFormat targetFormat = new SimpleDateFormat("d.M.yyyy");
        return targetFormat.format(parsed);

    }

    /**
     * Returns null when parsing fails, so callers must check the result.
     */
    public Date toDate() {
        SimpleDateFormat readFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateVal = date + " " + time;
        Date parsed = null;
        try {
            parsed = readFormat.parse(dateVal);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }


}
