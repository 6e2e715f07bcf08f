/*
 * Holds a brightness adjustment active between an in point and an out point in microseconds,
 * clamping the requested amount and exposing the result through getValue. The value is written to
 * a Parcel after the base clip's fields, and the Parcel constructor, which CREATOR calls, reads
 * them back in that same order.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;

public class Brightness extends EffectClip {

    private float amount;

    private float value;

    public static final Creator<Brightness> CREATOR = new Creator<Brightness>() {
        public Brightness createFromParcel(Parcel source) {
            return new Brightness(source);
        }

        public Brightness[] newArray(int size) {
            return new Brightness[size];
        }
    };

    public Brightness(long inPointUs, long outPointUs, float amount) {
        super(EffectType.BRIGHTNESS, inPointUs, outPointUs);

        setAmount(amount);
    }

    public Brightness(Parcel parcel) {
        super(parcel);
        this.value = parcel.readFloat();
    }

    public void setAmount(float amount) {
        // Amounts outside [-0.3, 0.3] are pinned to the nearest bound, so 0.5 becomes 0.3; the
        // value is the clamped amount with no offset.
        this.amount = MathUtils.clamp(amount, -0.3f, 0.3f);
        this.value = this.amount;
    }

    public int describeContents() {
        return 0;
    }

    public float getValue() {
        return value;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(value);
    }
}
