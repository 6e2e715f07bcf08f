/*
 * Describes a stereo disparity effect over a clip span: it keeps fixed vertex data for two views
 * and rebuilds two sets of texture coordinates whenever the horizontal or vertical offset changes.
 * Both constructors allocate the same four direct float buffers, set the offsets (clamped in one
 * case, read from the Parcel in the other) and then call updateBuffers. updateBuffers crops a left
 * window from the left half of a side-by-side texture and a right window from the right half. The
 * getters return the buffer objects themselves, so holders see later offset changes without
 * fetching them again.
 */
package com.dalnoren.videoedit.effect.model;

import android.os.Parcel;

import com.dalnoren.videoedit.common.MathUtils;
import com.dalnoren.videoedit.common.processing.effect.EffectClip;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Disparity extends EffectClip {

    /**
     * Six x/y pairs for the first view, loaded once into vertexBuffer and not rewritten
     * afterwards.
     */
    private final float[] vertexCoords = { -1.0f, -1.0f,
                                            1.0f, -1.0f,
                                            1.0f,  1.0f,
                                              0f, -1.0f,
                                              1f,  0.0f,
                                              1f,  1f };

    private final float[] rightVertexCoords = { 0f, -1f,
                                                1f,  0f,
                                                1f,  1f,
                                                1f, -1f,
                                                1f,  1f,
                                                1f,  1f };

    private final FloatBuffer vertexBuffer;

    private final FloatBuffer rightVertexBuffer;

    /**
     * Eight floats, four x/y texture coordinates for the left view, rewritten by every
     * updateBuffers call.
     */
    private final FloatBuffer leftCoordBuffer;

    private final FloatBuffer rightCoordBuffer;

    /**
     * Kept within [-0.05, 0.05] when set through the constructor or setters; the Parcel
     * constructor takes the stored value as is.
     */
    private float horizontalOffset;

    private float verticalOffset;

    public static final Creator<Disparity> CREATOR = new Creator<Disparity>() {
        public Disparity createFromParcel(Parcel source) {
            return new Disparity(source);
        }

        public Disparity[] newArray(int size) {
            return new Disparity[size];
        }
    };

    public Disparity(long inPointUs, long outPointUs) {
        this(inPointUs, outPointUs, 0.0f, 0.0f);
    }

    public Disparity(long inPointUs, long outPointUs, float horizontalOffset, float verticalOffset) {
        super(EffectType.DISPARITY, inPointUs, outPointUs);

        // Direct buffers in native byte order, 4 bytes per float, can be read by native code such
        // as GL calls; position(0) after put makes readers start at the first float instead of at
        // the end.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.position(0);

        bb = ByteBuffer.allocateDirect(rightVertexCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        rightVertexBuffer = bb.asFloatBuffer();
        rightVertexBuffer.put(rightVertexCoords);
        rightVertexBuffer.position(0);

        // Each coordinate buffer holds 8 floats; nothing is written here because updateBuffers
        // fills and rewinds both.
        bb = ByteBuffer.allocateDirect(8 * 4);
        bb.order(ByteOrder.nativeOrder());
        leftCoordBuffer = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(8 * 4);
        bb.order(ByteOrder.nativeOrder());
        rightCoordBuffer = bb.asFloatBuffer();

        this.horizontalOffset = MathUtils.clamp(horizontalOffset, -0.05f, 0.05f);
        this.verticalOffset = MathUtils.clamp(verticalOffset, -0.05f, 0.05f);

        updateBuffers();
    }

    public Disparity(Parcel parcel) {
        super(parcel);

        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        vertexBuffer.position(0);

        bb = ByteBuffer.allocateDirect(rightVertexCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        rightVertexBuffer = bb.asFloatBuffer();
        rightVertexBuffer.put(rightVertexCoords);
        rightVertexBuffer.position(0);

        bb = ByteBuffer.allocateDirect(8 * 4);
        bb.order(ByteOrder.nativeOrder());
        leftCoordBuffer = bb.asFloatBuffer();

        bb = ByteBuffer.allocateDirect(8 * 4);
        bb.order(ByteOrder.nativeOrder());
        rightCoordBuffer = bb.asFloatBuffer();

        // Read after the base fields and in the same order writeToParcel writes them: horizontal,
        // then vertical.
        this.horizontalOffset = parcel.readFloat();
        this.verticalOffset = parcel.readFloat();

        updateBuffers();
    }

    /**
     * Crops each view by max(|h|, |v|) along both axes. For h = 0.04, v = 0.01: diff = 0.03,
     * vShift = 0.015, left x runs 0 to 0.96 and y 0.015 to 0.975, right x 1.04 to 2 and y 0.025 to
     * 0.985; after halving x, left spans 0 to 0.48 and right 0.52 to 1.
     */
    private void updateBuffers() {
        // Corners in the order (0,0), (0,1), (1,0), (1,1), with x at even indices and y at odd
        // ones; the right view starts one unit over so halving later maps it into the right half.
        float[] leftPoints = { 0f, 0f,
                               0f, 1f,
                               1f, 0f,
                               1f, 1f, };

        float[] rightPoints = { 1f, 0f,
                                1f, 1f,
                                2f, 0f,
                                2f, 1f, };

        // The axis with the smaller offset gets an extra shift of half the gap on each side, so
        // both axes lose the larger offset in total.
        float diff = Math.abs(Math.abs(horizontalOffset) - Math.abs(verticalOffset));

        float hShift = 0.0f;
        float vShift = 0.0f;

        if (Math.abs(horizontalOffset) >= Math.abs(verticalOffset)) {
            vShift = diff / 2.0f;
        } else {
            hShift = diff / 2.0f;
        }

        // A positive horizontal offset trims the left view's right edge and the right view's left
        // edge; a negative one trims the opposite edges, where -horizontalOffset and
        // horizontalOffset carry the magnitude.
        if (horizontalOffset >= 0.0f) {
            leftPoints[0] += hShift;
            leftPoints[2] += hShift;
            leftPoints[4] += -(horizontalOffset + hShift);
            leftPoints[6] += -(horizontalOffset + hShift);

            rightPoints[0] += horizontalOffset + hShift;
            rightPoints[2] += horizontalOffset + hShift;
            rightPoints[4] += -hShift;
            rightPoints[6] += -hShift;
        } else {
            leftPoints[0] += -horizontalOffset + hShift;
            leftPoints[2] += -horizontalOffset + hShift;
            leftPoints[4] += -hShift;
            leftPoints[6] += -hShift;

            rightPoints[0] += hShift;
            rightPoints[2] += hShift;
            rightPoints[4] += horizontalOffset - hShift;
            rightPoints[6] += horizontalOffset - hShift;
        }

        // Same rule along y: the sign picks which edge of each view loses the offset, and vShift
        // trims both edges equally.
        if (verticalOffset >= 0.0f) {
            leftPoints[1] += vShift;
            leftPoints[3] += -(verticalOffset + vShift);

            leftPoints[5] += vShift;
            leftPoints[7] += -(verticalOffset + vShift);

            rightPoints[1] += verticalOffset + vShift;
            rightPoints[3] += -vShift;

            rightPoints[5] += verticalOffset + vShift;
            rightPoints[7] += -vShift;
        } else {
            leftPoints[1] += -verticalOffset + vShift;
            leftPoints[3] += -vShift;

            leftPoints[5] += -verticalOffset + vShift;
            leftPoints[7] += -vShift;

            rightPoints[1] += vShift;
            rightPoints[3] += verticalOffset - vShift;

            rightPoints[5] += vShift;
            rightPoints[7] += verticalOffset - vShift;
        }

        // Halve the x coordinates so both views share one side-by-side texture
        for (int i = 0; i < 8; i += 2) {
            leftPoints[i] /= 2.0f;
            rightPoints[i] /= 2.0f;
        }

        // Rewind before put so the write starts at index 0, and again afterwards so the reader
        // sees all eight floats from the start.
        leftCoordBuffer.position(0);
        leftCoordBuffer.put(leftPoints);
        leftCoordBuffer.position(0);

        rightCoordBuffer.position(0);
        rightCoordBuffer.put(rightPoints);
        rightCoordBuffer.position(0);
    }

    /**
     * Clamps and rebuilds the coordinate buffers at once; the vertex buffers are not touched.
     */
    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = MathUtils.clamp(horizontalOffset, -0.05f, 0.05f);
        updateBuffers();
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = MathUtils.clamp(verticalOffset, -0.05f, 0.05f);
        updateBuffers();
    }


    public int describeContents() {
        return 0;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getRightVertexBuffer() {
        return rightVertexBuffer;
    }

    public FloatBuffer getLeftCoordBuffer() {
        return leftCoordBuffer;
    }

    public FloatBuffer getRightCoordBuffer() {
        return rightCoordBuffer;
    }

    /**
     * Field order here must match the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(horizontalOffset);
        parcel.writeFloat(verticalOffset);
    }
}
