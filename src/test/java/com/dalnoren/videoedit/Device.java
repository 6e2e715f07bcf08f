package com.dalnoren.videoedit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.dalnoren.videoedit.editUI.ProjectManager;
import com.dalnoren.videoedit.editUI.VideoXmlManager;
import com.dalnoren.videoedit.host.MediaHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Test helper: the device as the app finds it, with the sample videos of stubs/media in its DCIM
 * folder, the manifest's permissions granted and the media stand-ins of stubs/host installed.
 */
public final class Device {
    // One storage folder for the whole run: the app keeps the DCIM paths it computes in static
    // fields, and Robolectric would give each test a new folder.
    private static Path storage;

    private Device() {
    }

    /**
     * Empties the device's storage, grants the manifest's permissions and installs the media
     * stand-ins; call it in @Before.
     */
    public static void setUp() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("device-storage");
        }
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(storage)).forEach(p -> p.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        MediaHost.install();
        dcim().mkdirs();
    }

    public static File dcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /** Copies stubs/media/Camera/NAME into DCIM/Camera and returns its path. */
    public static String video(String name) throws Exception {
        File to = new File(dcim(), "Camera/" + name);
        to.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/media/Camera", name), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to.getPath();
    }

    public static int durationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    /**
     * Stores a project the way MainActivity does: an entry at the end of ProjectList.xml and
     * DCIM/VideoEditor/TITLE.xml holding each sample video (by name) as an untrimmed clip.
     */
    public static File project(String title, String... videos) throws Exception {
        ProjectManager projects = new ProjectManager();
        projects.ensureProjectFile();
        String first = video(videos[0]);
        projects.appendProject(title, "2026, 12, 16", first);
        VideoXmlManager xml = new VideoXmlManager(title, first, durationMs(first));
        xml.createFolder();
        for (int i = 1; i < videos.length; i++) {
            String path = video(videos[i]);
            String dur = String.valueOf(durationMs(path));
            xml.appendVideo(path, dur, "0", dur, "1", "0", "0", "0", "0", "0", "0", "0", "0");
        }
        return new File(dcim(), "VideoEditor/" + title + ".xml");
    }

    /**
     * Runs the main looper while the app's own threads work, until the condition holds; fails
     * after the given time.
     */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Call after destroying the screens that play: waits until every released PlaybackController's
     * "Player-Control" thread has handled its exit (released its decoders and scheduler) and ended.
     * Robolectric quits background loopers when a test ends, dropping an exit still queued, which
     * leaves that pipeline's threads running into the next tests.
     */
    public static void playersReleased() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Player-Control"))
                t.join(20000);
            if (t.getName().equals("Player-Control") && t.isAlive())
                throw new AssertionError("a player is not released");
        }
    }

    /** A finger's tap on item `index` of a list, for the lists that watch touches rather than clicks. */
    public static void tap(RecyclerView list, int index) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // not a double tap
        View item = list.findViewHolderForAdapterPosition(index).itemView;
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A drag of the bar's thumb to `progress`. */
    public static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }
}
