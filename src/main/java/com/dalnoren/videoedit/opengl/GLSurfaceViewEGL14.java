package com.dalnoren.videoedit.opengl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView drawn by a Renderer on its own GL thread, like GLSurfaceView but on EGL14, so the
 * renderer can make its window surface current itself. The thread starts when the holder reports
 * the surface and ends when the view is detached. The display is never terminated here, since the
 * context may share objects with contexts of other threads.
 */
public class GLSurfaceViewEGL14 extends SurfaceView implements SurfaceHolder.Callback {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * Called on the GL thread. onSurfaceCreated follows the creation of a context, onSurfaceChanged
     * every new window surface or size, and onSurfaceDestroyed comes before the context is
     * destroyed; all with the context current.
     */
    public interface Renderer {
        void onSurfaceCreated(EGLConfig config);

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        void onSurfaceDestroyed();
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGLDisplay display, EGLConfig config);

        void destroyContext(EGLDisplay display, EGLContext context);
    }

    /**
     * Guards the state below, which the UI thread, the GL thread and requestRender callers share.
     */
    private final Object lock = new Object();
    private int clientVersion = 2;
    private boolean preserveContextOnPause;
    private EGLContextFactory contextFactory;
    private Renderer renderer;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private boolean paused;
    private boolean hasSurface;
    private boolean sizeChanged;
    private boolean renderRequested;
    private int surfaceWidth;
    private int surfaceHeight;
    private GLThread glThread;

    public GLSurfaceViewEGL14(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public GLSurfaceViewEGL14(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        preserveContextOnPause = preserve;
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        contextFactory = factory;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    /**
     * Asks for one onDrawFrame; callable from any thread. Requests made while nothing can be drawn
     * are kept until the surface is available.
     */
    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * Stops drawing and releases the window surface, and the context unless it is preserved.
     */
    public void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (lock) {
            paused = false;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = true;
            lock.notifyAll();
            if (glThread == null && renderer != null) {
                glThread = new GLThread();
                glThread.start();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (lock) {
            hasSurface = true;
            surfaceWidth = width;
            surfaceHeight = height;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    /**
     * Waits until the GL thread no longer draws on the surface, which is invalid after this returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = false;
            lock.notifyAll();
            while (glThread != null && glThread.isAlive() && glThread.surface != EGL14.EGL_NO_SURFACE) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        GLThread thread;
        synchronized (lock) {
            thread = glThread;
            glThread = null;
            if (thread != null) {
                thread.exitRequested = true;
                lock.notifyAll();
            }
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Owns the EGL objects; every EGL call and renderer callback runs here. The objects are created
     * and destroyed while holding the lock, drawing runs outside it.
     */
    private class GLThread extends Thread {
        private boolean exitRequested;
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLConfig config;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;
        /**
         * Set when a context is made, until the renderer has been told with onSurfaceCreated.
         */
        private boolean contextCreated;

        GLThread() {
            super("GLThreadEGL14");
        }

        @Override
        public void run() {
            try {
                while (true) {
                    boolean changed;
                    int width, height;
                    synchronized (lock) {
                        while (true) {
                            if (exitRequested) {
                                return;
                            }
                            if (paused && !preserveContextOnPause) {
                                destroyContext();
                            }
                            if (paused || !hasSurface) {
                                destroySurface();
                            }
                            if (!paused && hasSurface && surfaceWidth > 0 && surfaceHeight > 0
                                    && (renderRequested || sizeChanged || surface == EGL14.EGL_NO_SURFACE
                                    || renderMode == RENDERMODE_CONTINUOUSLY)) {
                                break;
                            }
                            lock.wait();
                        }
                        changed = sizeChanged || surface == EGL14.EGL_NO_SURFACE;
                        sizeChanged = false;
                        renderRequested = false;
                        width = surfaceWidth;
                        height = surfaceHeight;
                        if (context == EGL14.EGL_NO_CONTEXT) {
                            contextCreated = createContext();
                        }
                        // A failure waits for the holder to report the surface again.
                        if (context == EGL14.EGL_NO_CONTEXT || (surface == EGL14.EGL_NO_SURFACE && !createSurface())) {
                            hasSurface = false;
                            continue;
                        }
                    }
                    if (contextCreated) {
                        contextCreated = false;
                        renderer.onSurfaceCreated(config);
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(width, height);
                    }
                    renderer.onDrawFrame();
                    if (!EGL14.eglSwapBuffers(display, surface)) {
                        Log.e("GLSurfaceViewEGL14", "eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                    }
                }
            } catch (InterruptedException e) {
                Log.w("GLSurfaceViewEGL14", "GL thread interrupted");
            } finally {
                synchronized (lock) {
                    destroyContext();
                    destroySurface();
                    EGL14.eglReleaseThread();
                    // surfaceDestroyed also waits on a thread that died without a surface to give up.
                    lock.notifyAll();
                }
            }
        }

        private boolean createContext() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                Log.e("GLSurfaceViewEGL14", "Failed to init display");
                return false;
            }
            int renderableType = clientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR
                    : (clientVersion == 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT);
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_RENDERABLE_TYPE, renderableType,
                    // The pbuffer bit lets destroyContext make the context current without a window.
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] <= 0) {
                Log.e("GLSurfaceViewEGL14", "No EGL config");
                return false;
            }
            config = configs[0];
            if (contextFactory != null) {
                context = contextFactory.createContext(display, config);
            } else {
                context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
            }
            if (context == EGL14.EGL_NO_CONTEXT) {
                Log.e("GLSurfaceViewEGL14", "Failed to create context");
                return false;
            }
            return true;
        }

        private boolean createSurface() {
            surface = EGL14.eglCreateWindowSurface(display, config, getHolder(), new int[]{EGL14.EGL_NONE}, 0);
            if (surface == EGL14.EGL_NO_SURFACE) {
                Log.e("GLSurfaceViewEGL14", "Failed to create window surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
                return false;
            }
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                Log.e("GLSurfaceViewEGL14", "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                destroySurface();
                return false;
            }
            return true;
        }

        /**
         * Wakes surfaceDestroyed, which waits for this.
         */
        private void destroySurface() {
            if (surface == EGL14.EGL_NO_SURFACE) {
                return;
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
            lock.notifyAll();
        }

        /**
         * The renderer cleans up with the context current: on the window surface while there is
         * one, otherwise on a 1x1 pbuffer. The window surface goes too, before the context, since
         * the factory may give back the display with it.
         */
        private void destroyContext() {
            if (context == EGL14.EGL_NO_CONTEXT) {
                return;
            }
            EGLSurface current = surface;
            if (current == EGL14.EGL_NO_SURFACE) {
                current = EGL14.eglCreatePbufferSurface(display, config,
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            }
            EGL14.eglMakeCurrent(display, current, current, context);
            renderer.onSurfaceDestroyed();
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (current != surface && current != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, current);
            }
            destroySurface();
            if (contextFactory != null) {
                contextFactory.destroyContext(display, context);
            } else {
                EGL14.eglDestroyContext(display, context);
            }
            context = EGL14.EGL_NO_CONTEXT;
        }
    }
}
