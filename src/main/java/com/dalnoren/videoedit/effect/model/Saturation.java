/*
 * Holds a saturation adjustment for a clip span in microseconds, clamping the requested amount and
 * keeping a derived value that getValue returns. Parcelling writes the value after the base clip's
 * fields, and the Parcel constructor, reached through CREATOR, reads them back in that order.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;

public class Saturation extends EffectClip {

    private float amount;

    private float value;

    public static final Creator<Saturation> CREATOR = new Creator<Saturation>() {
        public Saturation createFromParcel(Parcel source) {
            return new Saturation(source);
        }

        public Saturation[] newArray(int size) {
            return new Saturation[size];
        }
    };

    public Saturation(long inPointUs, long outPointUs, float amount) {
        super(EffectType.SATURATION, inPointUs, outPointUs);

        setAmount(amount);
    }

    public Saturation(Parcel parcel) {
        super(parcel);
        this.value = parcel.readFloat();
    }

    public void setAmount(float amount) {
        this.amount = MathUtils.clamp(amount, -1.0f, 1.0f);
        // The clamped range [-1, 1] becomes [0, 2]: an amount of -1 gives 0, 0 gives 1, and an
        // input of 3 is first pinned to 1 and gives 2.
        this.value = this.amount + 1.0f;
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
