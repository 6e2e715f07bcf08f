/*
 * Checks that a project title holding a percent escape still names a single project file, so clips
 * appended one after another all come back when the file is parsed.
 */
package com.dalnoren.videoedit.editUI;

import static org.junit.Assert.assertEquals;

import com.dalnoren.videoedit.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoXmlManagerTest {

    @Before
    public void setUp() throws Exception {
        // Device.setUp runs before each test so Device.video has its fixtures ready.
        Device.setUp();
    }

    // A title holding a percent escape names one file: each clip added is kept.
    @Test
    public void aTitleWithAPercentEscapeKeepsEveryClip() throws Exception {
        String path = Device.video("sbs_bars_320x120.mp4");
        VideoXmlManager xml = new VideoXmlManager("Trip%20A", path, 1920);
        // The folder is created before any append.
        xml.createFolder();
        xml.appendVideo(path, "1920", "0", "1920", "1", "0", "0", "0", "0", "0", "0", "0", "0");
        xml.appendVideo(path, "1920", "0", "1920", "1", "0", "0", "0", "0", "0", "0", "0", "0");
        // Three entries after two appends shows that both appends reached the file that
        // parseVideos reads.
        assertEquals(3, xml.parseVideos().size());
    }
}
