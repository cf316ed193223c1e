package com.eldevan.semongko;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info. Each task reports to the listener it was made with, from
 * onPostExecute on the main thread; a cancelled task reports nothing.
 */
abstract class InfoFetchTask<P, R> extends AsyncTask<P, Void, R> {
    /** Receives the fetched result, or null when the fetch failed. */
    interface InfoFetchListener<T> {
        void infoFetched(T result);
    }

    /**
     * Receives a fetched result: file tags through onResult, a status page through onHtmlResult
     * (the parsed status, null when the page holds none, and the page itself), a failure through
     * onError with its code.
     */
    interface ResultHandler {
        void onResult(Object result);

        /**
         * HtmlFetchTask passes the HTTP status, or -1 when the server could not be read.
         */
        void onError(int code);

        /**
         * Both are typed Object; HtmlFetchTask passes a ShoutcastInfo and the page String.
         */
        void onHtmlResult(Object status, Object html);
    }
}
