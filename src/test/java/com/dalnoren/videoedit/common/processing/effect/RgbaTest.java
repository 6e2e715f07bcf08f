/*
 * Checks that two Rgba values built from the same components are one element of a HashSet, which
 * needs equals and hashCode to agree.
 */
package com.dalnoren.videoedit.common.processing.effect;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class RgbaTest {
    @Test
    public void anEqualColorIsFoundInASet() {
        Set<Rgba> colors = new HashSet<>();
        colors.add(new Rgba(0.2f, 0.4f, 0.6f, 1f));

        assertTrue(colors.contains(new Rgba(0.2f, 0.4f, 0.6f, 1f)));
    }
}
