// Replacement for the PRDownloader library (not served by any registry): small HttpURLConnection downloader.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
