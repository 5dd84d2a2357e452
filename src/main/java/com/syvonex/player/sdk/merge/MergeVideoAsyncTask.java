package com.syvonex.player.sdk.merge;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is responsible for calling wrapper class change video and run async changes, instead of
 * the listener provided 'VideoMergeListener' handling change progression and registering
 * the result.
 */
public class MergeVideoAsyncTask extends AsyncTask<String, Integer, String> {
    public static final String TAG = "MergeVideoAsyncTask";

    @Nullable
    private VideoMergeListener videoMergeListener;
    private VideoMerger merger;
    private final String destinationPath;

    public MergeVideoAsyncTask(@Nullable VideoMergeListener videoMergeListener,
                               String destinationPath) {
        this.videoMergeListener = videoMergeListener;
        this.destinationPath = destinationPath;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... videoPaths) {
        // Empty input calls onError on the background thread and returns null, so onPostExecute
        // calls no onFinished.
        if (videoPaths == null || videoPaths.length < 1) {
            if(videoMergeListener != null)
                videoMergeListener.onError(new IllegalArgumentException("Please provide at least 1 file paths. "));
            return null;
        }
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(videoPaths));
        try {
            merger = new VideoMerger(paths, new File(destinationPath), 1);
            merger.setListener(new VideoMerger.ChangeListener() {
                @Override
                public void onProgressUpdate(int percentage) {
                    // Forwards the value to onProgressUpdate on the main thread. onCancelled runs
                    // only once doInBackground has returned, so a cancel stops the merger here.
                    publishProgress(percentage);
                    if (isCancelled()) {
                        merger.stop();
                    }
                }

                @Override
                public void onStarted() {
                    if (videoMergeListener != null)
                        videoMergeListener.onStarted();
                }
            });
            merger.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are not reported after a cancel, since onCancelled reports onCanceled
            // instead.
            if (videoMergeListener != null && !isCancelled()) {
                videoMergeListener.onError(e);
            }
            return null;
        }
        return destinationPath;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (videoMergeListener != null)
            videoMergeListener.onProgressUpdate(values[0]);
    }

    @Override
    protected void onCancelled() {
        // merger is null if the task was cancelled before doInBackground created it.
        if (merger != null) {
            merger.stop();
        }
        if (videoMergeListener != null)
            videoMergeListener.onCanceled();
    }

    @Override
    protected void onPostExecute(String result) {
        if (videoMergeListener != null && !isCancelled() && result != null) {
            videoMergeListener.onFinished(result);
        }
    }
}
