/*
 * Drives the settings screen from its two entry points: the menu item of the Progress tab and the
 * settings button on the home page. Each test starts MainActivity and triggers the entry. The open
 * helper then catches the SettActivity intent that was started, builds that activity, and returns
 * the ListPreference under test. choose applies a value the way a user pick does. The asserts
 * check the stored string, the refreshed summary and the static BrowseFragment field the choice
 * updates.
 */
package com.zendavia.d_manager.browser.download.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.SettActivity;
import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.Progress_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both fields are set by open and only read after it returns, so open must run before the test
     * uses them.
     */
    private PreferenceFragmentCompat f;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** Job 18: Settings from the Progress menu shows both summaries; download limit 3 is stored and applied. */
    @Test
    public void progressMenuSettingsSetsDownloadLimit() {
        MainActivity main = TestApp.startMain();
        // Selecting a bottom navigation item swaps fragments through a transaction. idle runs that
        // transaction, so the shown fragment can be checked before its menu item is clicked.
        main.bottomNavigationView.setSelectedItemId(R.id.nav_progress);
        TestApp.idle();
        assertTrue(TestApp.shown(main) instanceof Progress_Fragment);
        shadowOf(main).clickMenuItem(R.id.nav_progress_settings_main);
        ListPreference limit = open(main, "downloadLimitKey");
        // Before any choice, both summaries show the default's label rather than its stored value:
        // Google for the home page and a sentence for limit 1.
        assertEquals("Google", ((ListPreference) f.findPreference("HomePageKey")).getSummary().toString());
        assertEquals("1 download at a time", limit.getSummary().toString());
        choose(limit, "3");
        assertEquals("3", prefs.getString("downloadLimitKey", null));
        assertEquals("3 downloads at a time", limit.getSummary().toString());
        // The choice is applied at once, so the static limit already holds the int 3 without a
        // restart.
        assertEquals(3, BrowseFragment.DOWNLOAD_LIMIT);
    }

    /** Job 18: Settings from the home page's settings button; a chosen home page is stored and applied. */
    @Test
    public void homePageSettingsButtonSetsHomePage() {
        MainActivity main = TestApp.startMain();
        main.findViewById(R.id.ib_home_page_settings).performClick();
        ListPreference home = open(main, "HomePageKey");
        choose(home, "https://www.bing.com");
        assertEquals("https://www.bing.com", prefs.getString("HomePageKey", null));
        assertEquals("Bing", home.getSummary().toString());
        assertEquals("https://www.bing.com", BrowseFragment.HOME_PAGE);
    }

    /**
     * Robolectric records the activity start instead of launching it. This takes the recorded
     * intent, checks that it targets SettActivity, and builds that activity by hand with the same
     * intent. An item count of exactly two shows that the fragment in android.R.id.content lists
     * the home page and limit preferences and nothing else.
     */
    private ListPreference open(MainActivity main, String key) {
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(SettActivity.class.getName(), i.getComponent().getClassName());
        SettActivity s = Robolectric.buildActivity(SettActivity.class, i).setup().visible().get();
        TestApp.idle();
        f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(2, f.getListView().getAdapter().getItemCount());
        // These are the default shared preferences, which the tests read the stored values from.
        prefs = PreferenceManager.getDefaultSharedPreferences(s);
        return f.findPreference(key);
    }

    /**
     * Calling setValue alone would skip the change listener. So the listener runs first, and the
     * value is stored only if it returns true, as a ListPreference dialog does on a click. idle
     * then runs any work the listener posted.
     */
    private static void choose(ListPreference p, String value) {
        if (p.callChangeListener(value)) {
            p.setValue(value);
        }
        TestApp.idle();
    }
}
