/*
 * Every engine event is forwarded through the callBacks field, read at event time through
 * MyWebView.this. Swapping the receiver with setCurruntInstanceOfBrowserFragment therefore
 * redirects all later events without registering new clients. Page finish writes the history row
 * before the callback runs.
 */
package com.zendavia.d_manager.browser.download.manager.WebView;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendavia.d_manager.browser.download.manager.Dat.HistoryContract;
import com.zendavia.d_manager.browser.download.manager.Dat.HistoryDataBaseHelper;
import com.zendavia.d_manager.browser.download.manager.inter.WebViewCallBacks;

/**
 * One browser tab. It reports the engine's page, resource, progress and download events to the
 * BrowseFragment now showing it, and records every finished page in the history table.
 */
public class MyWebView extends WebView {
    /**
     * Replaced whenever another BrowseFragment takes over this tab; the clients below always read
     * the current value.
     */
    private WebViewCallBacks callBacks;

    public MyWebView(Context context, WebViewCallBacks callBacks) {
        super(context);
        this.callBacks = callBacks;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MyWebView.this.callBacks.pageLoadingStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The blank page used for the home screen is never written to history.
                if (!"about:blank".equals(url)) {
                    ContentValues values = new ContentValues();
                    // A page without a title leaves the title column out of the insert.
                    if (view.getTitle() != null) {
                        values.put(HistoryContract.HistoryEntry.COLOUMN_TITLE, view.getTitle());
                    }
                    values.put(HistoryContract.HistoryEntry.COLOUMN_URL, url);
                    values.put(HistoryContract.HistoryEntry.COLOUMN_TIME_IN_MILLISECONDS, System.currentTimeMillis());
                    // A helper is opened and closed for every finished page, so no database handle
                    // is held between pages.
                    HistoryDataBaseHelper dataBaseHelper = new HistoryDataBaseHelper(getContext());
                    dataBaseHelper.getWritableDatabase().insert(HistoryContract.HistoryEntry.TABLE_NAME, null, values);
                    dataBaseHelper.close();
                }
                // Runs after the insert, so a receiver that reads history here already finds this
                // page.
                MyWebView.this.callBacks.pageLoadingFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                MyWebView.this.callBacks.onLoadResourceCalled(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                MyWebView.this.callBacks.updateProgress(newProgress);
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only URL, user agent and length are passed on; the MIME type and content
                // disposition are dropped.
                MyWebView.this.callBacks.downLoadListenerCalled(url, userAgent, contentLength);
            }
        });
    }

    public void setCurruntInstanceOfBrowserFragment(WebViewCallBacks callBacks) {
        this.callBacks = callBacks;
    }
}
