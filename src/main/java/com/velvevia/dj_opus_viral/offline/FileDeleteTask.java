/*
 * Deletes the given paths on a background thread and passes one combined result to an optional
 * callback on the main thread.
 */
package com.velvevia.dj_opus_viral.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Plain &= still tries every path after a failure: if a fails and b succeeds, b is
            // gone and false is reported; no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
