// Replacement for the PRDownloader library (not served by any registry): small HttpURLConnection downloader.
package com.downloader;

/**
 * Unlike PRDownloader's request, this one cannot take a start-or-resume or pause listener.
 */
public class DownloadRequest {
    final String url;
    final String dirPath;
    final String fileName;
    OnProgressListener onProgressListener;
    OnCancelListener onCancelListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        this.onProgressListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        this.onCancelListener = listener;
        return this;
    }

    /** Starts the download in the background and returns its new id (status RUNNING at once). */
    public int start(OnDownloadListener listener) {
        return PRDownloader.start(this, listener);
    }
}
