/*
 * Models one branch as Gson fills it from JSON keys, passes it between screens as a Parcelable,
 * and formats its address as text. The parcel constructor and writeToParcel must read and write
 * the same fields in the same order, or every later field on the receiving side shifts. toString
 * gives the city for list rows, and getAddress and getFullAddress build multi-line address text.
 * toArrayList wraps an array into the ArrayList form that intent extras for lists need.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.branches;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Holds all data related to a particular branch.
 *
 */
public class Branch implements Parcelable {

    @SerializedName("identifier")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("pin_label")
    public String pin_label;
    @SerializedName("street")
    public String street;
    @SerializedName("street_no")
    public String streetNumber;
    @SerializedName("postal_code")
    public String postalCode;
    @SerializedName("city")
    public String city;
    @SerializedName("phone")
    public String phone;
    @SerializedName("fax")
    public String fax;
    @SerializedName("opening_times")
    public String openingTimes;
    /**
     * Primitive coordinates stay 0 when the JSON lacks them, and the details adapter treats a zero
     * coordinate as having no map location.
     */
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("images")
    public String[] images;
    @SerializedName("mail")
    public String mail;
    public Branch() {
    }

    @Override
    public String toString() {
        // String.valueOf turns a null city into the text "null" instead of throwing, and this
        // string is what the list screen shows per row.
        return String.valueOf(city);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added to one method
     * must be added at the same place in the other.
     */
    private Branch(Parcel in) {
        id = in.readString();
        name = in.readString();
        pin_label = in.readString();
        street = in.readString();
        streetNumber = in.readString();
        postalCode = in.readString();
        city = in.readString();
        phone = in.readString();
        fax = in.readString();
        openingTimes = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // Paired with writeStringArray, so the image array comes back with the same length and
        // contents.
        images = in.createStringArray();
        mail = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries only strings and doubles and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(pin_label);
        out.writeString(street);
        out.writeString(streetNumber);
        out.writeString(postalCode);
        out.writeString(city);
        out.writeString(phone);
        out.writeString(fax);
        out.writeString(openingTimes);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeStringArray(images);
        out.writeString(mail);
    }

    /**
     * Required by Parcelable, and it is what getParcelableExtra and getParcelableArrayListExtra
     * use to rebuild branches from an intent.
     */
    public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>() {
        @Override
        public Branch createFromParcel(Parcel in) {
            return new Branch(in);
        }

        @Override
        public Branch[] newArray(int size) {
            return new Branch[size];
        }
    };

    /**
     * Returns the name + newline + street + streetNo + newline + postalCode + space + city.
     *
     * @return The full address including the branch name, as multiple lines of text.
     */
    public CharSequence getFullAddress() {
        return getAddress(true);
    }
    /**
     * Appends only the parts that are non-null, so it never returns null but may return empty
     * text. Example: name "Main", street "High St", number "5", postal code "12345", city "Town"
     * gives "Main\nHigh St 5\n12345 Town". With needName false and street null, the result is just
     * "12345 Town". A street number without a street is dropped.
     */
    public CharSequence getAddress(boolean needName) {
        final StringBuilder address = new StringBuilder();
        if(needName) {
            if (name != null) {
                address.append(name).append('\n');
            }
        }
        if (street != null) {
            address.append(street);
            if (streetNumber != null) {
                address.append(' ').append(streetNumber);
            }
            address.append('\n');
        }
        if (postalCode != null) {
            address.append(postalCode).append(' ');
        }
        if (city != null) {
            address.append(city);
        }
        return address;
    }

    /**
     * A null array yields an empty list rather than null. Null elements are copied as they are,
     * and the list keeps the array order.
     */
    public static ArrayList<Branch> toArrayList(Branch[] array) {
        if (array == null) {
            array = new Branch[0];
        }
        final ArrayList<Branch> result = new ArrayList<Branch>(array.length);
        for (Branch branch : array) {
            result.add(branch);
        }
        return result;
    }
}
