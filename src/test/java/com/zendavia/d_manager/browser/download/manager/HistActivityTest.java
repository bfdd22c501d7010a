/*
 * Robolectric tests fill the history SQLite table directly and open HistActivity through
 * MainActivity's history menu item. They compare the RecyclerView's date headers and titles, and
 * the table's titles in row order, after taps, deletes, menu clears and selection-mode actions.
 * The default time zone is fixed at UTC-5 in setUp and restored in tearDown. As a result "today"
 * and the date headers are formatted in that zone, and a row just before local midnight can be
 * checked against a UTC day boundary.
 */
package com.zendavia.d_manager.browser.download.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Acti.HistActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Dat.HistoryDataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HistActivityTest {
    /**
     * Milliseconds in a day and in an hour, used to place rows on other days and to find local
     * midnight.
     */
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Read once per test, so every row inserted as "now" shares one day.
     */
    private final long now = System.currentTimeMillis();
    private String today;
    private String old;
    private SQLiteDatabase db;
    private HistActivity h;
    private RecyclerView rv;

    @Before
    public void setUp() {
        TestApp.reset();
        // The zone is set before today and old are formatted, so both use UTC-5.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        today = date(now);
        old = date(now - 3 * DAY);
        db = new HistoryDataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Job 17: rows of two days newest first under date headers; tapping one opens it in a new tab. */
    @Test
    public void groupsByDayAndTapOpensNewTab() {
        open("A", "B", "C", "D");
        // Within each day's header the rows appear newest insertion first: D and C under today,
        // then B and A under the older date.
        assertEquals(Arrays.asList(today, "D", "C", old, "B", "A"), screen());
        row("C").performClick();
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The tap must ask MainActivity for a new tab with the row's URL and finish the history
        // screen.
        assertTrue(next.getBooleanExtra("addNewTab", false));
        assertEquals("https://C.com/", next.getStringExtra("url"));
        assertTrue(h.isFinishing());
    }

    /** Job 17: a row's delete button, clear all, and clear all on an empty table. */
    @Test
    public void deleteRowAndClearAll() {
        open("A", "B", "C", "D");
        // The delete button removes only B from the table and the list; the older header stays
        // because A remains under it.
        row("B").findViewById(R.id.ib_history_item_delete).performClick();
        assertEquals(Arrays.asList("A", "C", "D"), table());
        assertEquals(Arrays.asList(today, "D", "C", old, "A"), screen());
        shadowOf(h).clickMenuItem(R.id.nav_history_clear_all_history);
        assertEquals("History Cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(table().isEmpty() && screen().isEmpty());
        assertEquals(View.VISIBLE, h.findViewById(R.id.history_empty_view_container).getVisibility());
        // A second clear on the empty table gives a different toast.
        shadowOf(h).clickMenuItem(R.id.nav_history_clear_all_history);
        assertEquals("No History0", ShadowToast.getTextOfLatestToast());
    }

    /** Job 17: clear today's history removes only the local day's rows and their header. */
    @Test
    public void clearTodayKeepsOlderDays() {
        // 23:59 yesterday at UTC-5 is already today in UTC.
        long lastNight = (now - 5 * HOUR) / DAY * DAY + 5 * HOUR - 60000;
        // Y lands at 23:59 local on the day before today; e.g. at 03:00 UTC, local time is 22:00
        // of the previous day, and the formula gives 23:59 local of the day before that, which is
        // 04:59 UTC on local today's date, so clearing today must keep it.
        insert("Y", lastNight);
        open("A", "B", "C", "D");
        shadowOf(h).clickMenuItem(R.id.nav_history_clear_today_history);
        assertEquals("Today's History Cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Y", "A", "B"), table());
        // Y keeps its own header and is listed after A and B although it is newer, which matches
        // ordering by descending insertion id, since Y was inserted first.
        assertEquals(Arrays.asList(old, "B", "A", date(lastNight), "Y"), screen());
        shadowOf(h).clickMenuItem(R.id.nav_history_clear_today_history);
        assertEquals("No History Today", ShadowToast.getTextOfLatestToast());
    }

    /** Job 17: selection mode counts taps, select all toggles, delete removes the selected rows. */
    @Test
    public void selectionModeDeletesSelected() throws Exception {
        open("A", "B", "C", "D");
        row("D").performLongClick();
        ActionMode mode = mode();
        assertEquals("0 Selected", mode.getTitle().toString());
        assertEquals(View.VISIBLE, row("D").findViewById(R.id.history_item_check_box).getVisibility());
        h.onActionItemClicked(mode, new RoboMenuItem(R.id.nav_action_completed_download_delete));
        assertEquals("Please, select some items first to delete", ShadowToast.getTextOfLatestToast());
        h.onActionItemClicked(mode, new RoboMenuItem(R.id.nav_action_completed_download_select_all));
        // Select all counts every item, the two date headers included: four rows plus two headers
        // gives 6.
        assertEquals("6 Selected", mode.getTitle().toString());
        h.onActionItemClicked(mode, new RoboMenuItem(R.id.nav_action_completed_download_select_all));
        assertEquals("0 Selected", mode.getTitle().toString());
        // D is tapped twice and ends unselected, so only A and B stay selected, giving 2.
        for (String t : new String[]{"D", "A", "B", "D"}) {
            row(t).performClick();
        }
        assertEquals("2 Selected", mode.getTitle().toString());
        h.onActionItemClicked(mode, new RoboMenuItem(R.id.nav_action_completed_download_delete));
        assertEquals(Arrays.asList("C", "D"), table());
        assertEquals(Arrays.asList(today, "D", "C", old), screen());
        assertNull(mode());
        assertFalse(HistActivity.isInActionMode);
    }

    /** Job 17: up and back both open MainActivity. */
    @Test
    public void upAndBackOpenMain() {
        open();
        // The toolbar's up item and the back key must each start MainActivity and finish this
        // screen; open() builds a new HistActivity for the second check.
        shadowOf(h).clickMenuItem(android.R.id.home);
        assertOpensMain();
        open();
        h.onBackPressed();
        assertOpensMain();
    }

    private void assertOpensMain() {
        assertEquals(MainActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        assertTrue(h.isFinishing());
    }

    private static String date(long t) {
        // Formats in the current default zone, which matches the headers after setUp's change.
        return new SimpleDateFormat("MMM dd, yyyy").format(t);
    }

    private void insert(String title, long time) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("url", "https://" + title + ".com/");
        v.put("timeInMilliSeconds", time);
        db.insert("HistoryTable", null, v);
    }

    private void open(String... titles) {
        // The first two titles are placed three days back and the rest at now;
        // open("A","B","C","D") puts A and B under old and C and D under today.
        for (int i = 0; i < titles.length; i++) {
            insert(titles[i], i < 2 ? now - 3 * DAY : now);
        }
        MainActivity main = TestApp.startMain();
        // Selecting the history item on MainActivity only records the start intent; HistActivity
        // is then built from that intent so it receives the same extras.
        TestApp.shown(main).onOptionsItemSelected(new RoboMenuItem(R.id.nav_browser_history));
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(HistActivity.class.getName(), i.getComponent().getClassName());
        h = Robolectric.buildActivity(HistActivity.class, i).setup().visible().get();
        rv = h.findViewById(R.id.rv_history);
        layout();
    }

    private void layout() {
        TestApp.idle();
        // Lays out 480 by 2000 pixels, tall enough for every item to get a view holder, which
        // screen() and row() need at every position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
    }

    private List<String> screen() {
        layout();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView t = v.findViewById(R.id.tv_date_header);
            // Header items hold tv_date_header and history rows hold tv_history_title, so the
            // result mixes dates and titles in display order.
            out.add((t != null ? t : (TextView) v.findViewById(R.id.tv_history_title)).getText().toString());
        }
        return out;
    }

    private View row(String title) {
        // The title must be on screen; otherwise indexOf gives -1 and no holder is found.
        return rv.findViewHolderForAdapterPosition(screen().indexOf(title)).itemView;
    }

    private List<String> table() {
        List<String> out = new ArrayList<>();
        // Ordering by _id makes table() list titles in insertion order.
        try (Cursor c = db.query("HistoryTable", new String[]{"title"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    private ActionMode mode() throws Exception {
        // Reads the private mActionMode field; null after a delete shows the mode was finished.
        java.lang.reflect.Field f = HistActivity.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(h);
    }
}
