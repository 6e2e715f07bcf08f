package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES20;

/**
 * Binds 2D textures. The calls need a current context on the calling thread.
 */
public class TextureBinder {

    /**
     * Makes the unit active and binds the texture to it; texture 0 unbinds the unit.
     */
    public static void bind(final int unit, final int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    /**
     * Binds the texture to the active unit and gives it linear filtering and edge clamping. The
     * video textures have no mipmaps and sizes that are not powers of two, so with the GL defaults
     * they would be incomplete in GLES 2.0 and sample black.
     */
    public static void bind(final int texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (texture != 0) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }
}
