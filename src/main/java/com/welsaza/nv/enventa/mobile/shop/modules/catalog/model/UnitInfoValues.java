/*
 * Holds two unit factors with their labels and a free-text memo, and turns them into a product and
 * a one-line text that can be parsed back. Values come from a UnitInfo, from a Parcel, or from
 * earlier memo text via setValuesFromInfoText, which reads back what getFullMemoText writes. The
 * numeric factors value1 and value2 drive every check: a product above zero means the info part is
 * present. Parceling writes and reads the fields in one fixed order.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class UnitInfoValues implements Parcelable {

    /**
     * Captures the number after each ": " in the info text; the first match feeds value1 and the
     * second feeds value2. For example, "Length: 2.5  *  Width: 4.0  =  10.00 m" yields 2.5 and
     * 4.0.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile(":\\s(\\d+\\.?,?\\d*)");

    /**
     * Three spaces separate the info text from the memo. getFullMemoText joins the two parts with
     * it, and setValuesFromInfoText splits on its first occurrence.
     */
    private static final String MEMO_DELIMITER = "   ";

    public String unitText1;
    public String unitText2;
    public String unitValue1;
    public String unitValue2;
    public String unitDefault;

    public String memo;

    /**
     * Both factors start at 0, so the product is 0 and the object counts as invalid until both
     * factors are set.
     */
    public Float value1 = 0f;
    public Float value2 = 0f;

    public UnitInfoValues() {
    }

    public UnitInfoValues(UnitInfo info) {
        if (info != null) {
            this.unitText1 = info.unitText1;
            this.unitText2 = info.unitText2;
            this.unitDefault = info.unitDefault;
            this.unitValue1 = info.unitValue1;
            // A null string value leaves the matching factor at 0.
            if (info.unitValue1 != null)
                this.value1 = Float.parseFloat(info.unitValue1);
            this.unitValue2 = info.unitValue2;
            if (info.unitValue2 != null)
                this.value2 = Float.parseFloat(info.unitValue2);
        }
    }

    /**
     * Reads must follow the exact order in which writeToParcel writes, or two fields of the same
     * type are silently swapped.
     */
    public UnitInfoValues(Parcel in) {
        this.unitText1 = in.readString();
        this.unitText2 = in.readString();
        this.unitDefault=in.readString();
        this.unitValue1 = in.readString();
        this.unitValue2 = in.readString();
        this.memo=in.readString();
        this.value1 = in.readFloat();
        this.value2 = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.unitText1);
        out.writeString(this.unitText2);
        out.writeString(this.unitDefault);
        out.writeString(this.unitValue1);
        out.writeString(this.unitValue2);
        out.writeString(this.memo);
        out.writeFloat(this.value1);
        out.writeFloat(this.value2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unboxes both factors, so 2.5 and 4.0 give 10.0.
     */
    public Float getProduct() {
        return value1*value2;
    }

    public boolean isValid() {
        return getProduct() > 0;
    }

    /**
     * Fills only a missing first factor, from the product divided by the second and rounded to a
     * whole number: product 10 with value2 4 gives 2.5, which rounds to 3. Nothing changes when
     * value1 is already set or when the product or value2 is 0, which also avoids a division by
     * zero.
     */
    public void setValuesFromProduct(Float productValue) {
        if (value1==0f&&(productValue!=0f&&value2!=0f)) {
            value1 = (float)Math.round(productValue / value2);
        }
    }

    public String getProductString() {
        // Locale.US keeps a dot as the decimal separator, which VALUE_PATTERN can read back.
        return String.format(Locale.US, "%.2f", getProduct());
    }

    public String getInfoText() {
        // Float.toString prints the factors with a dot, for example "2.5", so they parse back
        // through VALUE_PATTERN.
        return String.format("%s: %s  *  %s: %s  =  %s %s",unitText1,value1.toString(),unitText2,value2.toString(),getProductString(),unitDefault);
    }

    public String getFullMemoText() {
        String fullText = null;
        // Without a positive product only the memo is returned, and that may be null.
        if (getProduct() > 0) {
            if (memo != null) {
                fullText = String.format("%s%s%s", getInfoText(), MEMO_DELIMITER, memo);
            } else {
                fullText = getInfoText();
            }
        } else {
            fullText = this.memo;
        }
        return fullText;
    }

    public static final Creator<UnitInfoValues> CREATOR = new Creator<UnitInfoValues>() {

        @Override
        public UnitInfoValues createFromParcel(Parcel source) {
            return new UnitInfoValues(source);
        }

        @Override
        public UnitInfoValues[] newArray(int size) {
            return new UnitInfoValues[size];
        }
    };

    /**
     * Reverses getFullMemoText. The factors come from the first two pattern matches and keep their
     * previous values when there is no match. If the product is then positive, the memo becomes
     * the text after the first delimiter, so "A: 2.0  *  B: 3.0  =  6.00 kg   note" gives 2, 3 and
     * "note". Otherwise the whole text becomes the memo.
     */
    public void setValuesFromInfoText(String memoText) {
        if (memoText != null && !memoText.isEmpty()) {
            Matcher matcher = VALUE_PATTERN.matcher(memoText);
            if (matcher.find()) {
                this.value1 = Float.parseFloat(matcher.group(1));
                if (matcher.find()) {
                    this.value2 = Float.parseFloat(matcher.group(1));
                }
            }
            if (getProduct() > 0) {
                int length = memoText.indexOf(MEMO_DELIMITER);
                // With no delimiter, or with one at the very start, the memo keeps its previous
                // value.
                if (length > 0) {
                    length += MEMO_DELIMITER.length();
                    this.memo = memoText.substring(length);
                }
            } else {
                this.memo = memoText;
            }
        } else {
            this.memo = memoText;
        }
    }

}
