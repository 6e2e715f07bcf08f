/*
 * Holds triangle indices in a direct, native-order short buffer and draws them from client memory
 * with glDrawElements.
 */
package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class ElementBuffer {
    private final ShortBuffer indexBuffer;
    private final int type = GLES20.GL_UNSIGNED_SHORT;
    private final int count;

    /**
     * Indices are 16-bit, so Java values below zero are read by GL as unsigned, up to 65535. The
     * position is reset to 0 so drawing starts at the first index.
     */
    public ElementBuffer(final short[] indices){
        count = indices.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(indices.length*2);
        bb.order(ByteOrder.nativeOrder());
        indexBuffer = bb.asShortBuffer();
        indexBuffer.put(indices);
        ((Buffer) indexBuffer).position(0);
    }

    /**
     * Draws count / 3 triangles, e.g. 6 indices give 2. A program and attribute pointers must
     * already be set up.
     */
    public void draw(){
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, type, indexBuffer);
    }
}
