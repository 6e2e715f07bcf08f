/*
 * Stores a named volume curve as points keyed by timestamp, gives the volume at any time as a step
 * function, and writes itself to and from an Android Parcel. A new envelope starts with a single
 * point of 1.0 at time 0, and setVolumeAt adds or replaces points.
 */
package com.dalnoren.videoedit.common.processing.audio;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;

public class VolumeEnvelope implements Parcelable {

    public final String name;
    /**
     * LongSparseArray keeps its keys in ascending order, and the scan in getVolumeAt relies on
     * that order.
     */
    private LongSparseArray<VolumePoint> points;

    /**
     * Reads the layout that writeToParcel writes: name, point count, then pairs of key and point.
     */
    public VolumeEnvelope(Parcel in) {
        name = in.readString();

        int size = in.readInt();
        points = new LongSparseArray<>(size);

        for (int i = 0; i < size; i++) {
            long key = in.readLong();
            VolumePoint p = in.readParcelable(VolumePoint.class.getClassLoader());
            points.put(key, p);
        }
    }

    public VolumeEnvelope(String name) {
        this.name = name;
        points = new LongSparseArray<>();
        points.put(0L, new VolumePoint(1.0f)); // volume is 1.0 at time 0
    }

    /**
     * Returns the volume of the last point at or before pts, held until the next point; before the
     * first point it returns the first point's value. With points at 0 (1.0) and 1000 (0.5), pts
     * 999 gives 1.0 and pts 1000 gives 0.5.
     */
    public float getVolumeAt(long pts) {
        int i = 0;
        for (i = 0; i < points.size() - 1; i++) {
            if (points.keyAt(i + 1) <= pts) {
                continue;
            } else {
                break;
            }
        }
        return points.valueAt(i).volume;
    }

    /**
     * A point already at the same pts is replaced, and VolumePoint clamps the volume to 0..1.
     */
    public void setVolumeAt(long pts, float v) {
        points.put(pts, new VolumePoint(v));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);

        dest.writeInt(points.size());
        for (int i = 0; i < points.size(); i++) {
            dest.writeLong(points.keyAt(i));
            dest.writeParcelable(points.valueAt(i), flags);
        }
    }

    public static final Parcelable.Creator<VolumeEnvelope> CREATOR = new Parcelable.Creator<VolumeEnvelope>() {
        @Override
        public VolumeEnvelope createFromParcel(Parcel in) {
            return new VolumeEnvelope(in);
        }

        @Override
        public VolumeEnvelope[] newArray(int size) {
            return new VolumeEnvelope[size];
        }
    };
}
