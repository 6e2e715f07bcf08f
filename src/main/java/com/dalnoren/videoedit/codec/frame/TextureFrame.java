/*
 * Wraps an OpenGL texture id with its width and height; release asks GlResManager to delete the
 * texture, and getData returns the id boxed as an Integer.
 */
package com.dalnoren.videoedit.codec.frame;

import com.dalnoren.videoedit.opengl.gl.GlResManager;

public class TextureFrame extends Frame {

    public final int width, height;

    private int textureId;

    public TextureFrame(final int texture, final int w, final int h,
                        final long timestamp, boolean isEndOfStream,
                        String tag, String debug) {
        super(timestamp, isEndOfStream, tag, debug);

        textureId = texture;
        width = w;
        height = h;
    }

    public Integer getTextureId() {
        return textureId;
    }

    @Override
    public void release() {
        // textureId is kept after deletion, so getTextureId still returns it.
        GlResManager.getInstance().deleteTexture(textureId);
    }

    @Override
    public Object getData() {
        return getTextureId();
    }
}
