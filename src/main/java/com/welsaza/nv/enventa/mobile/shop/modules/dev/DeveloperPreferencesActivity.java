/*
 * Developer settings screen loaded from an XML resource. Three list preferences get a summary and
 * a change listener. Two of them also copy their value into their own key of the default
 * SharedPreferences and call the application's onLowMemory after a change. A menu action returns
 * to the home screen, and one preference key opens the system's app details.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.dev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welsaza.nv.enventa.mobile.shop.BaseApplication;
import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.home.HomeScreenActivity;

public class DeveloperPreferencesActivity extends PreferenceActivity {

    private SharedPreferences mDefaultPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window background is set before super.onCreate so that the white background is in
        // place from the start.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        super.onCreate(savedInstanceState);

        // Must be assigned before initPreferences, because initListPreference reads and writes
        // through it.
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        initPreferences();
    }

    private void initPreferences() {
        addPreferencesFromResource(R.xml.dev_preferences);

        initListPreference(R.string.pref_dev_service_url, true, "service_host", "app.shop.example");
        initListPreference(R.string.pref_dev_service_version, true, "service_version", getString(R.string.service_version));
        initListPreference(R.string.pref_dev_cache_control, false, null, null);

        Preference cacheLog = findPreference(getString(R.string.pref_dev_cache_log));
        cacheLog.setSummary("??");
    }

    /**
     * overridePreference is a key in the default preferences that holds the shown value, with
     * defaultValue as fallback. When it is null, the ListPreference's own stored value is shown
     * instead. needsReset triggers the application's onLowMemory after each change.
     */
    private void initListPreference(int keyResId, final boolean needsReset, final String overridePreference, final String defaultValue) {
        final ListPreference listPref = (ListPreference) findPreference(getString(keyResId));
        String value = defaultValue;

        if (overridePreference != null) {
            value = mDefaultPrefs.getString(overridePreference, defaultValue);
        } else {
            value = listPref.getValue();
        }

        // A missing value shows a fixed placeholder text instead of an empty summary.
        listPref.setSummary(value == null ? "<Nicht gesetzt>" : value);

        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(String.valueOf(newValue));

                if (overridePreference != null) {
                    // commit writes synchronously, so the override key is updated before
                    // onLowMemory runs below.
                    mDefaultPrefs.edit().putString(overridePreference, String.valueOf(newValue)).commit();
                }
                if (needsReset) {
                    ((BaseApplication) getApplication()).onLowMemory();
                }
                // Returning true also lets the ListPreference save the new value under its own
                // key.
                return true;
            }
        });
    }

    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if ("dev_system_settings".equals(preference.getKey())) {
            // Opens the installed-app details for this package. The click still goes on to super.
            SystemUtils.showInstalledAppDetails(this, getPackageName());
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.activity_feature_filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_apply == item.getItemId()) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing home screen in the
            // back stack, this one included.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
