package com.dalnoren.videoedit.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import com.dalnoren.videoedit.opengl.egl.EglResManager;

/**
 * Makes the view's context through EglResManager, so it joins the share group of the decoding and
 * encoding contexts and can draw their textures. Each created context holds one display count of
 * the manager, which destroyContext gives back.
 */
public class EglContextFactory implements GLSurfaceViewEGL14.EGLContextFactory {

    public EglContextFactory() {
    }

    @Override
    public EGLContext createContext(EGLDisplay display, EGLConfig config) {
        // The manager creates contexts on its own display field, which getDisplay sets.
        if (EglResManager.getInstance().getDisplay() == EGL14.EGL_NO_DISPLAY) {
            return EGL14.EGL_NO_CONTEXT;
        }
        EGLContext context = EglResManager.getInstance().createContext(config);
        if (context == EGL14.EGL_NO_CONTEXT) {
            // No context will be destroyed for this count, so it is given back here.
            EglResManager.getInstance().releaseDisplay();
        }
        return context;
    }

    @Override
    public void destroyContext(EGLDisplay display, EGLContext context) {
        EglResManager.getInstance().destroyContext(context);
        EglResManager.getInstance().releaseDisplay();
    }
}
