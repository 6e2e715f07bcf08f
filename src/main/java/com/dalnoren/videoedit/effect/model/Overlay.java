/*
 * Holds the placement of an overlay effect over a clip span: position, origin, scale, rotation and
 * opacity, plus an id string that survives parcelling. A new overlay starts at scale 1 with every
 * other float 0, and the setters apply their own bounds. equals compares the base clip, the id and
 * every float field, and the Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;

public class Overlay extends EffectClip {

    protected float scale;

    protected float x;

    protected float y;

    protected float originX;

    protected float originY;

    protected float rotation;

    protected float opacity;

    /**
     * Restored from the Parcel, so a rebuilt overlay keeps its source's id, which equals requires
     * to match.
     */
    protected final String id;

    public static final Creator<Overlay> CREATOR = new Creator<Overlay>() {
        public Overlay createFromParcel(Parcel source) {
            return new Overlay(source);
        }

        public Overlay[] newArray(int size) {
            return new Overlay[size];
        }
    };

    public Overlay(EffectType type, long inPointUs, long outPointUs) {
        super(type, inPointUs, outPointUs);

        // Derived from System.nanoTime, so the id depends on creation time rather than on any
        // setting.
        id = "OBJ_" + System.nanoTime();

        scale = 1.0f;
        x = 0;
        y = 0;
        originX = 0;
        originY = 0;
        rotation = 0;
        opacity = 0;
    }

    public Overlay(Parcel parcel) {
        super(parcel);
        id = parcel.readString();
        scale = parcel.readFloat();
        x = parcel.readFloat();
        y = parcel.readFloat();
        originX = parcel.readFloat();
        originY = parcel.readFloat();
        rotation = parcel.readFloat();
        opacity = parcel.readFloat();
    }

    public void setScale(float scale) {
        // Scale has only a lower bound: 0.05 becomes 0.1, while any larger value is kept.
        this.scale = Math.max(scale, 0.1f);
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setOriginX(float originX) {
        this.originX = originX;
    }

    public void setRotation(float rotationAngle) {
        // Angles are pinned to [-180, 179.9] rather than wrapped, so 270 becomes 179.9, not -90.
        this.rotation = MathUtils.clamp(rotationAngle, -180.0f, 179.9f);
    }

    /**
     * The base overlay reports no hit for any point; TextOverlay supplies its own test.
     */
    public boolean hitTest(float x, float y) {
        return false;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (getClass() != obj.getClass())
            return false;

        Overlay other = (Overlay) obj;
        // Floats are compared with ==, so NaN never matches itself and 0.0 matches -0.0.
        return super.equals(other) && this.id.equals(other.id) &&
                this.x == other.x && this.y == other.y &&
                this.scale == other.scale &&
                this.originX == other.originX && this.originY == other.originY &&
                this.rotation == other.rotation &&
                this.opacity == other.opacity;
    }

    public float getScale() {
        return scale;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getOpacity() {
        return opacity;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(id);
        parcel.writeFloat(scale);
        parcel.writeFloat(x);
        parcel.writeFloat(y);
        parcel.writeFloat(originX);
        parcel.writeFloat(originY);
        parcel.writeFloat(rotation);
        parcel.writeFloat(opacity);
    }
}
