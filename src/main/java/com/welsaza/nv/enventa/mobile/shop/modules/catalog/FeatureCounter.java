/*
 * Tallies how often each feature value occurs, keyed by the value string, in an ArrayMap of
 * mutable counters. increment creates a counter the first time a value is seen and bumps it, while
 * getCount, keys, size and first read the tallies back.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.catalog;

import androidx.collection.ArrayMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Counts the occurrences of feature values.
 */
final class FeatureCounter {

    private final Map<String, Counter> mOccurrences;

    FeatureCounter() {
        mOccurrences = new ArrayMap<>();
    }

    @Override
    public String toString() {
        return mOccurrences.toString();
    }

    int getCount(String key) {
        Counter value = mOccurrences.get(key);
        // -1 marks a value never seen, which sets it apart from any counted value.
        return value == null ? -1 : value.getValue();
    }

    int size() {
        return mOccurrences.size();
    }

    Set<String> keys() {
        return mOccurrences.keySet();
    }

    /**
     * Returns the first key in ArrayMap iteration order, which is not insertion order, or null
     * when empty.
     */
    String first() {
        Iterator<String> iterator = mOccurrences.keySet().iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }

        return null;
    }

    int increment(String key) {
        Counter value = mOccurrences.get(key);
        if (value == null) {
            value = addFeatureValue(key);

            mOccurrences.put(key, value);
        }

        return value.increment();
    }

    boolean containsFeatureValue(String value) {
        return mOccurrences.containsKey(value);
    }

    private Counter addFeatureValue(String value) {
        Counter count = new Counter();
        mOccurrences.put(value, count);

        return count;
    }

    private static final class Counter {

        private int mValue;

        Counter() {}

        int increment() {
            return mValue++;
        }

        int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return "[" + mValue + "x]";
        }
    }

}
