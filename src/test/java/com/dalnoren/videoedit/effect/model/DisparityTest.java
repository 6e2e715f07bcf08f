package com.dalnoren.videoedit.effect.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class DisparityTest {
    @Test
    public void aSmallRightwardOffsetCropsBothViewsAlike() {
        // The vertical offset is the larger, so each view loses 0.04 of its width.
        Disparity disparity = new Disparity(0, 1000000, 0.01f, 0.04f);
        FloatBuffer left = disparity.getLeftCoordBuffer(), right = disparity.getRightCoordBuffer();

        // x of the near and far corners, in the side-by-side texture
        assertEquals(0.0075f, left.get(0), 1e-6f);
        assertEquals(0.4875f, left.get(4), 1e-6f);
        assertEquals(0.5125f, right.get(0), 1e-6f);
        assertEquals(0.9925f, right.get(4), 1e-6f);
    }
}
