/*
 * Wraps an EGL error code and maps EGL codes to their constant names for logging. getLastError
 * reads and, per EGL, resets the calling thread's error state, returning null on EGL_SUCCESS, so a
 * non-null result means the last EGL call on this thread failed.
 */
package com.dalnoren.videoedit.opengl.egl;

import android.opengl.EGL14;

public class EglError {
    public final int errorCode;

    private EglError(final int error) {
        errorCode = error;
    }

    /**
     * Because eglGetError resets the state to EGL_SUCCESS, a second call right after a failure
     * returns null. Callers must read it once, directly after the call they want to check.
     */
    public static EglError getLastError() {
        final int eglError = EGL14.eglGetError();
        if (eglError != EGL14.EGL_SUCCESS) {
            return new EglError(eglError);
        }
        return null;
    }

    public String describe() {
        return errorToString(errorCode);
    }

    /**
     * Codes with no case fall back to lowercase hex, e.g. an int 255 gives "0xff".
     */
    public static String errorToString(int error) {
        switch (error) {
            case EGL14.EGL_SUCCESS:
                return "EGL_SUCCESS";
            case EGL14.EGL_NOT_INITIALIZED:
                return "EGL_NOT_INITIALIZED";
            case EGL14.EGL_BAD_ACCESS:
                return "EGL_BAD_ACCESS";
            case EGL14.EGL_BAD_ALLOC:
                return "EGL_BAD_ALLOC";
            case EGL14.EGL_BAD_ATTRIBUTE:
                return "EGL_BAD_ATTRIBUTE";
            case EGL14.EGL_BAD_CONFIG:
                return "EGL_BAD_CONFIG";
            case EGL14.EGL_BAD_CONTEXT:
                return "EGL_BAD_CONTEXT";
            case EGL14.EGL_BAD_CURRENT_SURFACE:
                return "EGL_BAD_CURRENT_SURFACE";
            case EGL14.EGL_BAD_DISPLAY:
                return "EGL_BAD_DISPLAY";
            case EGL14.EGL_BAD_MATCH:
                return "EGL_BAD_MATCH";
            case EGL14.EGL_BAD_NATIVE_PIXMAP:
                return "EGL_BAD_NATIVE_PIXMAP";
            case EGL14.EGL_BAD_NATIVE_WINDOW:
                return "EGL_BAD_NATIVE_WINDOW";
            case EGL14.EGL_BAD_PARAMETER:
                return "EGL_BAD_PARAMETER";
            case EGL14.EGL_BAD_SURFACE:
                return "EGL_BAD_SURFACE";
            case EGL14.EGL_CONTEXT_LOST:
                return "EGL_CONTEXT_LOST";
            default:
                return "0x" + Integer.toHexString(error);
        }
    }
}
