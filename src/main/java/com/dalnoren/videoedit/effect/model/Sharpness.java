/*
 * Holds a sharpness adjustment for a clip span in microseconds, clamping the requested amount and
 * exposing the result through getValue. The value goes into the Parcel after the base clip's
 * fields, and the Parcel constructor reads them back in that same order.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;

public class Sharpness extends EffectClip {

    private float amount;

    private float value;

    public static final Creator<Sharpness> CREATOR = new Creator<Sharpness>() {
        public Sharpness createFromParcel(Parcel source) {
            return new Sharpness(source);
        }

        public Sharpness[] newArray(int size) {
            return new Sharpness[size];
        }
    };

    public Sharpness(long inPointUs, long outPointUs, float amount) {
        super(EffectType.SHARPNESS, inPointUs, outPointUs);

        setAmount(amount);
    }

    public Sharpness(Parcel parcel) {
        super(parcel);
        this.value = parcel.readFloat();
    }

    public void setAmount(float amount) {
        // Requests beyond ±0.5 are pinned, so -0.8 becomes -0.5; the value equals the clamped
        // amount with no offset, unlike Contrast and Saturation.
        this.amount = MathUtils.clamp(amount, -0.5f, 0.5f);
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
        parcel.writeFloat(this.value);
    }
}
