/*
 * Process-wide registry of GL texture, framebuffer and renderbuffer names made through it. Each
 * create method generates a name on the caller's current context and records it. Each delete
 * method deletes a name only if it is recorded, then forgets it, so unknown or already deleted
 * names are ignored. The lists are guarded by the instance monitor.
 */
package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES20;

import java.util.ArrayList;

public class GlResManager {
    /**
     * getInstance publishes this with double-checked locking; volatile makes the fully built
     * instance visible to other threads.
     */
    private volatile static GlResManager instance;

    private ArrayList<Integer> textures;
    private ArrayList<Integer> framebuffers;
    private ArrayList<Integer> renderbuffers;

    private GlResManager(){
        if (instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        textures = new ArrayList<Integer>();
        framebuffers = new ArrayList<Integer>();
        renderbuffers = new ArrayList<Integer>();
    }

    public static GlResManager getInstance() {
        if (instance == null) {
            synchronized (GlResManager.class) {
                if (instance == null) {
                    instance = new GlResManager();
                }
            }
        }
        return instance;
    }

    /**
     * glGenTextures runs outside the lock; only the list update needs guarding.
     */
    private int allocTexture() {
        final int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        synchronized (this) {
            textures.add(tex[0]);
        }
        return tex[0];
    }

    /**
     * indexOf compares by value. The delete methods remove by position with remove(int index),
     * which matters: passing the GL name to remove(int) would treat the name as a list index.
     */
    public void deleteTexture(final Integer texture) {
        synchronized (this) {
            final int index = textures.indexOf(texture);
            if (index >= 0) {
                textures.remove(index);
                GLES20.glDeleteTextures(1, new int[]{texture.intValue()}, 0);
            }
        }
    }

    /**
     * Checks registration only, not whether GL still considers the name valid.
     */
    public boolean hasTexture(final int texture) {
        return textures.contains(texture);
    }

    /**
     * Allocates a texture and hands it to TextureBinder.
     */
    public int createTexture() {
        final int texture = allocTexture();
        TextureBinder.bind(texture);
        return texture;
    }

    /**
     * Same rule as deleteTexture. Per GL, deleting the bound framebuffer reverts the binding to
     * the default framebuffer.
     */
    public void deleteFramebuffer(final int framebuffer) {
        synchronized (this) {
            final int index = framebuffers.indexOf(framebuffer);
            if (index >= 0) {
                framebuffers.remove(index);
                GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            }
        }
    }

    /**
     * This method creates framebuffer
     */
    public int createFramebuffer() {
        // Per GL, a generated name has no framebuffer object behind it until it is first bound.
        final int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        synchronized (this) {
            framebuffers.add(fb[0]);
        }
        return fb[0];
    }

    public void deleteRenderbuffer(final int renderbuffer) {
        synchronized (this) {
            final int index = renderbuffers.indexOf(renderbuffer);
            if (index >= 0) {
                renderbuffers.remove(index);
                GLES20.glDeleteRenderbuffers(1, new int[]{renderbuffer}, 0);
            }
        }
    }

    /**
     * The renderbuffer has no storage until GlRenderBuffer.allocateStorage is called while it is
     * bound.
     */
    public int createRenderbuffer() {
        final int[] rb = new int[1];
        GLES20.glGenRenderbuffers(1, rb, 0);
        synchronized (this) {
            renderbuffers.add(rb[0]);
        }
        return rb[0];
    }
}
