/*
 * Plain value holder for one history list row: the constructor sets all four fields once, and they
 * are only read back through the getters.
 */
package com.zendavia.d_manager.browser.download.manager.MOd;

/**
 * One row of the history list: a visited page, or a date header (title "Date").
 */
public class HistoryItem {
    private int id;
    private String title;
    private String url;
    private String date;

    public HistoryItem(int id, String title, String url, String date) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDate() {
        return date;
    }
}
