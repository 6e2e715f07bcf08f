/*
 * Packs float vertex data into a direct, native-order buffer and points a shader attribute at it,
 * working out the components per vertex from the array length. quad gives a full-screen rectangle
 * in clip space with four xyz corners.
 */
package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexArray {
    /**
     * Corners run top-left, bottom-left, bottom-right, top-right, so indices 0,1,2 and 0,2,3 cover
     * the rectangle as two triangles.
     */
    public static final float[] QUAD_VERTICES = {
            -1f,  1f, 0f,
            -1f, -1f, 0f,
             1f, -1f, 0f,
             1f,  1f, 0f
    };

    private final FloatBuffer buffer;
    private final int componentCount;
    private final int stride;
    public final int vertexCount;

    public VertexArray(final float[] vertices, final int vertexCount) {
        if(vertexCount <= 0) {
            throw new IllegalArgumentException("Number fo vertices equals to 0");
        }
        this.vertexCount = vertexCount;
        // Example: 12 floats and 4 vertices give 3 components. With 10 floats and 4 vertices, 2.5
        // rounds to 3, then 3 × 4 = 12 differs from 10, so the check below throws.
        componentCount = Math.round(vertices.length / (float) vertexCount);

        if(componentCount * vertexCount != vertices.length){
            throw new IllegalArgumentException("Vertex array length does not match to given number");
        }

        // Byte distance between consecutive vertices at 4 bytes per float, e.g. 12 for xyz.
        stride = componentCount * 4;

        final ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        buffer = bb.asFloatBuffer();
        buffer.put(vertices);
        ((Buffer) buffer).position(0);
    }

    public static VertexArray quad() {
        return new VertexArray(QUAD_VERTICES, 4);
    }

    /**
     * Floats are passed unnormalized, and GL reads them from this client buffer at draw time, so
     * this object must outlive the draw. The attribute array must also be enabled with
     * glEnableVertexAttribArray.
     */
    public void bindAttribute(final int attribute) {
        GLES20.glVertexAttribPointer(attribute, componentCount, GLES20.GL_FLOAT, false, stride, buffer);
    }
}
