/*
 * Static helpers for the framebuffer bound to GL_FRAMEBUFFER: binding it, attaching a 2D texture
 * as color attachment 0 and a renderbuffer as the depth attachment, and checking completeness.
 * Every other method acts on whatever framebuffer is bound, so bind must come first. The attach
 * methods return GL error codes instead of throwing.
 */
package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES20;
import android.util.Log;

public class GlFrameBuffer {
    /**
     * Passing 0 binds the default framebuffer of the current surface.
     */
    public static void bind(final int frameBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
    }

    /**
     * Returns true only for GL_FRAMEBUFFER_COMPLETE; every other status is logged and gives false.
     */
    public static boolean isComplete() {
        boolean result = true;
        final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        switch (status) {
            case GLES20.GL_FRAMEBUFFER_COMPLETE: {
                break;
            }
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT: {
                Log.e("GLFrameBuffer", "INCOMPLETE_ATTACHMENT");
                // For an incomplete attachment, the attachments are checked against the layout
                // this class builds (texture color, renderbuffer depth), and each mismatch is
                // logged to show which attachment is at fault.
                int param[] = new int[1];
                GLES20.glGetFramebufferAttachmentParameteriv(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE, param, 0);
                if (param[0] != GLES20.GL_TEXTURE) {
                    Log.e("GLFrameBuffer", "COLOR_ATTACHMENT0 not texture");
                }
                GLES20.glGetFramebufferAttachmentParameteriv(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE, param, 0);
                if (param[0] != GLES20.GL_RENDERBUFFER) {
                    Log.e("GLFrameBuffer", "DEPTH_ATTACHMENT not renderBuffer");
                }
                result = false;
                break;
            }
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS: {
                Log.e("GLFrameBuffer", "INCOMPLETE_DIMENSIONS");
                result = false;
                break;
            }
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT: {
                Log.e("GLFrameBuffer", "INCOMPLETE_MISSING_ATTACHMENT");
                result = false;
                break;
            }
            case GLES20.GL_FRAMEBUFFER_UNSUPPORTED: {
                Log.e("GLFrameBuffer", "UNSUPPORTED");
                result = false;
                break;
            }
            default: {
                // An unnamed status is logged as a decimal number.
                Log.e("GLFrameBuffer", "Unknown status: " + status);
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Attaches mip level 0 and returns 0 on success, or the first GL error read. pollErrors also
     * drains errors already pending before this call, so one of those can be the code returned.
     */
    public static int attachTexture(final int texture) {
        int result = 0;
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        final GlError error = GlError.pollErrors();
        if (error != null) {
            result = error.getErrorCode();
        }
        return result;
    }

    /**
     * Same return rule as attachTexture, for the depth attachment.
     */
    public static int attachRenderBuffer(final int renderBuffer) {
        int result = 0;
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffer);
        final GlError error = GlError.pollErrors();
        if (error != null) {
            result = error.getErrorCode();
        }
        return result;
    }
}
