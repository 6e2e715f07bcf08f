// Stands in for android.opengl.EGLExt.eglPresentationTimeANDROID (a native that does nothing under
// Robolectric): keeps the time for the surface's next eglSwapBuffers (HostEGL14).
package com.dalnoren.videoedit.host;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class HostEGLExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        HostEGL14.setPresentationTime(surface, timeNs);
        return true;
    }
}
