// Replacement for the PRDownloader library (not served by any registry): small HttpURLConnection downloader.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
