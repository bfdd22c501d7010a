/*
 * Shows the preferences from pref_browser and makes each ListPreference summary show the label of
 * its chosen entry. It also copies "HomePageKey" into BrowseFragment.HOME_PAGE and
 * "downloadLimitKey", as an int, into BrowseFragment.DOWNLOAD_LIMIT. Summaries and fields are set
 * once on creation by a pass over the screen, and afterwards by this fragment acting as a change
 * listener. The listener is registered in onCreatePreferences and unregistered in onDestroy.
 */
package com.zendavia.d_manager.browser.download.manager.Frag;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zendavia.d_manager.browser.download.manager.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_browser);

        //we need to bind preference summaries here.
        //for this we need sharedPreferences
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        int count = preferenceScreen.getPreferenceCount();
        // Only direct children of the screen are visited; a ListPreference nested inside a
        // category would not get its summary here.
        for (int i = 0; i < count; i++) {
            //first we get the preference we want to update
            Preference preference = preferenceScreen.getPreference(i);

            if (preference instanceof ListPreference) {
                //get the value and set for summary
                String value = sharedPreferences.getString(preference.getKey(), "");
                setPreferenceSummary(preference, value);
            }
        }

        //register onSharedPreference listener
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    void setPreferenceSummary(Preference preference, String value) {

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            //there are two listPreference from user so we want to do them differently
            if (listPreference.getKey().equals("HomePageKey")) {
                BrowseFragment.HOME_PAGE = value;
            } else if (listPreference.getKey().equals("downloadLimitKey")) {
                // The stored value must be a decimal integer string, since parseInt throws
                // otherwise.
                BrowseFragment.DOWNLOAD_LIMIT = Integer.parseInt(value);
            }

            // findIndexOfValue gives -1 when the value is not among the entry values, for example
            // "" for an unset key, and then the summary is left unchanged.
            int index = listPreference.findIndexOfValue(value);
            if (index >= 0) {
                //it exists
                CharSequence labels[] = listPreference.getEntries();
                // Entries and entry values are parallel arrays, so the same index maps a stored
                // value to its display label.
                CharSequence label = labels[index];
                listPreference.setSummary(label);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //retrieve the preference and update
        Preference preference = findPreference(key);

        // The shared preferences can change keys that are not on this screen, and findPreference
        // returns null for those.
        if (preference != null) {

            if (preference instanceof ListPreference) {
                String value = sharedPreferences.getString(preference.getKey(), "");

                if (preference.getKey().equals("HomePageKey")) {
                    BrowseFragment.HOME_PAGE = value;
                } else if (preference.getKey().equals("downloadLimitKey")) {
                    BrowseFragment.DOWNLOAD_LIMIT = Integer.parseInt(value);
                }

                // setPreferenceSummary writes the same BrowseFragment field again before updating
                // the summary.
                setPreferenceSummary(preference, value);
            }
        }
    }

    @Override
    public void onDestroy() {
        //to unregister OnSharedPreferenceChangeListener
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // The same instance registered in onCreatePreferences must be passed here for the listener
        // to be removed.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

}
