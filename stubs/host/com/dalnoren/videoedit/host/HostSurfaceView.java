// Stands in for the device's window system behind android.view.SurfaceView: once the view is
// attached, shown and laid out, its holder reports surfaceCreated and surfaceChanged(format,
// width, height), again surfaceChanged when its size changes, and surfaceDestroyed when it is
// hidden or detached. Robolectric's ShadowSurfaceView only keeps the callbacks.
package com.dalnoren.videoedit.host;

import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();
    private boolean watching, created;
    private int width, height;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (!watching) {
            watching = true;
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    update();
                }
            });
        }
        realView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!realView.isAttachedToWindow())
                    realView.getViewTreeObserver().removeOnPreDrawListener(this);
                update();
                return true;
            }
        });
    }

    private void update() {
        boolean shown = realView.isAttachedToWindow() && realView.isShown()
                && realView.getWidth() > 0 && realView.getHeight() > 0;
        if (created && !shown) {
            created = false;
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
                c.surfaceDestroyed(holder);
        } else if (shown && (!created || width != realView.getWidth() || height != realView.getHeight())) {
            // The surface always takes the view's size, so a size set with setFixedSize is not
            // applied. On a device, surfaceChanged then reports that fixed size.
            width = realView.getWidth();
            height = realView.getHeight();
            if (!created) {
                created = true;
                holder.creating = true;
                // The window's buffers: a valid Surface of the view's size in either graphics mode.
                holder.buffers = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
                    c.surfaceCreated(holder);
            }
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
                c.surfaceChanged(holder, holder.getRequestedFormat(), width, height);
            holder.creating = false;
        }
    }

    private class Holder extends FakeSurfaceHolder {
        private ImageReader buffers;
        private boolean creating;

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public Surface getSurface() {
            return buffers == null ? null : buffers.getSurface();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }
    }
}
