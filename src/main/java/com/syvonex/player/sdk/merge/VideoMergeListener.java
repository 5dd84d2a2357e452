package com.syvonex.player.sdk.merge;

/**
 * Notifies state of merging, triggered in {@link MergeVideoAsyncTask}
 */
public interface VideoMergeListener {
    /**
     * Triggered when the merger starts merging.
     */
    void onStarted();

    /**
     * Notifies merging percentage completed.
     * @param percentage merging progress in percent
     */
    void onProgressUpdate(int percentage);

    /**
     * Triggered in doInBackground of {@link MergeVideoAsyncTask}
     * @param e the error that occurred
     */
    void onError(Exception e);

    /**
     * Triggered in onCancelled of {@link MergeVideoAsyncTask}
     */
    void onCanceled();

    /**
     * Triggered in onPostExecute of {@link MergeVideoAsyncTask}
     * @param path path of the merged video
     */
    void onFinished(String path);
}
