/*
 * Draws decoded texture frames onto a GL surface view. It shows either a letterboxed image or, in
 * side-by-side mode, a red-cyan anaglyph built from the left and right halves of one frame.
 * Producers hand frames in through enqueueFrame, which refuses a frame while another is waiting.
 * onDrawFrame takes that frame, refits the quad when the frame or view size changes, draws it and
 * releases it. onSurfaceCreated must run first to build the shaders and buffers and to capture the
 * EGL context. onSurfaceChanged supplies the view size that fitting needs. onSurfaceDestroyed
 * stops accepting frames and releases any frame still held.
 */
package com.dalnoren.videoedit.playback;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.opengl.GlUtil;
import com.dalnoren.videoedit.opengl.GLSurfaceViewEGL14;
import com.dalnoren.videoedit.opengl.gl.ElementBuffer;
import com.dalnoren.videoedit.opengl.gl.GlResManager;
import com.dalnoren.videoedit.opengl.gl.TexCoordBuffer;
import com.dalnoren.videoedit.opengl.gl.TextureBinder;
import com.dalnoren.videoedit.opengl.gl.VertexArray;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PreviewRenderer implements GLSurfaceViewEGL14.Renderer {
    /**
     * Cleared by stopAccepting or surface destruction. Once false, enqueueFrame refuses frames and
     * onDrawFrame does nothing; nothing in this class sets it back.
     */
    private boolean accepting;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface drawSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface readSurface = EGL14.EGL_NO_SURFACE;
    /**
     * fullVertices fit the whole frame to the view. fittedVertices fit half the frame width, which
     * side-by-side mode uses.
     */
    private VertexArray fullVertices, fittedVertices;
    private TexCoordBuffer texCoords, texCoordsL, texCoordsR;
    /**
     * Two triangles over the four quad corners: 0-2-1 and 0-3-2.
     */
    private final short indices[] = new short[]{0, 2, 1, 0, 3, 2};
    private ElementBuffer indexBuffer;

    /**
     * programSingle samples the texture directly; programSbs combines the frame's two halves.
     */
    private int programSingle, programSbs;
    private boolean sideBySide = false;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private int frameWidth = -1;
    private int frameHeight = -1;
    /**
     * Hand-off between the producer and the GL thread. The size check in enqueueFrame keeps it
     * normally at one frame.
     */
    private final ConcurrentLinkedQueue<TextureFrame> pendingFrames = new ConcurrentLinkedQueue<>();
    private TextureFrame currentFrame = null;
    /**
     * Forces a refit on the next frame even when the frame size is unchanged.
     */
    private boolean viewChanged;

    public PreviewRenderer() {
        accepting = true;
        viewChanged = false;
    }

    public void stopAccepting() {
        accepting = false;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        viewChanged = true;
        // Stored so that onDrawFrame can make this surface current again through eglMakeCurrent.
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // An unscaled quad until the first frame arrives, when it is replaced by fitted geometry.
        fullVertices = VertexArray.quad();
        texCoords = TexCoordBuffer.create();
        texCoordsL = TexCoordBuffer.createLeft();
        texCoordsR = TexCoordBuffer.createRight();
        indexBuffer = new ElementBuffer(indices);

        String vertexShader2D = "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "  gl_Position = position;\n" +
                "  textureCoordinate = inputTextureCoordinate;\n" +
                "}";
        String fragShader2D =
                "precision highp float;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform sampler2D frameTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(frameTexture, textureCoordinate);\n" +
                        "}";

        programSingle = GlUtil.createProgram(vertexShader2D, fragShader2D, "Video2DRenderer");

        String vertexShaderSbs =
                "attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinateL;\n" +
                        "attribute vec2 inputTextureCoordinateR;\n" +
                        "varying vec2 textureCoordinateL;\n" +
                        "varying vec2 textureCoordinateR;\n" +
                        "void main() {\n" +
                        "  gl_Position = position;\n" +
                        "  textureCoordinateL = inputTextureCoordinateL;\n" +
                        "  textureCoordinateR = inputTextureCoordinateR;\n" +
                        "}";
        String fragShaderSbs =
                "precision highp float;\n" +
                        "varying vec2 textureCoordinateL;\n" +
                        "varying vec2 textureCoordinateR;\n" +
                        "uniform sampler2D frameTexture;\n" +
                        "void main() {\n" +
                        "  mediump vec3 rgbL = texture2D(frameTexture, textureCoordinateL).rgb;\n" +
                        "  mediump vec3 rgbR = texture2D(frameTexture, textureCoordinateR).rgb;\n" +
                        // Anaglyph: red from the left half's green and blue, green and blue from the
                        // right half; the red channel is then raised to the power 1.5.
                        "  mediump vec3 rgb = vec3(" +
                        "    rgbL.g * 0.7 + rgbL.b * 0.3," +
                        " rgbR.g, rgbR.b);\n" +
                        "  rgb.r = pow(rgb.r, 1.5);\n" +
                        "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1);\n" +
                        "}";
        programSbs = GlUtil.createProgram(vertexShaderSbs, fragShaderSbs, "Video2DRenderer");

        // Captures the context, display and surfaces current on this thread for later
        // eglMakeCurrent calls.
        context = EGL14.eglGetCurrentContext();
        display = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
    }

    /* returns true if the frame is accepted for display */
    public boolean enqueueFrame(TextureFrame frame) {
        // A refused frame is not released here and remains the caller's to retry or release.
        if(pendingFrames.size() > 0) {
            return false;
        }
        if(!accepting) {
            return false;
        }
        return pendingFrames.add(frame);
    }

    public void toggleSideBySide() {
        // Takes effect on the next drawn frame, which uses geometry already fitted for both modes.
        sideBySide = !sideBySide;
    }

    public void enableSideBySide() {
        sideBySide = true;
    }

    @Override
    public void onDrawFrame() {
        if(!accepting) {
            return;
        }
        // If the captured context cannot be made current, the pending frame stays queued for a
        // later call.
        if(!EGL14.eglMakeCurrent(display, drawSurface, readSurface, context)) {
            return;
        }
        currentFrame = pendingFrames.poll();
        if (currentFrame != null) {
            // Refits only when the frame size differs from the last frame drawn or the view has
            // changed.
            if (currentFrame.width != frameWidth || currentFrame.height != frameHeight || viewChanged) {
                // Throws if a frame needs fitting before onSurfaceChanged has supplied a view
                // size.
                if(viewWidth > 0 && viewHeight > 0) {
                    float xScale = 1.0f, yScale = 1.0f;
                    float viewAspect = (float) viewWidth / (float) viewHeight;
                    float frameAspect = (float) currentFrame.width / (float) currentFrame.height;
                    float twoFrameAspect = currentFrame.width / 2.0f / currentFrame.height;
                    float[] scaled;
                    // Example: a 1080x1920 view (aspect 0.5625) and a 1920x1080 frame (aspect
                    // 1.778) give x 1 and y 0.5625 / 1.778 ≈ 0.316. The result has bars above and
                    // below the image.
                    if (frameAspect > viewAspect) {
                        // wider than the view
                        xScale = 1.0f;
                        yScale = viewAspect * (1.0f / frameAspect);
                    } else {
                        // narrower than the view
                        xScale = frameAspect * 1.0f / viewAspect;
                        yScale = 1.0f;
                    }
                    scaled = new float[VertexArray.QUAD_VERTICES.length];
                    for (int i = 0; i < scaled.length; i++) {

                        // Vertices are read as x, y, z triples: x and y are scaled, and the third
                        // value passes through.
                        switch (i % 3) {
                            case 0:
                                scaled[i] = VertexArray.QUAD_VERTICES[i] * xScale;
                                break;
                            case 1:
                                scaled[i] = VertexArray.QUAD_VERTICES[i] * yScale;
                                break;
                            default:
                                scaled[i] = VertexArray.QUAD_VERTICES[i];
                                break;
                        }
                    }
                    fullVertices = new VertexArray(scaled, 4);

                    // The same fit uses half the frame width, because side-by-side mode shows one
                    // half. A 3840x1080 frame gives 1.778, as in the example above.
                    if (twoFrameAspect > viewAspect) {
                        xScale = 1.0f;
                        yScale = viewAspect * (1.0f / twoFrameAspect);
                    } else {
                        xScale = 1.0f * twoFrameAspect / viewAspect;
                        yScale = 1.0f;
                    }
                    scaled = new float[VertexArray.QUAD_VERTICES.length];
                    for (int i = 0; i < scaled.length; i++) {
                        switch (i % 3) {
                            case 0:
                                scaled[i] = VertexArray.QUAD_VERTICES[i] * xScale;
                                break;
                            case 1:
                                scaled[i] = VertexArray.QUAD_VERTICES[i] * yScale;
                                break;
                            default:
                                scaled[i] = VertexArray.QUAD_VERTICES[i];
                                break;
                        }
                    }
                    fittedVertices = new VertexArray(scaled, 4);
                } else {
                    throw new RuntimeException("Screen param unknown");
                }
            }

            // Stored after fitting, so later frames of the same size skip the refit.
            frameWidth = currentFrame.width;
            frameHeight = currentFrame.height;

            viewChanged = false;

            // Draws only while GlResManager still knows the texture. Otherwise the frame is
            // released undrawn and the screen keeps its previous image.
            if (GlResManager.getInstance().hasTexture(currentFrame.getTextureId())) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
                TextureBinder.bind(0, currentFrame.getTextureId());
                int positionLocation, frameTextureLoc;
                if (sideBySide) {
                    GLES20.glUseProgram(programSbs);
                    positionLocation = GLES20.glGetAttribLocation(programSbs, "position");
                    GLES20.glEnableVertexAttribArray(positionLocation);
                    fittedVertices.bindAttribute(positionLocation);
                    int texCoordLLocation = GLES20.glGetAttribLocation(programSbs, "inputTextureCoordinateL");
                    GLES20.glEnableVertexAttribArray(texCoordLLocation);
                    texCoordsL.bindAttribute(texCoordLLocation);
                    int texCoordRLocation = GLES20.glGetAttribLocation(programSbs, "inputTextureCoordinateR");
                    GLES20.glEnableVertexAttribArray(texCoordRLocation);
                    texCoordsR.bindAttribute(texCoordRLocation);
                    frameTextureLoc = GLES20.glGetUniformLocation(programSbs, "frameTexture");
                    // Sampler unit 0 matches the TextureBinder.bind(0, ...) call above.
                    GLES20.glUniform1i(frameTextureLoc, 0);
                    indexBuffer.draw();
                    GLES20.glDisableVertexAttribArray(positionLocation);
                    GLES20.glDisableVertexAttribArray(texCoordLLocation);
                    GLES20.glDisableVertexAttribArray(texCoordRLocation);
                } else {
                    GLES20.glUseProgram(programSingle);
                    positionLocation = GLES20.glGetAttribLocation(programSingle, "position");
                    GLES20.glEnableVertexAttribArray(positionLocation);
                    fullVertices.bindAttribute(positionLocation);
                    int texCoordLocation = GLES20.glGetAttribLocation(programSingle, "inputTextureCoordinate");
                    GLES20.glEnableVertexAttribArray(texCoordLocation);
                    texCoords.bindAttribute(texCoordLocation);
                    frameTextureLoc = GLES20.glGetUniformLocation(programSingle, "frameTexture");
                    GLES20.glUniform1i(frameTextureLoc, 0);
                    indexBuffer.draw();
                    GLES20.glDisableVertexAttribArray(positionLocation);
                    GLES20.glDisableVertexAttribArray(texCoordLocation);
                }

                TextureBinder.bind(0, 0);
                // Blocks until drawing completes, so the texture is no longer in use when the
                // frame is released below.
                GLES20.glFinish();
            }
            // Released whether or not it was drawn.
            currentFrame.release();
            currentFrame = null;
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        accepting = false;
        fullVertices = null;
        fittedVertices = null;
        texCoords = null;
        texCoordsL = null;
        texCoordsR = null;
        indexBuffer = null;
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        drawSurface = EGL14.EGL_NO_SURFACE;
        readSurface = EGL14.EGL_NO_SURFACE;
        // The programs are deleted, while the buffers are only dropped as references.
        GLES20.glDeleteProgram(programSingle);
        GLES20.glDeleteProgram(programSbs);
        if(currentFrame != null) {
            currentFrame.release();
            currentFrame = null;
        }
        // Drains and releases frames still waiting, so none stay unreleased after the surface goes
        // away.
        TextureFrame frame = pendingFrames.poll();
        while(frame != null) {
            frame.release();
            frame = pendingFrames.poll();
        }
    }
}
