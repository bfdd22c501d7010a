/*
 * Callbacks through which a WebView host reports page start and finish, resource loads, progress
 * and download requests.
 */
package com.zendavia.d_manager.browser.download.manager.inter;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewCallBacks {



    void onLoadResourceCalled(WebView view, String url);

    /**
     * A download request carries only its URL, user agent and content length.
     */
    void downLoadListenerCalled(String url, String userAgent, long contentLength);

    void updateProgress(int process);

    void pageLoadingFinished(WebView view, String url);

    void pageLoadingStarted(String url, Bitmap favicon);


}
