/*
 * Renders decoded texture frames with OpenGL ES 2.0 onto the input surface of an AVC MediaCodec
 * encoder, which encodes whatever is swapped onto that surface. configureCodec must run first: it
 * creates the codec's input surface, then builds the EGL display, context and window surface on
 * it, then the shader program and quad geometry. feedInput then draws each TextureFrame as one
 * full-frame eye (Left2D) or as left and right eyes side by side, stamps the frame time and swaps
 * it to the encoder. releaseResources tears down the GL objects before the EGL objects they depend
 * on.
 */
package com.dalnoren.videoedit.codec.encoder;

import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.dalnoren.videoedit.common.StereoMode;
import com.dalnoren.videoedit.codec.SynchronousCodec;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.opengl.GlUtil;
import com.dalnoren.videoedit.opengl.egl.EglResManager;
import com.dalnoren.videoedit.opengl.gl.ElementBuffer;
import com.dalnoren.videoedit.opengl.gl.GlError;
import com.dalnoren.videoedit.opengl.gl.TexCoordBuffer;
import com.dalnoren.videoedit.opengl.gl.TextureBinder;
import com.dalnoren.videoedit.opengl.gl.VertexArray;

public class VideoTranscoder extends Encoder {
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface inputSurface;
    /**
     * Handle of the shader program linked in initGl, used by every draw in feedInput and deleted
     * in releaseGl.
     */
    private int program;
    private VertexArray geometry;
    private ElementBuffer vertexBuffer;
    /**
     * Texture-coordinate buffers from TexCoordBuffer.createLeft and createRight, bound to the
     * inputTextureCoordinate attribute for the first and second draw of a frame.
     */
    private TexCoordBuffer leftTexture;
    private TexCoordBuffer rightTexture;

    private int sourceWidth;
    private int sourceHeight;
    private int outputWidth;
    private int outputHeight;
    protected final StereoMode stereoMode;

    /**
     * Source dimensions come from sourceFormat and only feed the aspect-ratio math in initGl;
     * output dimensions come from inputFormat and set the viewports in feedInput.
     */
    public VideoTranscoder(MediaFormat2 sourceFormat, MediaFormat outputFormat, StereoMode stereoMode) {
        super(outputFormat);
        this.inputSurface = null;
        this.stereoMode = stereoMode;
        this.sourceWidth = sourceFormat.getPixelWidth();
        this.sourceHeight = sourceFormat.getPixelHeight();
        this.outputWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        this.outputHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Override
    protected String getLogTag() {
        return "VENC-" + tag;
    }

    @Override
    protected String getCodecName() {
        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    /**
     * Asks the codec's capabilities for the AVC type whether the width, height and frame rate in
     * inputFormat can be encoded together, so codec must already exist when this is called.
     */
    @Override
    protected boolean isFormatSupported() {
        return codec.getCodecInfo().getCapabilitiesForType(getCodecName()).getVideoCapabilities()
                .areSizeAndRateSupported(inputFormat.getInteger(MediaFormat.KEY_WIDTH),
                        inputFormat.getInteger(MediaFormat.KEY_HEIGHT),
                        inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
    }

    @Override
    protected int getMaxQueueSize() {
        return 1;
    }

    @Override
    protected void configureCodec() {
        // The input surface is created only after the base configure step, and EGL needs that surface.
        super.configureCodec();
        this.inputSurface = codec.createInputSurface();
        initEgl();

        // Each EGL stage runs only if the one before it succeeded, so the first handle still at
        // its EGL14.EGL_NO_* value tells which stage failed: -1 display, -2 context, -3 surface.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            codecError = new SynchronousCodec.CodecError("EGLErrorDomain", -1);
        } else if (eglContext == EGL14.EGL_NO_CONTEXT) {
            codecError = new SynchronousCodec.CodecError("EGLErrorDomain", -2);
        } else if (eglSurface == EGL14.EGL_NO_SURFACE) {
            codecError = new SynchronousCodec.CodecError("EGLErrorDomain", -3);
        }

        // GL setup is skipped if any earlier step, including the base configure, already recorded
        // an error.
        if (null == codecError) {
            initGl();

            // Any GL error left by initGl, such as from program creation, is reported as code -11.
            GlError glErr = GlError.pollErrors();
            if (glErr != null) {
                codecError = new SynchronousCodec.CodecError("GLErrorDomain", -11);
            }
        }
    }

    private void initEgl() {
        eglDisplay = EglResManager.getInstance().getDisplay();
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // RGBA 8888 with a 16-bit depth buffer and no stencil, for ES 2.0;
            // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a MediaCodec input
            // surface.
            int[] configAttr = new int[]{
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            // Only one matching config is requested and the first is used.
            EGLConfig[] eglConfigs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (EGL14.eglChooseConfig(eglDisplay, configAttr, 0, eglConfigs, 0, eglConfigs.length, numConfigs, 0)) {
                eglContext = EglResManager.getInstance().createContext(eglConfigs[0]);
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    int[] surfaceAttr = new int[]{
                            EGL14.EGL_NONE
                    };
                    // The window surface wraps the codec's input surface, so each eglSwapBuffers
                    // on it hands one frame to the encoder.
                    eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfigs[0], inputSurface, surfaceAttr, 0);
                    if (eglSurface != EGL14.EGL_NO_SURFACE) {
                        // The context must be current before any GLES20 call; the clear colour is
                        // opaque black.
                        if (makeCurrent()) {
                            GLES20.glClearColor(0f, 0f, 0f, 1f);
                        }
                    }
                }
            }
        }
    }

    private void releaseEgl() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            EglResManager.getInstance().destroyContext(eglContext);

            EGL14.eglReleaseThread();
            EglResManager.getInstance().releaseDisplay();
        }

        // Handles are reset even when there was no display, so later calls to makeCurrent or
        // releaseEgl see nothing left to use or free.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        // The input surface is released here and nulled, so the same check in releaseResources
        // then does nothing.
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    private void initGl() {
        leftTexture = TexCoordBuffer.createLeft();
        rightTexture = TexCoordBuffer.createRight();

        float vw, vh;
        // aspect ratio of one eye of the side-by-side source
        float aspectRatio = (float) sourceWidth / 2f / sourceHeight;
        switch (stereoMode) {
            case SBS:
            case Left2D:
                geometry = VertexArray.quad();
                break;
            case HSBS_4_3:
                // fit the eye image into a 4:3 frame, shrinking only one axis
                vw = 1f;
                vh = 1f;
                // Example: a 2560x1080 source has an eye ratio of 1280/1080 ≈ 1.185, not above
                // 4/3, so vw = 1.185 / 1.333 ≈ 0.889 and vh stays 1. A 3840x1080 source gives
                // 1.778, so vh = 1.333 / 1.778 = 0.75 and vw stays 1.
                if (aspectRatio > 4f / 3f) {
                    vh = 1f / aspectRatio * (4f / 3f);
                } else {
                    vw = (vh * aspectRatio) / (4f / 3f);
                }
                float[] mappedCoords = new float[VertexArray.QUAD_VERTICES.length];
                // Quad vertices are stored as x, y, z triples; x is scaled by vw, y by vh and z is
                // copied unchanged.
                for (int i = 0; i < mappedCoords.length; i++) {
                    switch (i % 3) {
                        case 0:
                            mappedCoords[i] = VertexArray.QUAD_VERTICES[i] * vw;
                            break;
                        case 1:
                            mappedCoords[i] = VertexArray.QUAD_VERTICES[i] * vh;
                            break;
                        default:
                            mappedCoords[i] = VertexArray.QUAD_VERTICES[i];
                            break;
                    }
                }
                geometry = new VertexArray(mappedCoords, 4);
                break;
            case HSBS_16_9:
                // fit the eye image into a 16:9 frame, shrinking only one axis
                vw = 1f;
                vh = 1f;
                // Example: a 2880x1080 source has an eye ratio of 1440/1080 ≈ 1.333, not above
                // 16/9, so vh = 1.333 / 1.778 = 0.75 and vw stays 1.
                if (aspectRatio > 16f / 9f) {
                    vw = 1f / aspectRatio * (16f / 9f);
                } else {
                    vh = (aspectRatio * vw) / (16f / 9f);
                }
                float[] mappedCoords1 = new float[VertexArray.QUAD_VERTICES.length];
                // In this branch x components are multiplied by vh and y components by vw.
                for (int i = 0; i < mappedCoords1.length; i++) {
                    switch (i % 3) {
                        case 0:
                            mappedCoords1[i] = VertexArray.QUAD_VERTICES[i] * vh;
                            break;
                        case 1:
                            mappedCoords1[i] = VertexArray.QUAD_VERTICES[i] * vw;
                            break;
                        default:
                            mappedCoords1[i] = VertexArray.QUAD_VERTICES[i];
                            break;
                    }
                }
                geometry = new VertexArray(mappedCoords1, 4);
                break;
            // Any other stereo mode uses the unscaled full quad.
            default:
                geometry = VertexArray.quad();
        }

        // drawOrder draws the four quad vertices as two triangles. The field initializer has
        // already run, because initGl is reached only from configureCodec.
        vertexBuffer = new ElementBuffer(drawOrder);

        String fragmentShaderCode = "precision highp float;\nvarying vec2 textureCoordinate;\nuniform sampler2D frameTexture;\nvoid main() {\n  gl_FragColor = texture2D(frameTexture, textureCoordinate);\n}";
        String vertexShaderCode = "attribute vec4 position;\nattribute vec2 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main() {\n  gl_Position = position;\n  textureCoordinate = inputTextureCoordinate;\n}";
        // The vertex shader passes position through untouched and forwards the texture coordinate;
        // the fragment shader samples frameTexture at that coordinate.
        program = GlUtil.createProgram(vertexShaderCode, fragmentShaderCode, "VideoEncoder");
    }

    /**
     * The program is deleted while the EGL context still exists, which is why releaseResources
     * calls this before releaseEgl.
     */
    private void releaseGl() {
        geometry = null;
        leftTexture = null;
        rightTexture = null;
        vertexBuffer = null;
        GLES20.glDeleteProgram(program);
    }

    /**
     * The eglMakeCurrent call is skipped when this surface is already the current draw surface;
     * otherwise its result is returned. Without a context it returns true without binding
     * anything.
     */
    private boolean makeCurrent() {
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            if (EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW) != eglSurface) {
                return EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    protected void feedInput() {
        // Only TextureFrame packets are drawn; any other packet leaves currentPacket in place.
        if (currentPacket instanceof TextureFrame) {
            TextureFrame textureFrame = ((TextureFrame) currentPacket);
            if (makeCurrent()) {
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                // The whole surface is cleared first, so areas the scaled HSBS geometry does not
                // cover come out black.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
                GLES20.glUseProgram(program);
                // The frame texture is bound to unit 0, matching the value given to the
                // frameTexture sampler below.
                TextureBinder.bind(0, textureFrame.getTextureId());
                // Attribute and uniform locations are looked up on every frame rather than cached.
                int positionHandle = GLES20.glGetAttribLocation(program, "position");
                GLES20.glEnableVertexAttribArray(positionHandle);
                int texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
                GLES20.glEnableVertexAttribArray(texCoordHandle);
                int textureHandle = GLES20.glGetUniformLocation(program, "frameTexture");
                GLES20.glUniform1i(textureHandle, 0);

                if (stereoMode != StereoMode.Left2D) {
                    // left eye into the left half, right eye into the right half
                    GLES20.glViewport(0, 0, outputWidth / 2, outputHeight);
                    geometry.bindAttribute(positionHandle);
                    leftTexture.bindAttribute(texCoordHandle);
                    vertexBuffer.draw();

                    // Example: with outputWidth 1920 and outputHeight 1080, the first viewport
                    // spans x 0 to 959 and this one x 960 to 1919. Both draws use the same
                    // geometry and differ only in texture coordinates.
                    GLES20.glViewport(outputWidth / 2, 0, outputWidth / 2, outputHeight);
                    geometry.bindAttribute(positionHandle);
                    rightTexture.bindAttribute(texCoordHandle);
                    vertexBuffer.draw();
                } else {
                    // Left2D draws once over the full output using the left texture coordinates.
                    GLES20.glViewport(0, 0, outputWidth, outputHeight);
                    geometry.bindAttribute(positionHandle);
                    leftTexture.bindAttribute(texCoordHandle);
                    vertexBuffer.draw();
                }

                // Attribute arrays are disabled and texture unit 0 is unbound so that no state
                // from this frame is left bound.
                GLES20.glDisableVertexAttribArray(positionHandle);
                GLES20.glDisableVertexAttribArray(texCoordHandle);
                TextureBinder.bind(0, 0);
                // Waits for rendering to finish before the frame is timed and swapped to the
                // encoder.
                GLES20.glFinish();
                // eglPresentationTimeANDROID takes nanoseconds, so microseconds are multiplied by
                // 1000: 33,333 µs becomes 33,333,000 ns.
                EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, 1000 * currentPacket.timestampUs);
                GlUtil.checkEglError("eglPresentationTimeANDROID", "VideoEncoder");
                boolean result = EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                GlUtil.checkEglError("eglSwapBuffers", "VideoEncoder");

                // On success the packet is consumed and released. On failure it is kept and
                // inputFailures counts the failed attempts.
                if (result) {
                    frameCount++;
                    inputFailures = 0;
                    // A frame flagged endOfStream is treated as the last one. End-of-stream is
                    // signalled only after it has been swapped in.
                    if (currentPacket.endOfStream) {
                        codec.signalEndOfInputStream();
                        codecEosSent = true;
                        log(SynchronousCodec.LogLevel.detail, "Send end-of-stream to codec " + currentPacket.timestampUs);
                    } else {
                        log(SynchronousCodec.LogLevel.detail, "Send to codec " + currentPacket.timestampUs);
                    }
                    currentPacket.release();
                    currentPacket = null;
                } else {
                    // The packet stays in currentPacket, so the same frame is drawn again on the
                    // next call.
                    inputFailures++;
                }
            }
        }
    }

    /**
     * The base class releases first, then GL objects are freed while the context still exists, and
     * only then is EGL torn down.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        releaseGl();
        releaseEgl();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    private final short[] drawOrder = new short[]{0, 2, 1, 0, 3, 2};
}
