// Stands in for android.opengl.EGL14's window surfaces on a MediaCodec encoder's input surface.
// Robolectric's ShadowEGL14 hands out working fake displays, contexts and surfaces; on top of it, a
// window surface made on HostMediaCodec.createInputSurface's Surface feeds that encoder: each
// eglSwapBuffers queues one frame at the time eglPresentationTimeANDROID gave (HostEGLExt).
package com.dalnoren.videoedit.host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class HostEGL14 extends ShadowEGL14 {
    private static final Map<EGLSurface, HostMediaCodec> ENCODERS = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, HostMediaCodec>());
    private static final Map<EGLSurface, Long> TIMES_NS = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, Long>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        HostMediaCodec encoder = HostMediaCodec.forInputSurface(window);
        if (encoder != null)
            ENCODERS.put(surface, encoder);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        HostMediaCodec encoder = ENCODERS.get(surface);
        if (encoder == null)
            return true;
        Long timeNs = TIMES_NS.remove(surface);
        return encoder.surfaceFrame((timeNs != null ? timeNs : System.nanoTime()) / 1000, 0);
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        ENCODERS.remove(surface);
        TIMES_NS.remove(surface);
        return true;
    }

    static void setPresentationTime(EGLSurface surface, long timeNs) {
        TIMES_NS.put(surface, timeNs);
    }
}
