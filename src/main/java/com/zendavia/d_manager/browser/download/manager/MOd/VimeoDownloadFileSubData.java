/*
 * One resolution variant of a file, with its URL and an optional size text.
 */
package com.zendavia.d_manager.browser.download.manager.MOd;

public class VimeoDownloadFileSubData {
    private String resolution;   //240p,480p
    /**
     * Kept as display text and null until setFileSize is called, since the constructor does not
     * set it.
     */
    private String fileSize;
    private String url;

    public VimeoDownloadFileSubData(String url, String res) {
        this.url = url;
        this.resolution = res;
    }

    public String getResolution() {
        return resolution;
    }

    public String getUrl() {
        return url;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
