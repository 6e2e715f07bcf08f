package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Four (u, v) pairs in the corner order of VertexArray.QUAD_VERTICES: top left, bottom left, bottom
 * right, top right. A texture rendered through a framebuffer holds the top of its image at v = 1,
 * so create, createLeft and createRight show such a texture upright; a texture uploaded from
 * memory holds its first row, the top, at v = 0, which createUploaded takes into account.
 */
public class TexCoordBuffer {
    private static final float[] FULL = {
            0f, 1f,
            0f, 0f,
            1f, 0f,
            1f, 1f
    };

    /**
     * The left half of a side-by-side frame, u in [0, 0.5].
     */
    private static final float[] LEFT = {
            0f, 1f,
            0f, 0f,
            0.5f, 0f,
            0.5f, 1f
    };

    /**
     * The right half, u in [0.5, 1].
     */
    private static final float[] RIGHT = {
            0.5f, 1f,
            0.5f, 0f,
            1f, 0f,
            1f, 1f
    };

    /**
     * The whole texture with v = 0 at the top corners, as TextRenderer's glyph coordinates, so
     * uploaded video and text drawn into one framebuffer come out the same way up.
     */
    private static final float[] UPLOADED = {
            0f, 0f,
            0f, 1f,
            1f, 1f,
            1f, 0f
    };

    private final FloatBuffer buffer;

    private TexCoordBuffer(final float[] coords) {
        final ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        buffer = bb.asFloatBuffer();
        buffer.put(coords);
        ((Buffer) buffer).position(0);
    }

    public static TexCoordBuffer create() {
        return new TexCoordBuffer(FULL);
    }

    public static TexCoordBuffer createLeft() {
        return new TexCoordBuffer(LEFT);
    }

    public static TexCoordBuffer createRight() {
        return new TexCoordBuffer(RIGHT);
    }

    public static TexCoordBuffer createUploaded() {
        return new TexCoordBuffer(UPLOADED);
    }

    /**
     * Like VertexArray.bindAttribute, the buffer is a client-side pointer and must stay reachable
     * until the draw that reads it.
     */
    public void bindAttribute(final int attribute) {
        GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT, false, 8, buffer);
    }
}
