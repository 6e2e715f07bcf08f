/*
 * Holds a colour as four floats (red, green, blue, alpha) kept in 0..1 by its setters, and writes
 * it to and from an Android Parcel. The copy constructor and copyFrom copy values that are already
 * clamped, and white() and black() build fully opaque colours.
 */
package com.dalnoren.videoedit.common.processing.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.videoedit.common.MathUtils;

import java.util.Arrays;

public class Rgba implements Parcelable {

    /**
     * Always four entries, in r, g, b, a order.
     */
    private float[] components;

    /**
     * Each component is clamped to 0..1: 1.2 becomes 1.0 and -0.1 becomes 0.0.
     */
    public Rgba(float r, float g, float b, float a) {
        components = new float[4];
        components[0] = MathUtils.clamp(r, 0.0f, 1.0f);
        components[1] = MathUtils.clamp(g, 0.0f, 1.0f);
        components[2] = MathUtils.clamp(b, 0.0f, 1.0f);
        components[3] = MathUtils.clamp(a, 0.0f, 1.0f);
    }

    /**
     * Allocates a new array, so later changes to either colour do not affect the other.
     */
    public Rgba(Rgba other) {
        components = new float[4];
        components[0] = other.components[0];
        components[1] = other.components[1];
        components[2] = other.components[2];
        components[3] = other.components[3];
    }

    /**
     * Reads four floats written by writeFloatArray; Parcel.readFloatArray requires the stored
     * length to match this four-entry array.
     */
    public Rgba(Parcel in) {
        components = new float[4];
        in.readFloatArray(components);
    }

    public static Rgba white() {
        return new Rgba(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public static Rgba black() {
        return new Rgba(0.0f, 0.0f, 0.0f, 1.0f);
    }

    public void set(float r, float g, float b, float a) {
        components[0] = MathUtils.clamp(r, 0.0f, 1.0f);
        components[1] = MathUtils.clamp(g, 0.0f, 1.0f);
        components[2] = MathUtils.clamp(b, 0.0f, 1.0f);
        components[3] = MathUtils.clamp(a, 0.0f, 1.0f);
    }

    /**
     * Indices outside 0..3 are ignored.
     */
    public void setComponent(int index, float value) {
        if (index >= 0 && index < 4) {
            components[index] = MathUtils.clamp(value, 0.0f, 1.0f);
        }
    }

    /**
     * Copies values into the existing array, so any caller holding it from getComponents sees the
     * change.
     */
    public void copyFrom(Rgba other) {
        components[0] = other.components[0];
        components[1] = other.components[1];
        components[2] = other.components[2];
        components[3] = other.components[3];
    }

    /**
     * Returns the backing array itself, so writes through it change this colour and are not
     * clamped.
     */
    public float[] getComponents() {
        return components;
    }

    @Override
    public boolean equals(Object object) {
        if (object != null) {
            if (this == object) {
                return true;
            } else if (getClass() == object.getClass()) {
                Rgba that = (Rgba) object;
                if ((this.components[0] == that.components[0]) &&
                    (this.components[1] == that.components[1]) &&
                    (this.components[2] == that.components[2]) &&
                    (this.components[3] == that.components[3])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the array length and then the four floats, which the Parcel constructor reads
        // back.
        dest.writeFloatArray(components);
    }

    public static final Parcelable.Creator<Rgba> CREATOR = new Parcelable.Creator<Rgba>() {
        @Override
        public Rgba createFromParcel(Parcel in) {
            return new Rgba(in);
        }

        @Override
        public Rgba[] newArray(int size) {
            return new Rgba[size];
        }
    };
}
