/*
 * Keeps recent search terms, oldest first, persisted as one space-separated string of URI-encoded
 * entries in a private SharedPreferences file. Every change writes the list with
 * storeToPreferences and then reloads it with loadFromPreferences, so the in-memory list matches
 * what was stored, including the cut to the newest MAX_HISTORY_LENGTH entries.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SearchHistory {

	/**
	 * Upper bound on stored entries; older ones are dropped on the next write.
	 */
	public static final int MAX_HISTORY_LENGTH = 25;

	/**
	 * Entries may contain spaces because Uri.encode escapes them as %20 before joining, so
	 * splitting on this character recovers each entry.
	 */
	private static final String SEPARATOR = " ";
	private static final String KEY_ENTRIES = "entries";

	private final SharedPreferences mPref;
	private List<String> mSearchHistory;

	
	public SearchHistory(Context context) {
		mPref = getPreferences(context);
		loadFromPreferences();	}

	
	public void reset() {
		// Clears storage and the entries in memory.
		mPref.edit().clear().apply();
		mSearchHistory.clear();
	}
	
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("search.history", Context.MODE_PRIVATE);
	}
	
	
	String get(int pos) {
		return mSearchHistory.get(pos);
	}
	
	
	String[] getEntries() {
		return mSearchHistory.toArray(new String[0]);
	}
	
	
	int getCount() {
		return mSearchHistory.size();
	}
	
	
	/**
	 * Rejects null and blank entries with false. A repeated entry is moved to the end, the newest
	 * position, and returns false; a new entry returns true. Example: with 25 entries, adding a
	 * 26th stores entries 2 to 26, and the reload leaves 25 in memory.
	 */
	boolean addEntry(String entry) {
		if (entry == null) return false;
		if (entry.trim().length() == 0) return false;

		boolean ret = true;
		
		int pos = indexOf(entry);
		boolean contained = pos != -1;
		if (contained) {
			ret = false;
			mSearchHistory.remove(pos);
		}
		mSearchHistory.add(entry);
		
		storeToPreferences();
		loadFromPreferences();
		return ret;
	}

	
	/**
	 * Returns whether the entry was present; storage is rewritten either way.
	 */
	boolean removeEntry(String entry) {
		boolean ret = true;
		int pos = indexOf(entry);
		boolean contained = pos != -1;
		if (contained) {
			mSearchHistory.remove(pos);
		} else {
			ret = false;
		}
		storeToPreferences();
		loadFromPreferences();
		return ret;
	}	
	
	
	boolean containsEntry(String entry) {
		return indexOf(entry) != -1;
	}

	
	/**
	 * Exact, case-sensitive match through equals; -1 when absent.
	 */
	private int indexOf(String entry) {
		for (int i = 0; i < mSearchHistory.size(); i++) {
			if (mSearchHistory.get(i).equals(entry)) return i;
		}
		return -1;
	}

	
	private void loadFromPreferences() {
		// An empty stored string splits into one empty piece, which the blank check drops, giving
		// an empty list.
		String storedEntries = mPref.getString(KEY_ENTRIES, "");
		String[] splitEntries = storedEntries.split(SEPARATOR);
		List<String> entries = new ArrayList<String>(MAX_HISTORY_LENGTH);

		for (int i = 0; i < splitEntries.length; i++) {
			String entry = Uri.decode(splitEntries[i]);
			if (entry.trim().length() > 0) {
				entries.add(entry);
			}
		}
		
		mSearchHistory = entries;
	}

	
	private void storeToPreferences() {
		StringBuilder sb = new StringBuilder();
		
		int size = mSearchHistory.size();
		// only the newest MAX_HISTORY_LENGTH entries are kept
		int start = Math.max(0, size - MAX_HISTORY_LENGTH);
		
		for (int i = start; i < size; i++) {
			sb.append(Uri.encode(mSearchHistory.get(i)));
			sb.append(SEPARATOR);
		}
		// Drops the trailing separator; Math.max keeps an empty list as an empty string.
		sb.setLength(Math.max(0, sb.length() - SEPARATOR.length()));
		
		String entries = sb.toString();
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(KEY_ENTRIES, entries);
		editor.commit();
	}

}
