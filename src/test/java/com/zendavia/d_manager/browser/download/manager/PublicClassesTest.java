/*
 * Checks two app classes inside a Robolectric sandbox. BundleManager must save a Bundle to
 * preferences and restore it, and DownloadRecyclerViewAdapter must give one row per file once the
 * list is laid out. Each test first clears the app's static state with TestApp.reset. It then
 * builds MainActivity through TestApp.startMain, which both tests use as their context.
 */
package com.zendavia.d_manager.browser.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Adapt.DownloadRecyclerViewAdapter;
import com.zendavia.d_manager.browser.download.manager.Khach.BundleManager;
import com.zendavia.d_manager.browser.download.manager.MOd.DownloadFileData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PublicClassesTest {
    @Before
    public void setUp() {
        // This runs before each test so that static lists and flags left by an earlier test in the
        // same sandbox do not leak into this one.
        TestApp.reset();
    }

    /** Job 19: a saved Bundle comes back from the preferences; nothing saved gives null. */
    @Test
    public void bundleManagerRestoresWhatItSaved() {
        BundleManager manager = new BundleManager(TestApp.startMain());
        assertNull(manager.restoreFromPreferences());
        // Three value types (string, int, boolean) are stored, so the round trip has to keep the
        // type of each key and not only its text.
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://example.org");
        bundle.putInt("tab", 3);
        bundle.putBoolean("desktop", true);
        manager.saveToPreferences(bundle);
        Bundle restored = manager.restoreFromPreferences();
        assertEquals("https://example.org", restored.getString("url"));
        assertEquals(3, restored.getInt("tab"));
        assertTrue(restored.getBoolean("desktop"));
    }

    /** Job 20: one row per DownloadFileData with its name and size. */
    @Test
    public void downloadAdapterShowsOneRowPerFile() {
        MainActivity activity = TestApp.startMain();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new DownloadRecyclerViewAdapter(new ArrayList<>(Arrays.asList(
                new DownloadFileData("a.mp4", 2500000, "https://example.org/a.mp4", "RUNNING"),
                new DownloadFileData("b.mp4", 12000000, "https://example.org/b.mp4", "PAUSED")))));
        // A RecyclerView creates no child views until it is measured and laid out. A raw 1000
        // passed as a measure spec has mode UNSPECIFIED and size 1000, and the 1000 by 1000 layout
        // leaves room for both rows, so getChildCount equals the item count.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getChildCount());
        assertEquals("a.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_tv_download_file_name)).getText().toString());
        // The view named percentage holds the size, in units of 10^6 bytes with two integer digits
        // and two decimals. 2500000 gives 2.5, shown as 02.50 MB, and 12000000 gives 12.00 MB.
        assertEquals("02.50 MB", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_tv_download_file_percentage)).getText().toString());
        assertEquals("12.00 MB", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_tv_download_file_percentage)).getText().toString());
    }
}
