/*
 * Collects pending GL error flags and names GL error codes for logs. pollErrors calls glGetError
 * until it returns GL_NO_ERROR, so afterwards the error state is empty and every flag seen is kept
 * in read order.
 */
package com.dalnoren.videoedit.opengl.gl;

import android.opengl.GLES10;
import android.opengl.GLES20;

import java.util.ArrayList;

public class GlError {
    /**
     * Never empty when built by pollErrors, which returns null rather than an instance with no
     * errors.
     */
    public final int errors[];

    private GlError(final ArrayList<Integer> glErrors) {
        errors = new int[glErrors.size()];
        int counter = 0;
        for (Integer err : glErrors) {
            errors[counter++] = err.intValue();
        }
    }

    /**
     * Returns null when nothing was pending. Example: with GL_INVALID_ENUM and GL_INVALID_VALUE
     * pending, errors has length 2 and the loop ends on the third glGetError call.
     */
    public static GlError pollErrors() {
        final ArrayList<Integer> glErrors = new ArrayList<>(1);
        while (true) {
            final int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                glErrors.add(error);
            } else {
                if (glErrors.size() == 0) {
                    return null;
                }
                return new GlError(glErrors);
            }
        }
    }

    /**
     * Codes with no case fall back to lowercase hex, as in EglError.
     */
    public static String errorToString(final int error) {
        switch (error) {
            case GLES20.GL_NO_ERROR:
                return "GL_NO_ERROR";
            case GLES20.GL_INVALID_ENUM:
                return "GL_INVALID_ENUM";
            case GLES20.GL_INVALID_VALUE:
                return "GL_INVALID_VALUE";
            case GLES20.GL_INVALID_OPERATION:
                return "GL_INVALID_OPERATION";
            case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                return "GL_INVALID_FRAMEBUFFER_OPERATION";
            case 0x8031:
                return "GL_TABLE_TOO_LARGE1";
            case GLES10.GL_STACK_OVERFLOW:
                return "GL_STACK_OVERFLOW";
            case GLES10.GL_STACK_UNDERFLOW:
                return "GL_STACK_UNDERFLOW";
            case GLES20.GL_OUT_OF_MEMORY:
                return "GL_OUT_OF_MEMORY";
            default:
                return "0x" + Integer.toHexString(error);
        }
    }

    /**
     * Returns the first flag read in pollErrors.
     */
    public int getErrorCode() {
        return errors[0];
    }
}
