/*
 * Keeps consignment items in a private SharedPreferences file named "consignments", as a set of
 * JSON strings under one key. One process-wide instance is built by createInstance. getInstance
 * returns it and throws if createInstance has not run yet. Reading parses every stored string and
 * sorts newest first. Adding reads the whole list, appends the new item and writes the full set
 * back.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.consignment.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsignmentManager {

    private static final String KEY_CONSIGNMENT_LIST = "consignment.list";

    private static ConsignmentManager sInstance;

    /**
     * Only the first caller's application context is kept, not the calling activity. Later calls
     * return the existing instance and ignore their argument.
     */
    public static ConsignmentManager createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConsignmentManager(context);
        }
        return sInstance;
    }

    public static ConsignmentManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Not initialized yet! Call createInstance() first!");
        }

        return sInstance;
    }

    private final Context mContext;

    private final SharedPreferences mSharedPreferences;

    private ConsignmentManager(Context context) {
        mContext = context.getApplicationContext();
        mSharedPreferences = context.getSharedPreferences("consignments", Context.MODE_PRIVATE);
    }

    public List<ConsignmentItem> getConsignments() {
        final List<ConsignmentItem> result = new ArrayList<>();
        // A null default tells "nothing stored yet" apart from an empty set. Both give an empty
        // list.
        final Set<String> items = mSharedPreferences.getStringSet(KEY_CONSIGNMENT_LIST, null);

        if (items == null) {
            return result;
        }

        for (String item : items) {
            result.add(ConsignmentItem.fromString(item));
        }

        // The ascending timestamp comparison is multiplied by -1, so the newest item comes first.
        // A null timeStamp throws here.
        Collections.sort(result, new Comparator<ConsignmentItem>() {
            @Override
            public int compare(ConsignmentItem consignmentItem, ConsignmentItem consignmentItem2) {
                return consignmentItem.timeStamp.compareTo(consignmentItem2.timeStamp) * -1;
            }
        });

        return result;
    }

    public void addConsignment(ConsignmentItem consignment) {
        final List<ConsignmentItem> current = getConsignments();
        current.add(consignment);
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Because the items are held in a HashSet of JSON strings, two items with identical fields
        // serialize alike and are stored once.
        final Set<String> serialized = new HashSet<>();

        for (ConsignmentItem item : current) {
            serialized.add(item.toString());
        }
        editor.putStringSet(KEY_CONSIGNMENT_LIST, serialized);
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getConsignments already sees the new item.
        editor.apply();
    }

}
