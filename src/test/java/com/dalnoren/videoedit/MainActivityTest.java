package com.dalnoren.videoedit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @Test
    public void theLauncherListsTheStoredProjects() throws Exception {
        Device.project("Beach", "sbs_testsrc_320x120.mp4");
        Device.project("Mountain", "sbs_bars_320x120.mp4", "sbs_testsrc_320x120.mp4");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("Beach", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Mountain", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        assertEquals("2026, 12, 16", ((TextView) list.getChildAt(1).findViewById(R.id.count)).getText().toString());
    }
}
