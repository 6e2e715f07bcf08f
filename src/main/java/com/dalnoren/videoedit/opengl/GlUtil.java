/*
 * Compiles GLSL shaders and links them into programs on whatever GL context is current, and turns
 * pending GL or EGL errors into RuntimeExceptions after logging them. createProgram calls
 * loadShader once per stage, links the two, then frees the shader objects, and checkGlError is the
 * error gate for both. A null logTag only suppresses the log line, never the exception.
 */
package com.dalnoren.videoedit.opengl;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;

import com.dalnoren.videoedit.opengl.egl.EglError;
import com.dalnoren.videoedit.opengl.gl.GlError;

public class GlUtil {
    /**
     * Returns a nonzero shader handle or throws. On a failed compile the info log is read before
     * the shader is deleted, because the log belongs to the shader object. It also throws if
     * glCreateShader itself returned 0.
     */
    public static int loadShader(final int type, final String shaderSrc, final String logTag) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderSrc);
        GLES20.glCompileShader(shader);

        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        // A GL error from any of the calls above throws here, before the compile status is looked
        // at.
        checkGlError("loadGLShader", logTag);
        if (compiled[0] != GLES20.GL_TRUE) {
            if (logTag != null) {
                Log.e(logTag, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
            }
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        if (shader == 0) {
            throw new RuntimeException("Error creating shader.");
        }
        return shader;
    }

    /**
     * Needs a current context. The link status is not queried; only glGetError is checked after
     * linking, so a program that fails to link without raising a GL error is still returned.
     */
    public static int createProgram(final String vertexSrc, final String fragmentSrc, final String logTag) {
        final int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSrc, logTag);
        final int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc, logTag);
        final int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        checkGlError("Link program", logTag);
        // Detaching and deleting after the link is allowed because a linked program keeps its
        // executable, so the shader objects are freed now rather than when the program is deleted.
        GLES20.glDetachShader(program, vertex);
        GLES20.glDetachShader(program, fragment);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;

    }

    public static void checkGlError(final String op, final String logTag) {
        // glGetError returns and clears one flag per call, so only one pending error is reported
        // and any others stay queued.
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            if (logTag != null) {
                Log.e(logTag, op + ": GL Error " + GlError.errorToString(error));
            }
            throw new RuntimeException(op + ": GL Error " + GlError.errorToString(error));
        }
    }

    public static void checkEglError(final String op, final String logTag) {
        final int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            if (logTag != null) {
                Log.e(logTag, op + ": EGL error " + EglError.errorToString(error));
            }
            throw new RuntimeException(op + ": EGL error: " + EglError.errorToString(error));
        }
    }
}
