/*
 * Binds a renderbuffer to GL_RENDERBUFFER and allocates storage for whichever one is bound, so
 * bind must come before allocateStorage.
 */
package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES20;

public class GlRenderBuffer {
    public static void bind(final int renderBuffer) {
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffer);
    }

    public static void allocateStorage(final int internalFormat, final int width, final int height) {
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, internalFormat, width, height);
    }
}
