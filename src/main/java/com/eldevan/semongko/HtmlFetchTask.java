/*
 * Fetches the status page at the root of a stream's host off the main thread and hands it, on the
 * main thread, to the one listener its constructor set. doInBackground yields the page as
 * ISO-8859-1 text, or null on any failure; a non-200 answer also keeps its status in errorCode,
 * which only the ResultHandler path reports.
 */
package com.eldevan.semongko;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the Shoutcast server that serves a stream; the parameter is
 * the stream's URL.
 */
class HtmlFetchTask extends InfoFetchTask<String, String> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    private InfoFetchListener<String> fetchListener;
    private ResultHandler resultHandler;
    private ShoutcastInfoListener shoutcastInfoListener;
    // The HTTP status of a failed fetch, or -1 when the server could not be read.
    private int errorCode = -1;

    HtmlFetchTask(InfoFetchListener<String> listener) {
        this.fetchListener = listener;
    }

    HtmlFetchTask(ResultHandler handler) {
        this.resultHandler = handler;
    }

    HtmlFetchTask(ShoutcastInfoListener listener) {
        this.shoutcastInfoListener = listener;
    }

    @Override
    protected String doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer other agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so the page can pass the limit by less than
            // one buffer: 16383 bytes held plus a full 4096-byte read gives 20479.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            return page.toString("ISO-8859-1");
        } catch (IOException | RuntimeException e) {
            // A failure here leaves errorCode at -1, even after a 200 status was read.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String html) {
        // Each constructor sets one listener, so only one branch runs.
        if (fetchListener != null) {
            fetchListener.infoFetched(html);
        } else if (resultHandler != null) {
            if (html == null) {
                resultHandler.onError(errorCode);
            } else {
                resultHandler.onHtmlResult(ShoutcastInfo.getShoutcastInfoFromHtml(html), html);
            }
        } else if (shoutcastInfoListener != null) {
            ShoutcastInfo info = ShoutcastInfo.getShoutcastInfoFromHtml(html);
            // A page that gives no status still reaches the listener, as an empty one.
            shoutcastInfoListener.onTaskCompleted(info != null ? info : ShoutcastInfo.empty());
        }
    }
}
