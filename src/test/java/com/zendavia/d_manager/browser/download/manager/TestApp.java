/*
 * Shared helpers for the Robolectric tests. reset puts the app's static fields back to their start
 * values, startMain builds a MainActivity, and idle, idleFor and waitFor run the main looper.
 * Tests call reset in setUp before anything else, because the static lists and counters outlive a
 * single test. waitFor combines real sleeping with simulated looper time, so that background
 * threads and the main-thread callbacks they post both move forward.
 */
package com.zendavia.d_manager.browser.download.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zendavia.d_manager.browser.download.manager.Acti.HistActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.CompletedFragment;
import com.zendavia.d_manager.browser.download.manager.Service.Downloader_service;

import org.junit.Assert;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the app's static state is kept between tests in one sandbox, so each test starts clean. */
public final class TestApp {
    private TestApp() {
    }

    /**
     * The start values are: no web views, tab 0, download limit 1, and empty download lists and
     * selections. The seven Downloader_service lists must already exist, since clear is called on
     * each one.
     */
    public static void reset() {
        MainActivity.webViewArrayList = null;
        MainActivity.ACTIVE_WEB_VIEW_NUMBER = 0;
        BrowseFragment.currentwebView = null;
        BrowseFragment.URL_TO_DOWNLOAD = null;
        BrowseFragment.DOWNLOAD_LIMIT = 1;
        // Grouping the download lists in one array clears them all together, so none keeps an
        // entry that the others have lost.
        for (List<?> list : new List<?>[]{Downloader_service.downloading_file_url, Downloader_service.downloading_file_id,
                Downloader_service.downloading_file_name, Downloader_service.downloading_file_total_size,
                Downloader_service.downloading_file_status, Downloader_service.downloading_file_progress,
                Downloader_service.did_user_paused}) {
            list.clear();
        }
        Downloader_service.no_of_running_downloads = 0;
        Downloader_service.total_number_of_downloads = 0;
        HistActivity.isInActionMode = false;
        HistActivity.selectedItemArrayList.clear();
        HistActivity.totalSelectedCount = 0;
        CompletedFragment.isInActionMode = false;
        CompletedFragment.selectedItemArrayList.clear();
        CompletedFragment.totalSelectedCount = 0;
    }

    /** MainActivity as Splash opens it, shown on screen. */
    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs the transactions and posts queued during start-up, so the first fragment is in
        // place when this returns.
        idle();
        return activity;
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Runs every task already due on the main looper without moving the clock. Delayed posts wait
     * for idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until background work (downloads, tasks, requests) has done, at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
        // The condition is tested before each pass, so a condition that is already true returns at
        // once. Each pass sleeps 20 ms of real time so worker threads can progress, then advances
        // the looper clock by 20 ms to run the callbacks they posted. 500 passes of 20 ms give the
        // 10 s cap.
        for (int i = 0; !done.getAsBoolean(); i++) {
            Assert.assertTrue("waited 10 s", i < 500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed and looping on.
                throw new AssertionError(e);
            }
            idleFor(20);
        }
    }
}
