/*
 * Round-trips a WhiteBalanceEffect through a Parcel and checks that the rebuilt copy reports the
 * same tint and temperature shift.
 */
package com.dalnoren.videoedit.effect.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhiteBalanceEffectTest {
    @Test
    public void aParceledEffectKeepsItsTint() {
        Parcel parcel = Parcel.obtain();
        new WhiteBalanceEffect(0, 1000000, 3000, 50).writeToParcel(parcel, 0);
        // Rewinding to 0 makes the CREATOR read from the start of what was just written.
        parcel.setDataPosition(0);

        WhiteBalanceEffect copy = WhiteBalanceEffect.CREATOR.createFromParcel(parcel);

        assertEquals(50f, copy.getTint(), 0f);
        assertEquals(-0.8f, copy.getTemperatureShift(), 1e-6f);
    }
}
