/*
 * Robolectric tests run the download service against a local HTTPS server that serves random bytes
 * from a temporary folder at a set rate. They read the service's static parallel lists (URLs,
 * names, size texts, statuses, progress, pause flags, ids) and counters directly. queue() starts
 * the service with a "key" URL and an optional "videoName" and idles the main looper. Tests then
 * throttle or release the server, poll with TestApp.waitFor until the lists change, and compare
 * the file that landed in Downloads/DOWNLOADER with the bytes served. UI tests open the progress
 * tab and act through its ListView rows, play, pause and close buttons, dialogs and toasts.
 */
package com.zendavia.d_manager.browser.download.manager;

import static com.zendavia.d_manager.browser.download.manager.Service.Downloader_service.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Acti.SettActivity;
import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.Frag.Progress_Fragment;
import com.zendavia.d_manager.browser.download.manager.Service.Downloader_service;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // url() reads the port back with getPort(), so every URL points at the port this server
        // actually uses.
        server = new StandInServer(tmp.getRoot(), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 11's end: a queued URL enters the seven lists and lands as videoName.mp4 with the served bytes. */
    @Test
    public void queuedUrlLandsUnderGivenName() throws Exception {
        byte[] bytes = serve("v", 100_000);
        // At 50000 bytes per second the 100000-byte file takes about two seconds, so the lists can
        // be read while the entry is still RUNNING at 0%.
        server.setBytesPerSecond(50_000);
        queue("v", "my-clip");
        // "my-clip" gains the .mp4 extension, and the size text is 0.00MB because nothing has
        // arrived yet.
        assertEquals(List.of(url("v"), "my-clip.mp4", "0.00MB", "RUNNING", 0, false, 1, 1),
                List.of(downloading_file_url.get(0), downloading_file_name.get(0), downloading_file_total_size.get(0),
                        downloading_file_status.get(0), downloading_file_progress.get(0), did_user_paused.get(0),
                        downloading_file_id.size(), total_number_of_downloads));
        // The throttle is released before waiting; an empty id list marks the download as finished
        // and removed.
        server.setBytesPerSecond(0);
        TestApp.waitFor(() -> downloading_file_id.isEmpty());
        assertArrayEquals(bytes, landed("my-clip.mp4"));
    }

    /** Job 14: two downloads progress, each finished one leaves the lists and counters, files complete, CODE 1 and 2 sent. */
    @Test
    public void twoDownloadsProgressAndLeaveLists() throws Exception {
        byte[] a = serve("a", 60_000);
        byte[] b = serve("b", 400_000);
        // At 60000 bytes per second a finishes in about a second while b, 400000 bytes, is still
        // running.
        server.setBytesPerSecond(60_000);
        queue("a", null);
        queue("b", null);
        assertEquals(2, total_number_of_downloads);
        TestApp.waitFor(() -> downloading_file_progress.size() == 2 && downloading_file_progress.get(1) > 0 && downloading_file_progress.get(0) > 0);
        // b's size text reads "downloaded / total": 400000 / 1048576 ≈ 0.381, shown as 0.38MB.
        assertTrue(downloading_file_total_size.get(1), downloading_file_total_size.get(1).matches("0\\.\\d\\dMB / 0\\.38MB"));
        // When a finishes its entry is removed, so b moves to index 0 and both counters drop to 1.
        TestApp.waitFor(() -> downloading_file_id.size() == 1);
        assertEquals(List.of(url("b"), "b.mp4", 1, 1), List.of(downloading_file_url.get(0), downloading_file_name.get(0),
                total_number_of_downloads, no_of_running_downloads));
        assertArrayEquals(a, landed("a.mp4"));
        server.setBytesPerSecond(0);
        TestApp.waitFor(() -> downloading_file_id.isEmpty());
        assertTrue(downloading_file_url.isEmpty() && downloading_file_name.isEmpty() && downloading_file_total_size.isEmpty()
                && downloading_file_status.isEmpty() && downloading_file_progress.isEmpty() && did_user_paused.isEmpty());
        assertEquals(List.of(0, 0), List.of(total_number_of_downloads, no_of_running_downloads));
        assertArrayEquals(b, landed("b.mp4"));
        // Collects the distinct CODE values of the service's broadcasts; both 1 and 2 must have
        // been sent during the run.
        assertEquals(List.of(1, 2), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "adapter_downloader_service".equals(i.getAction())).map(i -> i.getIntExtra("CODE", 0))
                .distinct().sorted().collect(Collectors.toList()));
    }

    /** Job 15: rows show name, size text, percent; user pause holds, resume finishes; stop cancels and removes the row. */
    @Test
    public void progressRowsPauseResumeAndStop() throws Exception {
        byte[] a = serve("a", 400_000);
        serve("b", 400_000);
        server.setBytesPerSecond(50_000);
        open();
        // Raising the static limit to 2 lets both downloads run at once, so the pause seen later
        // is the user's and not the limit's.
        BrowseFragment.DOWNLOAD_LIMIT = 2;
        queue("a", "first");
        queue("b", "second");
        TestApp.waitFor(() -> downloading_file_progress.get(0) > 0);
        View row = rows().getChildAt(0);
        assertEquals(List.of("RUNNING", "RUNNING"), downloading_file_status);
        assertEquals(List.of("first.mp4", downloading_file_total_size.get(0), downloading_file_progress.get(0) + "%"),
                List.of(text(row, R.id.progresss_filename), text(row, R.id.progresss_total_downloaded),
                        text(row, R.id.progresss_total_percent_downloaded)));
        // A user pause sets PAUSED, records the user flag and shows the play button.
        row.findViewById(R.id.pause_btn_progress).performClick();
        assertEquals(List.of("PAUSED", true, View.VISIBLE), List.of(downloading_file_status.get(0), did_user_paused.get(0),
                row.findViewById(R.id.play_btn_progress).getVisibility()));
        // Closing the second row asks for confirmation; confirming cancels it and removes it from
        // every list, leaving only a.
        rows().getChildAt(1).findViewById(R.id.close_download_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(List.of(url("a")), downloading_file_url);
        assertEquals(1, total_number_of_downloads);
        assertEquals(1, rows().getChildCount());
        assertEquals("PAUSED", downloading_file_status.get(0));
        // The throttle is lifted before resuming, so the paused download can run to the end.
        server.setBytesPerSecond(0);
        rows().getChildAt(0).findViewById(R.id.play_btn_progress).performClick();
        TestApp.waitFor(() -> downloading_file_id.isEmpty());
        assertArrayEquals(a, landed("first.mp4"));
        // Neither the final file nor its .temp partial may remain after the cancel.
        assertFalse(new File(dir(), "second.mp4").exists() || new File(dir(), "second.mp4.temp").exists());
        assertEquals(0, rows().getChildCount());
        assertTrue(activity.findViewById(R.id.pr_empty_view_container).isShown());
    }

    /** Job 15 limit rule: beyond the limit a download is paused, resumed when the first ends; offline and limit toasts. */
    @Test
    public void limitPausesSecondUntilFirstEnds() throws Exception {
        byte[] a = serve("a", 100_000);
        byte[] b = serve("b", 100_000);
        server.setBytesPerSecond(20_000);
        open();
        queue("a", null);
        queue("b", null);
        // With the limit not raised, the second download is queued as PAUSED while the first runs.
        rows();
        assertEquals(List.of("RUNNING", "PAUSED"), downloading_file_status);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the play button only toasts instead of resuming.
        shadowOf(cm).setActiveNetworkInfo(null);
        play(1);
        assertEquals("Check Connection !!!", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Rebinds the rows after the network is restored, before the second tap.
        Progress_Fragment.adapter_downloader_service.notifyDataSetChanged();
        play(1);
        // While the first download still runs, the limit refuses the resume; the second stays
        // PAUSED until the first ends and the service resumes it.
        assertEquals("No. of Downloads Limit Reached !!!", ShadowToast.getTextOfLatestToast());
        assertEquals("PAUSED", downloading_file_status.get(1));
        server.setBytesPerSecond(0);
        TestApp.waitFor(() -> downloading_file_id.isEmpty());
        assertArrayEquals(a, landed("a.mp4"));
        assertArrayEquals(b, landed("b.mp4"));
    }

    /** Job 15: an UNKNOWN row (its URL answered 404) restarts with its play button once the file is served. */
    @Test
    public void unknownRowRestarts() throws Exception {
        open();
        queue("late", null);
        // The file is not served yet, so the request fails and the entry becomes UNKNOWN.
        TestApp.waitFor(() -> "UNKNOWN".equals(downloading_file_status.get(0)));
        byte[] bytes = serve("late", 50_000);
        // Play on an UNKNOWN row drops the entry and asks for a new service start with the same
        // URL; Robolectric only records that start, so the test runs it through start().
        play(0);
        assertTrue(downloading_file_id.isEmpty());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(url("late"), restart.getStringExtra("key"));
        start(restart);
        TestApp.waitFor(() -> downloading_file_id.isEmpty());
        assertArrayEquals(bytes, landed("late.mp4"));
    }

    /** Job 15: with no downloads the empty view shows after 500 ms; the menu opens Settings. */
    @Test
    public void emptyViewAndSettingsMenu() {
        activity = TestApp.startMain();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_progress);
        TestApp.idle();
        View empty = activity.findViewById(R.id.pr_empty_view_container);
        assertFalse(empty.isShown());
        // The empty view appears only after a 500 ms delay, so it is hidden right after the tab
        // switch.
        TestApp.idleFor(500);
        assertTrue(empty.isShown());
        shadowOf(activity).clickMenuItem(R.id.nav_progress_settings_main);
        assertEquals(SettActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void open() {
        activity = TestApp.startMain();
        activity.findViewById(R.id.dprog).performClick();
        TestApp.idle();
    }

    /**
     * Advances the looper 50 ms so delayed list updates run before rows are read.
     */
    private ListView rows() {
        ListView list = activity.findViewById(R.id.progress_ly_listview);
        TestApp.idleFor(50);
        return list;
    }

    private void play(int row) {
        rows().getChildAt(row).findViewById(R.id.play_btn_progress).performClick();
        TestApp.idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Random contents make the byte-for-byte comparison meaningful; the file is served under the
     * name plus .mp4.
     */
    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        Files.write(new File(tmp.getRoot(), name + ".mp4").toPath(), bytes);
        return bytes;
    }

    private String url(String name) {
        return "https://localhost:" + server.getPort() + "/files/" + name + ".mp4";
    }

    private void queue(String name, String videoName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Downloader_service.class).putExtra("key", url(name));
        start(videoName == null ? intent : intent.putExtra("videoName", videoName));
    }

    private static void start(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1, then
        // idles the main looper.
        Robolectric.buildService(Downloader_service.class, intent).create().startCommand(0, 1);
        TestApp.idle();
    }

    /**
     * The folder the service writes finished files to; landed() reads them from here.
     */
    private static File dir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DOWNLOADER");
    }

    private static byte[] landed(String name) throws Exception {
        return Files.readAllBytes(new File(dir(), name).toPath());
    }
}
