/*
 * Robolectric tests that drive the browse screen through its real views and MainActivity's menu,
 * then check the loaded URL, icons, toasts, started activities and services, and the history
 * table. setUp resets shared state and starts MainActivity before every test. The helpers at the
 * end wrap each click, menu item or editor action with TestApp.idle(), so posted work has run
 * before the asserts, and read the current tab's ShadowWebView for loads, reloads and clients.
 */
package com.zendavia.d_manager.browser.download.manager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Acti.HistActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.SettActivity;
import com.zendavia.d_manager.browser.download.manager.Dat.HistoryDataBaseHelper;
import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.ChooseTabsFragment;
import com.zendavia.d_manager.browser.download.manager.Service.Downloader_service;
import com.zendavia.d_manager.browser.download.manager.WebView.MyWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {
    /**
     * The .mp4 resource that makes the download button appear in these tests; the dialog is
     * expected to prefill its base name "clip".
     */
    private static final String CLIP = "http://example.com/clip.mp4";
    private MainActivity a;

    @Before
    public void setUp() {
        TestApp.reset();
        a = TestApp.startMain();
    }

    /** Job 4: address bar and home-page search; buildUrl's three cases; empty text; offline. */
    @Test
    public void goLoadsTextOrSearch() {
        // A search from the home page must load the page, hide the home layout and show the action
        // bar.
        go(R.id.et_home_page_seach, "example.com");
        assertEquals("http://example.com", last());
        assertEquals(View.GONE, v(R.id.layout_browser_home_page).getVisibility());
        assertTrue(a.getSupportActionBar().isShowing());
        // Text with a space becomes a Google search, with the space encoded as %20.
        go(R.id.et_url_to_load, "two words");
        assertEquals("https://www.google.com/search?q=two%20words", last());
        // Text that already has a scheme loads unchanged, query string included.
        go(R.id.et_url_to_load, "https://example.org/a?b=1");
        assertEquals("https://example.org/a?b=1", last());
        // A single space counts as empty text and only shows a toast.
        go(R.id.et_url_to_load, " ");
        assertEquals("please put the  URL first", ShadowToast.getTextOfLatestToast());
        // With no active network, the next go must not load: the last loaded URL stays the
        // previous one and the window shows "No Internet Connection".
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        go(R.id.et_url_to_load, "other.com");
        assertEquals("https://example.org/a?b=1", last());
        assertTrue(hasText(a.getWindow().getDecorView(), "No Internet Connection"));
    }

    /** Job 5: the facebook, instagram and vimeo shortcuts load their sites. */
    @Test
    public void shortcutsLoadSites() {
        int[] ids = {R.id.fb, R.id.insta, R.id.vimeo};
        String[] urls = {"https://www.facebook.com/", "https://www.instagram.com/", "https://vimeo.com/"};
        for (int i = 0; i < ids.length; i++) {
            // Each loop first returns to the home page, so every shortcut is clicked from the same
            // state.
            menu(R.id.nav_browser_Home_page);
            click(ids[i]);
            assertEquals(urls[i], last());
            assertEquals(urls[i], text(R.id.et_url_to_load));
            // After a shortcut the web view container must be shown instead of the home layout.
            assertEquals(View.VISIBLE, v(R.id.web_view_container).getVisibility());
        }
    }

    /** Job 6: refresh/stop button and progress bar follow the page; the URL shows in the address bar. */
    @Test
    public void refreshStopFollowsPage() {
        go(R.id.et_home_page_seach, "example.com");
        // The shadow hands back the clients MyWebView registered, so calling them stands in for
        // real engine events.
        WebViewClient c = web().getWebViewClient();
        ImageView b = v(R.id.ib_browse_search_stop_refresh_clear);
        ProgressBar bar = v(R.id.pb_page_loading);
        // While loading at 40 percent, the button shows the cross icon and the bar shows 40 with
        // the started URL.
        c.onPageStarted(wv(), "http://example.com/", null);
        web().getWebChromeClient().onProgressChanged(wv(), 40);
        assertEquals(R.drawable.ic_cross_loading_clear_text, icon(b));
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("http://example.com/", text(R.id.et_url_to_load));
        // A click during loading stops the page: the icon returns to refresh and no reload
        // happens.
        b.performClick();
        assertEquals(R.drawable.ic_refresh_black_24dp, icon(b));
        assertEquals(0, web().getReloadInvocations());
        c.onPageStarted(wv(), "http://example.com/", null);
        // The finished URL differs from the started one, and the address bar must show the
        // finished one.
        c.onPageFinished(wv(), "http://example.com/b");
        assertEquals(R.drawable.ic_refresh_black_24dp, icon(b));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("http://example.com/b", text(R.id.et_url_to_load));
        // Once the page has finished, the same button reloads, so the reload count goes from 0 to
        // 1.
        b.performClick();
        assertEquals(1, web().getReloadInvocations());
    }

    /** Job 7: new tab raises the count; the tabs screen lists, switches, closes one, all but current, all. */
    @Test
    public void tabsScreenSwitchesAndCloses() {
        // Kept so that switching back to tab 0 can be checked to show the very same instance.
        MyWebView first = wv();
        menu(R.id.nav_browser_add_new_tab);
        // The tabs icon tracks the tab count, here ic_tab_2 for two tabs.
        assertEquals(R.drawable.ic_tab_2, icon(v(R.id.ib_home_page_tabs)));
        assertEquals(1, MainActivity.ACTIVE_WEB_VIEW_NUMBER);
        click(R.id.ib_home_page_tabs);
        menu(R.id.nav_choose_tabs_add_new_tab);
        assertEquals(3, MainActivity.webViewArrayList.size());
        assertEquals(R.drawable.ic_tab_3, icon(v(R.id.ib_home_page_tabs)));
        // Tapping the first row makes tab 0 active and returns to Browse.
        tabs().getChildAt(0).performClick();
        TestApp.idle();
        assertEquals(0, MainActivity.ACTIVE_WEB_VIEW_NUMBER);
        assertTrue(TestApp.shown(a) instanceof BrowseFragment);
        assertSame(first, wv());
        RecyclerView rv = tabs();
        // Closing the third row must remove both the tab and its row.
        rv.getChildAt(2).findViewById(R.id.ib_tabs_chooser_close_tab).performClick();
        TestApp.idle();
        List<MyWebView> list = MainActivity.webViewArrayList;
        assertEquals(2, list.size());
        assertEquals(2, rv.getChildCount());
        // Whichever tab is active after the close is the one that must survive the next menu item.
        MyWebView kept = list.get(MainActivity.ACTIVE_WEB_VIEW_NUMBER);
        // Closing all but the current tab leaves only kept, and it stays on screen.
        menu(R.id.nav_choose_tabs_add_close_all_except_current);
        assertEquals(List.of(kept), list);
        assertSame(kept, wv());
        click(R.id.ib_home_page_tabs);
        // Closing all tabs still leaves one fresh tab, different from kept, shown on Browse.
        menu(R.id.nav_choose_tabs_add_close_all);
        assertEquals(1, list.size());
        assertNotSame(kept, wv());
        assertTrue(TestApp.shown(a) instanceof BrowseFragment);
    }

    /** Job 8: options menu (forward, desktop version, home page, switch tab), settings button, popup menu. */
    @Test
    public void optionsAndPopupMenus() {
        // Forward with no later history only shows a toast.
        menu(R.id.nav_browser_forward);
        assertEquals("Already on last page", ShadowToast.getTextOfLatestToast());
        go(R.id.et_home_page_seach, "a.com");
        web().pushEntryToHistory("http://a.com");
        web().pushEntryToHistory("http://b.com");
        // Back to a leaves b as a forward entry for the next forward item.
        a.onBackPressed();
        assertEquals("http://a.com", wv().getUrl());
        menu(R.id.nav_browser_forward);
        assertEquals("http://b.com", wv().getUrl());
        // The desktop item sets a desktop Firefox user agent and reloads the page exactly once.
        menu(R.id.nav_browser_desktop_version);
        assertEquals("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1", wv().getSettings().getUserAgentString());
        assertEquals(1, web().getReloadInvocations());
        // The home page item loads about:blank and shows the home layout again.
        menu(R.id.nav_browser_Home_page);
        assertEquals(View.VISIBLE, v(R.id.layout_browser_home_page).getVisibility());
        assertEquals("about:blank", last());
        click(R.id.ib_home_page_settings);
        assertStarted(SettActivity.class);
        menu(R.id.nav_switch_tab);
        assertTrue(TestApp.shown(a) instanceof ChooseTabsFragment);
        a.onBackPressed();
        TestApp.idle();
        // The history item in the popup menu starts HistActivity and also finishes MainActivity.
        click(R.id.ib_home_page_menu);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(R.id.nav_browser_history));
        assertStarted(HistActivity.class);
        assertTrue(a.isFinishing());
    }

    /** Job 9: a finished page (not about:blank) lands in HistoryTable and shows on the History screen. */
    @Test
    public void finishedPageRecordedInHistory() {
        go(R.id.et_home_page_seach, "example.com");
        long before = System.currentTimeMillis();
        // about:blank is finished first to show that it is not recorded; only one row may exist.
        web().getWebViewClient().onPageFinished(wv(), "about:blank");
        web().getWebViewClient().onPageFinished(wv(), "http://example.com/");
        Cursor c = new HistoryDataBaseHelper(a).getReadableDatabase().rawQuery("SELECT title, url, timeInMilliSeconds FROM HistoryTable", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The title column holds what the WebView returned from getTitle when the page finished.
        assertEquals("http://example.com", c.getString(0));
        assertEquals("http://example.com/", c.getString(1));
        // The stored time must fall between the moment before the finish and now.
        assertTrue(c.getLong(2) >= before && c.getLong(2) <= System.currentTimeMillis());
        c.close();
        menu(R.id.nav_browser_history);
        // Starts HistActivity from the very intent MainActivity fired, then searches its list for
        // the recorded URL.
        HistActivity h = Robolectric.buildActivity(HistActivity.class, shadowOf(a).getNextStartedActivity()).setup().visible().get();
        TestApp.idle();
        assertTrue(hasText(h.findViewById(R.id.rv_history), "http://example.com/"));
    }

    /** Job 10: a video resource or download shows the download button, a new page hides it, a .css resource does not. */
    @Test
    public void videoUrlShowsDownloadButton() {
        go(R.id.et_home_page_seach, "example.com");
        View button = v(R.id.download_btn);
        // A stylesheet is not a video, so the button stays hidden.
        web().getWebViewClient().onLoadResource(wv(), "http://example.com/style.css");
        assertEquals(View.GONE, button.getVisibility());
        web().getWebViewClient().onLoadResource(wv(), CLIP);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(CLIP, BrowseFragment.URL_TO_DOWNLOAD);
        // A new page start hides the button and clears the pending URL.
        web().getWebViewClient().onPageStarted(wv(), "http://example.com/next", null);
        assertEquals(View.GONE, button.getVisibility());
        assertNull(BrowseFragment.URL_TO_DOWNLOAD);
        // A download offered by the engine shows the button just as a video resource does.
        web().getDownloadListener().onDownloadStart("http://example.com/film.webm", "ua", null, "video/webm", 10);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** Job 11: the name dialog queues the video; empty name, URL already downloading, permission request and replay. */
    @Test
    public void downloadDialogQueuesVideo() {
        // With storage permissions granted, the dialog starts the service directly.
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        go(R.id.et_home_page_seach, "example.com");
        Intent s = download("my.clip");
        assertEquals(Downloader_service.class.getName(), s.getComponent().getClassName());
        assertEquals(CLIP, s.getStringExtra("key"));
        // The dot in "my.clip" is replaced, giving "my-clip".
        assertEquals("my-clip", s.getStringExtra("videoName"));
        assertEquals(View.GONE, v(R.id.download_btn).getVisibility());
        // An empty name shows a toast but the download still starts, without a name, so the
        // service picks one from the URL.
        s = download("");
        assertTrue(ShadowToast.showedToast("Empty name cannot be Applied"));
        assertEquals(CLIP, s.getStringExtra("key"));
        assertFalse(s.hasExtra("videoName"));
        // A URL already in the service's list blocks the download: no service starts and a toast
        // explains why.
        Downloader_service.downloading_file_url.add(CLIP);
        assertNull(download("x"));
        assertEquals("this file is Already downlaoding", ShadowToast.getTextOfLatestToast());
        // Cleared so the permission steps below are not blocked by the same URL.
        Downloader_service.downloading_file_url.clear();
        // With permissions denied, the download only requests them, and the request must include
        // write access.
        shadowOf(a.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertNull(download("y"));
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertTrue(List.of(r.requestedPermissions).contains(WRITE_EXTERNAL_STORAGE));
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // A zero result means PERMISSION_GRANTED for every permission; the pending download is
        // then started, with no name.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
        TestApp.idle();
        s = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(CLIP, s.getStringExtra("key"));
        assertFalse(s.hasExtra("videoName"));
    }

    /**
     * Shows the button with CLIP, opens the name dialog, checks the prefilled "clip", types the
     * name and confirms. Returns the next started service intent, or null when none was started;
     * the dialog must close in every case.
     */
    private Intent download(String name) {
        web().getWebViewClient().onLoadResource(wv(), CLIP);
        click(R.id.download_btn_arrow);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText e = d.findViewById(R.id.down_edit);
        assertEquals("clip", e.getText().toString());
        e.setText(name);
        d.findViewById(R.id.pop_download_btn).performClick();
        TestApp.idle();
        assertFalse(d.isShowing());
        return shadowOf(a.getApplication()).getNextStartedService();
    }

    /**
     * Opens the tabs screen and checks that it shows exactly one row per tab.
     */
    private RecyclerView tabs() {
        click(R.id.ib_home_page_tabs);
        RecyclerView rv = v(R.id.rv_tab_chooser);
        assertEquals(MainActivity.webViewArrayList.size(), rv.getChildCount());
        return rv;
    }

    private void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static int icon(ImageView view) {
        // Compares icons by the resource id their drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void go(int field, String text) {
        EditText e = v(field);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_GO);
        TestApp.idle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        TestApp.idle();
    }

    private void click(int id) {
        v(id).performClick();
        TestApp.idle();
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>v(id).getText().toString();
    }

    /**
     * The tab the browse screen currently shows, read from BrowseFragment's static field.
     */
    private static MyWebView wv() {
        return BrowseFragment.currentwebView;
    }

    private static ShadowWebView web() {
        return shadowOf(wv());
    }

    /**
     * The last URL passed to loadUrl on the current tab, as recorded by its shadow.
     */
    private static String last() {
        return web().getLastLoadedUrl();
    }
}
