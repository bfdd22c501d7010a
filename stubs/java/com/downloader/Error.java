// Replacement for the PRDownloader library (not served by any registry): small HttpURLConnection downloader.
package com.downloader;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
