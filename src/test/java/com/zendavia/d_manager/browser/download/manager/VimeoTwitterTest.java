/*
 * Tests the Vimeo and Twitter download flows end to end against StandInServer, which is built over
 * a temporary folder that each test fills with files. setUp resets static state, starts the
 * server, grants storage permissions and opens MainActivity; tearDown stops the server. openVimeo
 * and tweet drive the real views. startedService waits for the queued Downloader_service intent,
 * and assertLands runs that service and compares the saved file byte for byte with what was
 * written.
 */
package com.zendavia.d_manager.browser.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;
import com.zendavia.d_manager.browser.download.manager.Frag.BrowseFragment;
import com.zendavia.d_manager.browser.download.manager.MOd.VimeoDownloadFileData;
import com.zendavia.d_manager.browser.download.manager.MOd.VimeoDownloadFileSubData;
import com.zendavia.d_manager.browser.download.manager.Service.Downloader_service;
import com.zendavia.d_manager.browser.download.manager.Util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VimeoTwitterTest {
    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so files written by
     * one test never appear in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        server = new StandInServer(tmp.getRoot());
        server.start();
        // Granted before MainActivity starts, so any storage permission check on the download path
        // already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = TestApp.startMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 12: a vimeo.com/<digits> page lists each quality with its size; a row queues that file, which lands. */
    @Test
    public void vimeoQualityRowDownloads() throws Exception {
        // 5 << 20 is 5 × 1,048,576 bytes and 1 << 20 is 1,048,576 bytes, which the rows expect as
        // 05.00MB and 01.00MB.
        byte[] data = file("vimeo/123/360p.mp4", 5 << 20);
        file("vimeo/123/720p.mp4", 1 << 20);
        // The asserts below expect this text as the video name and as the saved file name
        // Clip.mp4.
        Files.write(new File(tmp.getRoot(), "vimeo/123/title.txt").toPath(), "Clip".getBytes());
        assertEquals(View.VISIBLE, openVimeo("123"));
        activity.findViewById(R.id.download_btn_arrow).performClick();
        // Rows fill in after background requests, so the dialog is polled. The expected string is
        // the rowsText format (quality, space, size, comma) for each row, with 360p first.
        TestApp.waitFor(() -> "360p 05.00MB,720p 01.00MB,".equals(rowsText()));
        // The first row is the 360p one, so the queued URL must end in 360p.mp4.
        rows().getChildAt(0).performClick();
        Intent intent = startedService();
        assertEquals("https://player.vimeo.com/files/vimeo/123/360p.mp4", intent.getStringExtra("key"));
        assertEquals("Clip", intent.getStringExtra("videoName"));
        // The file is saved under the title plus .mp4, not under the server's name 360p.mp4.
        assertLands(intent, "Clip.mp4", data);
    }

    /** Job 12: an id the stand-in lacks shows the error toast; a vimeo page not ending in digits shows no button. */
    @Test
    public void vimeoFailures() {
        // "channels" is not all digits, so no button is shown. 999 is all digits but no files were
        // written for it, so the fetch fails and only the error toast appears.
        assertEquals(View.GONE, openVimeo("channels"));
        assertEquals(View.VISIBLE, openVimeo("999"));
        activity.findViewById(R.id.download_btn_arrow).performClick();
        TestApp.waitFor(() -> "Something went wrong please Try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A null next service start shows that no download was queued after the failure.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Job 13: a tweet link the resolver knows is queued under the resolved URL and the file lands. */
    @Test
    public void twitterLinkDownloads() throws Exception {
        byte[] data = file("twitter/42.mp4", 300_000);
        tweet("https://twitter.com/someone/status/42");
        Intent intent = startedService();
        // The queued URL is the resolver's answer rather than the tweet link, and it ends in the
        // path the test wrote, twitter/42.mp4.
        assertEquals("https://cdn.video4est.com/files/twitter/42.mp4", intent.getStringExtra("key"));
        assertLands(intent, "42.mp4", data);
    }

    /** Job 13: text without twitter.com is refused; an unreachable resolver reopens Browse with "Loading Video Page". */
    @Test
    public void twitterFailures() {
        // The toast is read with no waiting, so a link without twitter.com is refused at once,
        // before any request.
        tweet("https://example.com/someone/status/42");
        assertEquals("Empty video link or invalid video link", ShadowToast.getTextOfLatestToast());
        // The fragment shown now is kept so the test can later prove it was replaced. Stopping the
        // server then makes the resolver unreachable.
        Object before = TestApp.shown(activity);
        server.stop();
        tweet("https://twitter.com/someone/status/42");
        TestApp.waitFor(() -> "Loading Video Page".equals(ShadowToast.getTextOfLatestToast()));
        // assertNotSame compares identity, so even if a BrowseFragment was already shown, a new
        // instance must replace it.
        assertNotSame(before, TestApp.shown(activity));
        assertTrue(TestApp.shown(activity) instanceof BrowseFragment);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Job 12: NetworkUtils reads title, URL and quality per file from a config, and no rows from an empty one. */
    @Test
    public void networkUtilsParsesConfig() throws Exception {
        file("vimeo/7/240p.mp4", 10);
        file("vimeo/7/1080p.mp4", 10);
        // An empty folder for id 8 must yield an empty list rather than null or an error.
        new File(tmp.getRoot(), "vimeo/8").mkdirs();
        VimeoDownloadFileData config = NetworkUtils.getVimeoDownloadablelist("https://player.vimeo.com/video/7/config");
        StringBuilder s = new StringBuilder(config.getFileanme());
        for (VimeoDownloadFileSubData f : config.getVimeoDownloadFileSubDataList()) {
            s.append(' ').append(f.getResolution()).append('=').append(f.getUrl());
        }
        // No title.txt exists for id 7, so the expected name is just 7. The order 1080p before
        // 240p follows the string order of the names, not the order in which the files were
        // written.
        assertEquals("7 1080p=https://player.vimeo.com/files/vimeo/7/1080p.mp4 240p=https://player.vimeo.com/files/vimeo/7/240p.mp4",
                s.toString());
        assertTrue(NetworkUtils.getVimeoDownloadablelist("https://player.vimeo.com/video/8/config")
                .getVimeoDownloadFileSubDataList().isEmpty());
    }

    /**
     * Random content makes the byte-for-byte compare meaningful, because a truncated, shifted or
     * padded copy cannot match by chance. The parent folders are created so that paths such as
     * vimeo/123 need not exist beforehand.
     */
    private byte[] file(String path, int size) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        Files.write(f.toPath(), data);
        return data;
    }

    /**
     * A Robolectric WebView fetches nothing on loadUrl and fires no callbacks. So onPageFinished
     * is called by hand on the installed client, and that call decides whether the download button
     * shows. The method returns the button's visibility.
     */
    private int openVimeo(String last) {
        String url = "https://vimeo.com/" + last;
        BrowseFragment.currentwebView.loadUrl(url);
        shadowOf(BrowseFragment.currentwebView).getWebViewClient().onPageFinished(BrowseFragment.currentwebView, url);
        TestApp.idle();
        return activity.findViewById(R.id.download_btn).getVisibility();
    }

    /**
     * idle only runs what the click posted. Background work started by the click still needs
     * waitFor in the caller.
     */
    private void tweet(String link) {
        activity.findViewById(R.id.twitter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.down_editt)).setText(link);
        dialog.findViewById(R.id.pop_download_btnn).performClick();
        TestApp.idle();
    }

    /**
     * The row list is found from the latest dialog through a size view: its parent is the row and
     * the row's parent is the list. Before any row exists the view is missing, and null is
     * returned.
     */
    private ViewGroup rows() {
        View size = ShadowDialog.getLatestDialog().findViewById(R.id.tv_video_size);
        return size == null ? null : (ViewGroup) size.getParent().getParent();
    }

    private String rowsText() {
        StringBuilder s = new StringBuilder();
        // rows() is looked up again on every pass, so a list that fills in late is re-read. With
        // no rows the result is the empty string.
        for (int i = 0; rows() != null && i < rows().getChildCount(); i++) {
            View row = rows().getChildAt(i);
            s.append(((TextView) row.findViewById(R.id.tv_pixel_quality)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_video_size)).getText()).append(',');
        }
        return s.toString();
    }

    private Intent startedService() {
        // The one-element array lets the lambda hand the intent back. Each poll consumes one
        // recorded start, so the first non-null start is the one kept.
        Intent[] intent = new Intent[1];
        TestApp.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        return intent[0];
    }

    private void assertLands(Intent intent, String name, byte[] data) throws Exception {
        // Service starts are only recorded, so the service is built here and its onStartCommand is
        // called with the caught intent (flags 0, start id 1).
        Robolectric.buildService(Downloader_service.class, intent).create().startCommand(0, 1);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DOWNLOADER/" + name);
        // The test waits until the length equals the written size, then compares every byte, so a
        // different file of the same size still fails.
        TestApp.waitFor(() -> file.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }
}
