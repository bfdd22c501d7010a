/*
 * Robolectric tests for app start and top-level navigation: the splash timer, switching screens
 * through the bottom navigation and the three image views, back handling, and URLs arriving by
 * intent. Each test first calls TestApp.reset() and uses TestApp helpers to start MainActivity,
 * run pending work and read the shown fragment.
 */
package com.zendavia.d_manager.browser.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.Splash;
import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.ChooseTabsFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.CompletedFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.Progress_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** Job 1: the splash shows its progress bar and, with no ad, opens MainActivity after 3000 ms. */
    @Test
    public void splashOpensMainActivityAfterTheAdFails() {
        // visible() attaches the window, which isShown() needs in order to return true.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().visible().get();
        assertTrue(splash.findViewById(R.id.progsplash).isShown());
        // Idling 2900 ms then 200 ms brackets the 3000 ms delay: nothing has started at 2900 ms,
        // MainActivity has by 3100 ms.
        TestApp.idleFor(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestApp.idleFor(200);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Job 2: Browse first; the bottom navigation and the three image views switch screens; back returns to Browse. */
    @Test
    public void navigationSwitchesScreens() {
        MainActivity activity = TestApp.startMain();
        assertTrue(TestApp.shown(activity) instanceof BrowseFragment);
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_progress);
        TestApp.idle();
        assertTrue(TestApp.shown(activity) instanceof Progress_Fragment);
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_completed);
        TestApp.idle();
        CompletedFragment completed = (CompletedFragment) TestApp.shown(activity);
        // Selecting the already selected item must keep the same fragment instance rather than
        // build a new one.
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_completed);
        TestApp.idle();
        assertSame(completed, TestApp.shown(activity));

        activity.findViewById(R.id.mhome).performClick();
        TestApp.idle();
        assertTrue(TestApp.shown(activity) instanceof BrowseFragment);
        activity.findViewById(R.id.dprog).performClick();
        TestApp.idle();
        assertTrue(TestApp.shown(activity) instanceof Progress_Fragment);
        activity.findViewById(R.id.downloaded).performClick();
        TestApp.idle();
        assertTrue(TestApp.shown(activity) instanceof CompletedFragment);

        // Back is checked from Completed, from Progress, and from the tabs screen, and each time
        // must land on Browse.
        backLoadsTypedUrlInTheOpenTab(activity);
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_progress);
        TestApp.idle();
        backLoadsTypedUrlInTheOpenTab(activity);
        shadowOf(activity).clickMenuItem(R.id.nav_switch_tab);
        TestApp.idle();
        assertTrue(TestApp.shown(activity) instanceof ChooseTabsFragment);
        backLoadsTypedUrlInTheOpenTab(activity);
    }

    /** Back shows Browse on the open tab, and a URL typed in the address bar then loads there. */
    private static void backLoadsTypedUrlInTheOpenTab(MainActivity activity) {
        activity.onBackPressed();
        TestApp.idle();
        assertTrue(TestApp.shown(activity) instanceof BrowseFragment);
        // Back from another screen must not close the activity.
        assertFalse(activity.isFinishing());
        // The fragment's static currentwebView must be the tab at ACTIVE_WEB_VIEW_NUMBER,
        // otherwise the typed URL would load in a hidden tab.
        assertSame(MainActivity.webViewArrayList.get(MainActivity.ACTIVE_WEB_VIEW_NUMBER), BrowseFragment.currentwebView);
        EditText address = activity.findViewById(R.id.et_url_to_load);
        address.setText("example.com");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com", shadowOf(BrowseFragment.currentwebView).getLastLoadedUrl());
    }

    /** Job 2: back on Browse goes back in the tab's history. */
    @Test
    public void backOnBrowseGoesBackInTheTab() {
        MainActivity activity = TestApp.startMain();
        // Two history entries make b current, so one back press must move to a instead of leaving
        // the screen.
        shadowOf(BrowseFragment.currentwebView).pushEntryToHistory("https://example.org/a");
        shadowOf(BrowseFragment.currentwebView).pushEntryToHistory("https://example.org/b");
        activity.onBackPressed();
        assertEquals("https://example.org/a", BrowseFragment.currentwebView.getUrl());
        assertFalse(activity.isFinishing());
    }

    /** Job 3: a link from another app, and the History extras, open a new tab on the URL. */
    @Test
    public void viewIntentAndHistoryExtrasOpenTheUrlInANewTab() {
        // A VIEW intent from another app; its data URL must be loaded in the shown tab.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))).setup().visible();
        TestApp.idle();
        assertEquals("https://example.org/page", shadowOf(BrowseFragment.currentwebView).getLastLoadedUrl());

        // A second MainActivity gets the History screen's extras. The tab list is static, so the
        // first activity's tab is still there, and the new tab becomes index 1 and active.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("addNewTab", true).putExtra("url", "https://example.org/other")).setup().visible();
        TestApp.idle();
        assertEquals(2, MainActivity.webViewArrayList.size());
        assertEquals("https://example.org/other", shadowOf(MainActivity.webViewArrayList.get(1)).getLastLoadedUrl());
        assertEquals(1, MainActivity.ACTIVE_WEB_VIEW_NUMBER);
    }
}
