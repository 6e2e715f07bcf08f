/*
 * Checks ProjectAdapter's export of the first loaded project. One test runs two exports in a row;
 * both must reach the finished listener and each must be scanned. The other checks that a clip
 * whose file is missing is left out of the output. Each test creates the adapter; tearDown
 * releases it and clears the static finished listener on MainActivity, so no callback leaks into
 * later tests.
 */
package com.dalnoren.videoedit.editUI;

import static org.junit.Assert.assertEquals;

import com.dalnoren.videoedit.Device;
import com.dalnoren.videoedit.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ProjectAdapterTest {
    /**
     * Assigned in each test; tearDown calls release on it, so a test that never set it would fail
     * there.
     */
    private ProjectAdapter adapter;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @After
    public void tearDown() {
        MainActivity.setFinishedListener(null);
        adapter.release();
    }

    /**
     * Blocks until a new path has been added to the media scanner list, waiting up to 60 s. It
     * counts paths before the export, so scans from an earlier export in the same test are not
     * counted again.
     */
    private void export(int style) throws Exception {
        final int before = ShadowMediaScannerConnection.getSavedPaths().size();
        adapter.exportProject(0, style);
        Device.waitFor("the export's scan", 60000, () -> ShadowMediaScannerConnection.getSavedPaths().size() > before);
    }

    // A second export reports success and scans its file only once the exporter has stopped.
    @Test
    public void aSecondExportIsReportedWhenItEnds() throws Exception {
        Device.project("Trip", "sbs_bars_320x120.mp4");
        final AtomicInteger finished = new AtomicInteger();
        // The static listener counts finished exports; it is reset to null in tearDown.
        MainActivity.setFinishedListener(finished::incrementAndGet);
        adapter = new ProjectAdapter(RuntimeEnvironment.getApplication(), new ProjectManager().loadProjects());
        export(4);
        export(1);
        // Both exports, with styles 4 and 1, reported that they finished.
        assertEquals(2, finished.get());
    }

    // A clip whose file is gone is left out of the export; the next clip keeps its own trim.
    @Test
    public void aMissingClipLeavesTheNextClipItsTrim() throws Exception {
        EditActivityTest.projectWithoutFirstFile();
        adapter = new ProjectAdapter(RuntimeEnvironment.getApplication(), new ProjectManager().loadProjects());
        export(4);
        // The output path comes from the adapter and is measured in milliseconds: about 1420 ±50,
        // the second clip's trim alone.
        assertEquals(1420, Device.durationMs(adapter.outputPath), 50);
    }
}
