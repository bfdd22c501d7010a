/*
 * Holds one completed download: its File, name, size, URI string, duration and an optional
 * thumbnail. File, size and URI are fixed at construction, while the name, duration and thumbnail
 * can be changed later through setters.
 */
package com.zendavia.d_manager.browser.download.manager.MOd;

import android.graphics.Bitmap;

import java.io.File;

public class CompletedDownlaodsData {

    private String fileName;
    private long fileSize;
    private String fileUri;
    private File file;
    /**
     * Not a constructor argument, so it stays null until setFileThumbnailBitmap is called.
     */
    private Bitmap fileThumbnailBitmap;
    private long fileDuration;

    public CompletedDownlaodsData(File file, String fileName, long fileSize, String fileUri, long fileDuration) {
        this.file = file;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileUri = fileUri;
        this.fileDuration = fileDuration;
    }

    public void setFileThumbnailBitmap(Bitmap fileThumbnailBitmap) {
        this.fileThumbnailBitmap = fileThumbnailBitmap;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileUri() {
        return fileUri;
    }

    public Bitmap getFileThumbnailBitmap() {
        return fileThumbnailBitmap;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public File getFile() {
        return file;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
