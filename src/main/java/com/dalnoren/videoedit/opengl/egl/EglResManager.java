/*
 * Process-wide owner of one EGL display and of every EGL context made through it, with all state
 * guarded by the instance monitor. getDisplay initializes the default display lazily and counts
 * references. createContext makes the first context a root and shares every later one with the
 * current root, so their GL objects are visible to one another. destroyContext promotes the oldest
 * remaining context when the root goes, and releaseDisplay terminates the display only once both
 * the count and the context list are empty. getDisplay must have succeeded before createContext,
 * since contexts are made on the stored display.
 */
package com.dalnoren.videoedit.opengl.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.util.Log;

import java.util.ArrayList;

public class EglResManager {
    /** OpenGL ES 2.0, 8 bit RGBA + 16 bit depth buffer, pbuffer surface */
    public static final int[] configAttribs = new int[] {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 16,
            EGL14.EGL_STENCIL_SIZE, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    /**
     * getInstance publishes this with double-checked locking; volatile keeps other threads from
     * seeing a partly built instance.
     */
    private volatile static EglResManager instance;

    /**
     * Stays EGL_NO_DISPLAY until getDisplay initializes it, and again after a successful
     * eglTerminate.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    /**
     * Number of getDisplay calls that returned a display and have not yet been matched by
     * releaseDisplay.
     */
    private int refCount = 0;
    /**
     * Context that new contexts share with; while it is EGL_NO_CONTEXT, the next createContext
     * makes a new root.
     */
    private EGLContext rootContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Every context created here and not yet dropped, in creation order; index 0 becomes the root
     * when the root is destroyed.
     */
    private ArrayList<EGLContext> contexts = new ArrayList<>();

    /**
     * Throws if an instance already exists, so only the construction inside getInstance succeeds.
     */
    private EglResManager(){
        if (instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static EglResManager getInstance() {
        if (instance == null) {
            synchronized (EglResManager.class) {
                if (instance == null) {
                    instance = new EglResManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns an OpenGL ES 2 context, or EGL_NO_CONTEXT after logging the reason; it never throws.
     * The config must come from the managed display.
     */
    public EGLContext createContext(final EGLConfig config) {
        synchronized (this) {
            // EGL_CONTEXT_CLIENT_VERSION 2 asks for an ES 2.0 context, matching the ES2 renderable
            // bit in configAttribs.
            final int[] contextAttribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            EGLContext result = EGL14.EGL_NO_CONTEXT;
            if (rootContext == EGL14.EGL_NO_CONTEXT) {
                result = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                if (result != EGL14.EGL_NO_CONTEXT) {
                    // A returned context is still checked against the EGL error state. If an error
                    // is pending, the context is destroyed and EGL_NO_CONTEXT is returned, so only
                    // contexts made without an error are recorded.
                    final EglError err = EglError.getLastError();
                    if (err != null) {
                        EGL14.eglDestroyContext(display, result);
                        // Read after the destroy to report, and clear, any error the destroy
                        // itself raised.
                        final EglError err2 = EglError.getLastError();
                        result = EGL14.EGL_NO_CONTEXT;
                        Log.e("EGLResManager", "Root context created, but EGL error: " + err.describe() + ((err2 != null) ? " after deletion " + err2.describe() : ""));
                    } else {
                        // Only an error-free root is stored; from here on, later calls take the
                        // sharing branch.
                        rootContext = result;
                        contexts.add(result);
                    }
                } else {
                    final EglError err = EglError.getLastError();
                    if (err != null) {
                        Log.e("EGLResManager", "Failed to created root context: " + err.describe());
                    } else {
                        Log.e("EGLResManager", "Failed to created root context");
                    }
                }
            } else {
                // Passing rootContext as the share context puts the new context in the root's
                // share group.
                result = EGL14.eglCreateContext(display, config, rootContext, contextAttribs, 0);
                if (result != EGL14.EGL_NO_CONTEXT) {
                    final EglError err = EglError.getLastError();
                    if (err != null) {
                        EGL14.eglDestroyContext(display, result);
                        final EglError err2 = EglError.getLastError();
                        result = EGL14.EGL_NO_CONTEXT;
                        Log.e("EGLResManager", "Shared context created, but EGL error: " + err.describe() + ((err2 != null) ? " after deletion " + err2.describe() : ""));
                    } else {
                        contexts.add(result);
                    }
                } else {
                    final EglError err = EglError.getLastError();
                    if (err != null) {
                        Log.e("EGLResManager", "Failed to created shared context: " + err.describe());
                    } else {
                        Log.e("EGLResManager", "Failed to created shared context");
                    }
                }
            }
            return result;
        }
    }

    /**
     * Contexts this manager did not record are logged and ignored. When a destroy fails with
     * EGL_BAD_CONTEXT or EGL_NOT_INITIALIZED, the context is still dropped from tracking, since
     * either code means the handle or display is no longer usable. Any other failure keeps it
     * tracked.
     */
    public void destroyContext(final EGLContext context) {
        if (context == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        synchronized (this) {
            if (!contexts.contains(context)) {
                Log.e("EGLResManager", "Failed to destroy context: this one is not belong to the manager");
                return;
            }
            // Example: contexts [A, B, C] with root A; destroying A leaves [B, C] with B as root,
            // so C and any new contexts share through B.
            if (context.equals(rootContext)) {
                if (EGL14.eglDestroyContext(display, context)) {
                    contexts.remove(context);
                    if (contexts.size() == 0) {
                        rootContext = EGL14.EGL_NO_CONTEXT;
                    } else {
                        rootContext = contexts.get(0);
                    }
                } else {
                    final EglError err = EglError.getLastError();
                    if (err != null) {
                        Log.e("EGLResManager", "Failed to destroy root context: " + err.describe());
                        if ((err.errorCode == EGL14.EGL_BAD_CONTEXT) || (err.errorCode == EGL14.EGL_NOT_INITIALIZED)) {
                            contexts.remove(context);
                            rootContext = contexts.size() == 0 ? EGL14.EGL_NO_CONTEXT : contexts.get(0);
                        }
                    } else {
                        Log.e("EGLResManager", "Failed to destroy root context");
                    }
                }
            } else {
                if (EGL14.eglDestroyContext(display, context)) {
                    contexts.remove(context);
                } else {
                    final EglError err = EglError.getLastError();
                    if (err != null) {
                        Log.e("EGLResManager", "Failed to destroy shared context: " + err.describe());
                        if ((err.errorCode == EGL14.EGL_BAD_CONTEXT) || (err.errorCode == EGL14.EGL_NOT_INITIALIZED)) {
                            contexts.remove(context);
                        }
                    } else {
                        Log.e("EGLResManager", "Failed to destroy shared context");
                    }
                }
            }
        }
    }

    /**
     * Returns the initialized default display, or EGL_NO_DISPLAY on a first-time failure, which
     * adds no reference. Each call that returns a display adds one reference, to be matched by
     * releaseDisplay.
     */
    public EGLDisplay getDisplay() {
        synchronized (this) {
            if (display == EGL14.EGL_NO_DISPLAY) {
                final EGLDisplay newDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                if (newDisplay == EGL14.EGL_NO_DISPLAY) {
                    Log.e("EGLResManager", "Failed to get default display");
                } else {
                    // eglInitialize writes the major version to version[0] and the minor to
                    // version[1]; neither is used afterwards.
                    final int[] version = new int[2];
                    if (EGL14.eglInitialize(newDisplay, version, 0, version, 1)) {
                        // As with contexts, a successful return with a pending EGL error counts as
                        // a failure, and the display is not stored.
                        final EglError err = EglError.getLastError();
                        if (err != null) {
                            Log.e("EGLResManager", "Failed to init display: " + err.describe());
                        } else {
                            display = newDisplay;
                            refCount++;
                        }
                    } else {
                        final EglError err = EglError.getLastError();
                        if (err != null) {
                            Log.e("EGLResManager", "Failed to init display: " + err.describe());
                        } else {
                            Log.e("EGLResManager", "Failed to init display");
                        }
                    }
                }
            } else {
                refCount++;
            }
            return display;
        }
    }

    /**
     * Drops one reference; the display is terminated only when no references and no tracked
     * contexts remain. Example: two getDisplay calls and one context; after the context is
     * destroyed, the second releaseDisplay terminates. If eglTerminate fails, the display stays
     * stored.
     */
    public void releaseDisplay() {
        synchronized (this) {
            refCount--;
            if ((contexts.size() == 0) && (refCount == 0)) {
                if (EGL14.eglTerminate(display)) {
                    display = EGL14.EGL_NO_DISPLAY;
                } else {
                    final EglError err = EglError.getLastError();
                    if (err != null) {
                        Log.e("EGLResManager", "Failed to terminate display: " + err.describe());
                    } else {
                        Log.e("EGLResManager", "Failed to terminate display");
                    }
                }
            }
        }
    }
}
