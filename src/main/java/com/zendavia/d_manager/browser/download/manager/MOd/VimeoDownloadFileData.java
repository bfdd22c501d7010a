/*
 * Groups one file name with the list of resolution variants available for it.
 */
package com.zendavia.d_manager.browser.download.manager.MOd;

import java.util.ArrayList;

public class VimeoDownloadFileData {
    private String fileanme;
    private ArrayList<VimeoDownloadFileSubData> vimeoDownloadFileSubDataList;

    public VimeoDownloadFileData(String filename, ArrayList<VimeoDownloadFileSubData> vimeoDownloadFileSubDataList) {
        this.fileanme = filename;
        this.vimeoDownloadFileSubDataList = vimeoDownloadFileSubDataList;
    }

    public String getFileanme() {
        return fileanme;
    }

    public ArrayList<VimeoDownloadFileSubData> getVimeoDownloadFileSubDataList() {
        // Returns the same list passed to the constructor, so changes made through it are seen by
        // every holder.
        return vimeoDownloadFileSubDataList;
    }
}
