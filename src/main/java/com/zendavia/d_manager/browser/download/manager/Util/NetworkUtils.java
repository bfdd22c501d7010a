/*
 * Two blocking HTTP helpers. One downloads Vimeo's player config JSON and turns it into a title
 * plus the progressive files' URLs and quality labels. The other asks a server for a file's length
 * with a HEAD request. Both open an HttpURLConnection and disconnect it in finally, so the
 * connection is released even when reading or parsing fails.
 */
package com.zendavia.d_manager.browser.download.manager.Util;

import com.zendavia.d_manager.browser.download.manager.MOd.VimeoDownloadFileData;
import com.zendavia.d_manager.browser.download.manager.MOd.VimeoDownloadFileSubData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Blocking network calls for the Vimeo download dialog; run them off the main thread.
 */
public class NetworkUtils {

    /**
     * Reads the video's title and one entry per progressive file from Vimeo's player config.
     */
    public static VimeoDownloadFileData getVimeoDownloadablelist(String configUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1, so the whole body is buffered before parsing, whatever
            // its length.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            JSONObject config = new JSONObject(body.toString("UTF-8"));
            // Any missing key or wrong type along request.files.progressive throws JSONException;
            // one bad entry fails the whole call instead of being skipped.
            JSONArray progressive = config.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
            ArrayList<VimeoDownloadFileSubData> files = new ArrayList<>();
            for (int i = 0; i < progressive.length(); i++) {
                JSONObject file = progressive.getJSONObject(i);
                files.add(new VimeoDownloadFileSubData(file.getString("url"), file.getString("quality")));
            }
            return new VimeoDownloadFileData(config.getJSONObject("video").getString("title"), files);
        } catch (JSONException e) {
            // Wraps parse errors so callers deal with a single checked exception type for both
            // network and format failures.
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The file's length in bytes as the server states it, null when it does not.
     */
    public static Long fetchfileSize(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            // Any error status from 400 up becomes an IOException carrying the code, e.g. "HTTP
            // 404".
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long length = connection.getContentLengthLong();
            // getContentLengthLong gives -1 when no Content-Length header is present, turned into
            // null here.
            return length < 0 ? null : length;
        } finally {
            connection.disconnect();
        }
    }
}
