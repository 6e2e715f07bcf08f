/*
 * Holds one envelope volume, kept in 0..1 when built from a float, and writes it to and from an
 * Android Parcel.
 */
package com.dalnoren.videoedit.common.processing.audio;

import android.os.Parcel;
import android.os.Parcelable;

public class VolumePoint implements Parcelable {

    public final float volume;

    public VolumePoint(float volume) {
        // Clamps the volume to 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.
        this.volume = Math.max(0, Math.min(volume, 1.0f));
    }

    /**
     * Restores the stored float as written, without clamping it again.
     */
    public VolumePoint(Parcel in) {
        volume = in.readFloat();
    }

    @Override
    public boolean equals(Object object) {
        if (object != null) {
            if (this == object) {
                return true;
            } else if (getClass() == object.getClass()) {
                VolumePoint that = (VolumePoint) object;
                if (this.volume == that.volume) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(volume);
    }

    public static final Creator<VolumePoint> CREATOR = new Creator<VolumePoint>() {
        @Override
        public VolumePoint createFromParcel(Parcel in) {
            return new VolumePoint(in);
        }

        @Override
        public VolumePoint[] newArray(int size) {
            return new VolumePoint[size];
        }
    };
}
