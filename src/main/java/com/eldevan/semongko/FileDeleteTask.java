package com.eldevan.semongko;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, and tells the listener on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
    public interface FileDeleteListener
    {
        void onResult (boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask (final FileDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground (final String... paths)
    {
        // Only the first path is used; File.delete returns false, not an exception, when nothing
        // is removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute (final Boolean success)
    {
        // Runs on the main thread, so the listener may touch views.
        listener.onResult(success);
    }
}
