/*
 * Exercises MergeVideoAsyncTask and VideoMerger against Robolectric's ShadowMediaExtractor. Each
 * input is a fake video whose tracks carry UTF-8 text as sample data, so the merged file can be
 * read back as a string and checked for track order. Every listener callback is appended to events
 * as a short label. The tests then compare that list to the exact order of calls they expect.
 * merge() first waits for the background work and then drains the main looper, so callbacks posted
 * to the main thread have run before any assertion.
 */
package com.syvonex.player.sdk.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MergeVideoAsyncTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Listener callbacks add to this list and the assertions read it; a copy-on-write list takes
     * adds from any thread without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so that onStarted can cancel the task that is running.
     */
    private MergeVideoAsyncTask task;
    private boolean cancelOnStart;

    /**
     * Each label holds only what the assertions compare: the percentage, the exception's simple
     * class name or the destination path.
     */
    private final VideoMergeListener listener = new VideoMergeListener() {
        @Override
        public void onStarted() {
            events.add("started");
            if (cancelOnStart) {
                // false does not interrupt the worker, so the merge ends its current input before
                // it stops, which gives "[d-video]" in the cancel test.
                task.cancel(false);
            }
        }

        @Override
        public void onProgressUpdate(int percentage) {
            events.add("progress " + percentage);
        }

        @Override
        public void onError(Exception e) {
            events.add("error " + e.getClass().getSimpleName());
        }

        @Override
        public void onCanceled() {
            events.add("canceled");
        }

        @Override
        public void onFinished(String path) {
            events.add("finished " + path);
        }
    };

    /** Registers a video with the given tracks (MIME type, then sample text) for the extractor. */
    private static String video(String name, String... tracks) {
        String path = "/videos/" + name;
        // Arguments come in MIME and sample pairs, so an odd count throws at tracks[i + 1];
        // video("a.mp4", "video/avc", "[a-video]") registers one track.
        for (int i = 0; i < tracks.length; i += 2) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, tracks[i]);
            // Each call appends one track to the same data source, so argument order sets the
            // track index the extractor reports.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format,
                    tracks[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return path;
    }

    private String merge(String... paths) throws Exception {
        String destination = new File(folder.getRoot(), "merged.mp4").getPath();
        task = new MergeVideoAsyncTask(listener, destination);
        task.execute(paths);
        // Waits for doInBackground to end, with a time limit so a hung merge fails the test
        // instead of blocking it.
        task.get(10, TimeUnit.SECONDS);
        // Runs the onPostExecute and progress messages that the task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return destination;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void joinsInputsInOrderIntoDestination() throws Exception {
        String first = video("a.mp4", "video/avc", "[a-video]", "audio/mp4a-latm", "[a-audio]");
        // Tracks of other types are left out; the wanted ones are found by type, not position.
        String second = video("b.mp4", "text/vtt", "[b-text]", "audio/mp4a-latm", "[b-audio]",
                "video/avc", "[b-video]");

        String destination = merge(first, second);

        assertEquals("[a-video][a-audio][b-video][b-audio]", read(destination));
        // Two inputs give one progress step per finished input: 1 of 2 is 50 and 2 of 2 is 100.
        assertEquals(Arrays.asList("started", "progress 50", "progress 100", "finished " + destination), events);
    }

    @Test
    public void noInputReportsIllegalArgument() throws Exception {
        // With no paths the task reports IllegalArgumentException and never creates the
        // destination.
        String destination = merge();

        assertEquals("error IllegalArgumentException", events.get(0));
        assertFalse(new File(destination).exists());
    }

    @Test
    public void unreadableInputReportsError() throws Exception {
        String first = video("c.mp4", "video/avc", "[c-video]");

        // No tracks are registered for the second path, so reading it fails after the first input
        // has been copied.
        merge(first, "/videos/missing.mp4");

        assertTrue(events.toString(), events.contains("error IOException"));
        assertFalse(events.contains("progress 100"));
    }

    @Test
    public void cancelStopsTheMergeAndReportsOnCanceledInsteadOfFinished() throws Exception {
        cancelOnStart = true;
        String destination = new File(folder.getRoot(), "d.mp4").getPath();
        task = new MergeVideoAsyncTask(listener, destination);
        // Runs doInBackground on this thread, so the cancel is made before the result is posted.
        task.executeOnExecutor(Runnable::run, video("d.mp4", "video/avc", "[d-video]"),
                video("g.mp4", "video/avc", "[g-video]"));
        // Delivers onCanceled, which the task posts in place of onFinished because it was
        // canceled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("started", "canceled"), events);
        // The merge stops after the input it was copying.
        assertEquals("[d-video]", read(destination));
    }

    @Test
    public void stopEndsTheCopyEarly() throws Exception {
        File destination = new File(folder.getRoot(), "stopped.mp4");
        VideoMerger merger = new VideoMerger(Arrays.asList(video("e.mp4", "video/avc", "[e]"),
                video("f.mp4", "video/avc", "[f]")), destination, 1);
        merger.setListener(new VideoMerger.ChangeListener() {
            @Override
            public void onProgressUpdate(int percentage) {
                events.add("progress " + percentage);
                // Stopping inside the first progress callback, at 50 for two inputs, leaves only
                // the first input's bytes in the file.
                merger.stop();
            }

            @Override
            public void onStarted() {
            }
        });

        // The assertions follow with no wait, so start has already run the whole copy on this
        // thread.
        merger.start();

        assertEquals("[e]", read(destination.getPath()));
        assertEquals(Arrays.asList("progress 50"), events);
    }
}
