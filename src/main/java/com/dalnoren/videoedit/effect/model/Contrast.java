/*
 * Holds a contrast adjustment for a clip span given in microseconds; setAmount clamps the request
 * and stores it offset by 1 as the value that getValue returns. Only the value follows the base
 * clip's fields in the Parcel, and the Parcel constructor reads them in that same order.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;

public class Contrast extends EffectClip {

    private float amount;

    private float value;

    public static final Creator<Contrast> CREATOR = new Creator<Contrast>() {
        public Contrast createFromParcel(Parcel source) {
            return new Contrast(source);
        }

        public Contrast[] newArray(int size) {
            return new Contrast[size];
        }
    };

    public Contrast(long inPointUs, long outPointUs, float amount) {
        super(EffectType.CONTRAST, inPointUs, outPointUs);

        setAmount(amount);
    }

    public Contrast(Parcel parcel) {
        super(parcel);
        this.value = parcel.readFloat();
    }

    public void setAmount(float amount) {
        this.amount = MathUtils.clamp(amount, -0.5f, 0.5f);
        // Adding 1 maps the clamped range [-0.5, 0.5] to [0.5, 1.5], so an amount of 0 yields 1.0
        // and -0.2 yields 0.8.
        this.value = this.amount + 1.0f;
    }

    public float getValue() {
        return value;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(value);
    }
}
