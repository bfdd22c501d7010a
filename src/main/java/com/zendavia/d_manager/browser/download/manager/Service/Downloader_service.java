/*
 * Runs downloads through PRDownloader and mirrors each one in static parallel lists that other
 * screens read and edit directly. onStartCommand hands the URL and optional name to startDownload,
 * which builds the file name, starts the download, appends one entry to every list and recounts.
 * Each DownloadCallbacks then finds its row by download id to update progress, drop the row on
 * completion or record the status on error. Every change ends in a broadcast. Because rows are
 * found with indexOf on the id list, all lists must be changed at the same index together.
 */
package com.zendavia.d_manager.browser.download.manager.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.zendavia.d_manager.browser.download.manager.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Downloads each URL it is started with ("key", optional "videoName") into
 * Downloads/DOWNLOADER. Entry i of the seven lists describes one download; a finished download
 * leaves all seven at its index. Listeners of "adapter_downloader_service" get CODE 1 to redraw
 * and CODE 2 when the number of downloads changed.
 */
public class Downloader_service extends Service {
    public static ArrayList<String> downloading_file_url = new ArrayList<>();
    public static ArrayList<Integer> downloading_file_id = new ArrayList<>();
    public static ArrayList<String> downloading_file_name = new ArrayList<>();
    public static ArrayList<String> downloading_file_total_size = new ArrayList<>();
    public static ArrayList<String> downloading_file_status = new ArrayList<>();
    public static ArrayList<Integer> downloading_file_progress = new ArrayList<>();
    /**
     * Appended as false for every new download; nothing in this class reads or changes it
     * afterwards.
     */
    public static ArrayList<Boolean> did_user_paused = new ArrayList<>();
    /**
     * Recomputed by countsChanged as the number of rows whose status text is exactly "RUNNING".
     */
    public static int no_of_running_downloads = 0;
    /**
     * After countsChanged this equals the size of downloading_file_id.
     */
    public static int total_number_of_downloads = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("key")) {
            startDownload(intent.getStringExtra("key"), intent.getStringExtra("videoName"));
        }
        // If the system kills the service it is not restarted on its own, so no download is
        // started again without a new start command.
        return START_NOT_STICKY;
    }

    /**
     * The file is named after the given name, or the name guessed from the URL, and always ends
     * with the URL's extension, e.g. "clip" for ".../v.mp4" gives "clip.mp4".
     */
    private void startDownload(String url, String videoName) {
        // getFileExtensionFromUrl returns an empty string when the URL has no extension, e.g.
        // ".../watch"; the check below then leaves the name as it is.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String fileName = videoName != null ? videoName
                : URLUtil.guessFileName(url, null, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        if (!extension.isEmpty() && !fileName.endsWith("." + extension)) {
            fileName = fileName + "." + extension;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.download_dir_name));

        DownloadCallbacks callbacks = new DownloadCallbacks();
        // start() returns the id that the callbacks need for their row lookups. Callbacks run on
        // the main thread, and this method runs there too, so none can fire before the rows below
        // are appended.
        callbacks.id = PRDownloader.download(url, directory.getPath(), fileName)
                .setOnProgressListener(callbacks)
                .setOnCancelListener(callbacks)
                .start(callbacks);

        downloading_file_url.add(url);
        downloading_file_id.add(callbacks.id);
        downloading_file_name.add(fileName);
        downloading_file_total_size.add(sizeText(0));
        // Stored as the status enum's text, which countsChanged compares with "RUNNING".
        downloading_file_status.add(PRDownloader.getStatus(callbacks.id).toString());
        downloading_file_progress.add(0);
        did_user_paused.add(false);
        countsChanged();
    }

    private void countsChanged() {
        total_number_of_downloads = downloading_file_id.size();
        no_of_running_downloads = 0;
        // Counts only rows still in the lists, so finished downloads, already removed, are never
        // counted.
        for (String status : downloading_file_status) {
            if (status.equals("RUNNING")) {
                no_of_running_downloads++;
            }
        }
        broadcast(2);
        broadcast(1);
    }

    private void broadcast(int code) {
        sendBroadcast(new Intent("adapter_downloader_service").putExtra("CODE", code));
    }

    private static String sizeText(long bytes) {
        // Converts bytes to binary megabytes with two decimals, e.g. 1572864 bytes gives 1.5,
        // shown as "1.50MB"; 0 gives "0.00MB".
        return new DecimalFormat("0.00").format(bytes / (1024.0 * 1024)) + "MB";
    }

    /**
     * Runs on the main thread. A row that the progress screen removed (stop or restart) is no
     * longer found by its id and is left alone.
     */
    private class DownloadCallbacks implements OnProgressListener, OnDownloadListener, OnCancelListener {
        /**
         * Set by startDownload from start()'s return value, after this object has been built.
         */
        int id;

        @Override
        public void onProgress(Progress progress) {
            int index = downloading_file_id.indexOf(id);
            if (index < 0) {
                return;
            }
            // An unknown total reported as zero would divide by zero, so progress is left
            // unchanged then. The product is taken in long before dividing: 5 MB of 20 MB gives
            // 25.
            if (progress.totalBytes > 0) {
                downloading_file_progress.set(index, (int) (progress.currentBytes * 100 / progress.totalBytes));
            }
            // Shows received and total size, e.g. "5.00MB / 20.00MB", even when the total is
            // unknown.
            downloading_file_total_size.set(index, sizeText(progress.currentBytes) + " / " + sizeText(progress.totalBytes));
            broadcast(1);
        }

        @Override
        public void onDownloadComplete() {
            int index = downloading_file_id.indexOf(id);
            if (index < 0) {
                return;
            }
            // Removes the same index from all seven lists, keeping them aligned for the other
            // rows' lookups.
            downloading_file_url.remove(index);
            downloading_file_id.remove(index);
            downloading_file_name.remove(index);
            downloading_file_total_size.remove(index);
            downloading_file_status.remove(index);
            downloading_file_progress.remove(index);
            did_user_paused.remove(index);
            countsChanged();
        }

        /**
         * A stop on the progress screen has already removed the row: only the counts change.
         */
        @Override
        public void onCancel() {
            countsChanged();
        }

        /**
         * The row stays with the status UNKNOWN, so the progress screen offers a restart.
         */
        @Override
        public void onError(Error error) {
            int index = downloading_file_id.indexOf(id);
            if (index < 0) {
                return;
            }
            // Takes whatever status PRDownloader now reports for this id rather than setting one
            // itself.
            downloading_file_status.set(index, PRDownloader.getStatus(id).toString());
            countsChanged();
        }
    }
}
