package com.prinemex.youssou;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback mCallback;

    public FileDeleteTask(FileDeleteCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mCallback.onResult(success);
    }
}
