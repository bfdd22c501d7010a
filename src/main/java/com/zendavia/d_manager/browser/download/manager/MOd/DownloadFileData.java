/*
 * Describes one download by file name, byte size, source URL and a status string, and formats the
 * size for display.
 */
package com.zendavia.d_manager.browser.download.manager.MOd;

import java.text.DecimalFormat;

public class DownloadFileData {

    String urlString;
    String filename;
    int fileSize;   //in bytes
    String status;

    public DownloadFileData(String filename, int fileSize, String urlString, String status){
        this.filename = filename;
        this.fileSize = fileSize;
        this.urlString = urlString;
        this.status = status;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrlString() {
        return urlString;
    }

    public String getFileSize() {
        // Divides by 1,000,000 and pads to at least two integer and exactly two fraction digits:
        // 2,500,000 bytes gives "02.50 MB", and 123,456,789 gives "123.46 MB".
        DecimalFormat df = new DecimalFormat("00.00");
        return df.format(fileSize/(double)(1000000)) + " MB";
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
