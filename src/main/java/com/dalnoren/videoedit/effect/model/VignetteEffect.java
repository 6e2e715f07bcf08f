/*
 * Holds the settings of a vignette effect clip: a colour, plus the falloff values derived from a
 * 0..1 strength. The shaders read these through the getters. The values are also written to a
 * Parcel and read back from it.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;
import com.dalnoren.videoedit.common.processing.effect.Rgba;

/**
 * This clip data structure contains configuration information for the vignette effect.
 */
public class VignetteEffect extends EffectClip {

    private Rgba colorParams;
    private float falloff;
    private float falloffEnd;
    private float strength;

    public VignetteEffect(long inPointUs, long outPointUs, Rgba color, float strength) {
        super(EffectType.VIGNETTE, inPointUs, outPointUs);
        colorParams = new Rgba(color);
        setStrength(strength);
    }

    /**
     * Strength is clamped to 0..1 and mapped inversely to falloff. Strength 0 gives 0.75, 0.5
     * gives 0.375, and 1 gives 0. falloffEnd stays fixed at 0.75.
     */
    public void setStrength(float strength) {
        this.strength = MathUtils.clamp(strength, 0, 1);

        // Calculate our actual "range" values, which are not strictly 0.0 - 1.0.
        falloff = MathUtils.rescale(1.f - this.strength, 0.f, 1.f, 0, 0.75f);
        falloffEnd = 0.75f;
    }

    public void setColor(Rgba color) {
        // Whatever alpha the given colour has, it is replaced by 1.
        colorParams.copyFrom(color);
        // Alpha is always fully opaque
        colorParams.setComponent(3, 1.0f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float[] getColorValues() {
        return colorParams.getComponents();
    }

    public float getFalloff() {
        return falloff;
    }

    public float getFalloffEnd() {
        return falloffEnd;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base clip fields go first, so the Parcel constructor's super(in) reads them before the
        // colour and the two falloffs. These writes must keep the same order as the reads there.
        super.writeToParcel(out, flags);
        out.writeParcelable(this.colorParams, flags);
        out.writeFloat(falloff);
        out.writeFloat(falloffEnd);
    }

    public static final Parcelable.Creator<VignetteEffect> CREATOR = new Parcelable.Creator<VignetteEffect>() {
        @Override
        public VignetteEffect createFromParcel(Parcel in) {
            return new VignetteEffect(in);
        }

        @Override
        public VignetteEffect[] newArray(int size) {
            return new VignetteEffect[size];
        }
    };

    /**
     * Strength is not in the parcel, so this constructor restores only the derived falloff values
     * and leaves strength at 0.
     */
    public VignetteEffect(Parcel in) {
        super(in);

        colorParams = in.readParcelable(Rgba.class.getClassLoader());
        falloff = in.readFloat();
        falloffEnd = in.readFloat();
    }
}
