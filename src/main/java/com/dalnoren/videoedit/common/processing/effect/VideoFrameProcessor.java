/*
 * Turns the first YUV frame of each batch into an RGBA texture, using an offscreen EGL pbuffer
 * context, for a side-by-side image whose left and right halves are handled as separate views.
 * processFrame looks up the effect clips active at the batch timestamp. It draws the frame through
 * a planar or semi-planar conversion shader that also applies brightness, contrast, saturation,
 * white balance, sharpening and vignette, and draws any text overlays into both halves, all into
 * disparityTexture through colorFramebuffer. A second pass through disparityFramebuffer samples
 * disparityTexture and draws it as two quads, placed by the active Disparity clip or a zero one,
 * into a new output texture returned in a TextureFrame. prepare must run first (initEgl, then
 * initGlResources), and each failed check there sets endOfInput rather than throwing; cleanup
 * deletes the GL objects before tearing down EGL.
 */
package com.dalnoren.videoedit.common.processing.effect;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.dalnoren.videoedit.WeeviewEditingApp;
import com.dalnoren.videoedit.codec.frame.FrameBatch;
import com.dalnoren.videoedit.codec.frame.Frame;
import com.dalnoren.videoedit.codec.frame.TextureFrame;
import com.dalnoren.videoedit.codec.frame.YuvFrame;
import com.dalnoren.videoedit.common.processing.ProcessThread;
import com.dalnoren.videoedit.effect.model.Brightness;
import com.dalnoren.videoedit.effect.model.Contrast;
import com.dalnoren.videoedit.effect.model.Disparity;
import com.dalnoren.videoedit.effect.model.Saturation;
import com.dalnoren.videoedit.effect.model.Sharpness;
import com.dalnoren.videoedit.effect.model.TextFont;
import com.dalnoren.videoedit.effect.model.TextFontCache;
import com.dalnoren.videoedit.effect.model.TextOverlay;
import com.dalnoren.videoedit.effect.model.TextRenderer;
import com.dalnoren.videoedit.effect.model.VignetteEffect;
import com.dalnoren.videoedit.effect.model.WhiteBalanceEffect;
import com.dalnoren.videoedit.opengl.GlUtil;
import com.dalnoren.videoedit.opengl.egl.EglResManager;
import com.dalnoren.videoedit.opengl.gl.ElementBuffer;
import com.dalnoren.videoedit.opengl.gl.GlError;
import com.dalnoren.videoedit.opengl.gl.GlFrameBuffer;
import com.dalnoren.videoedit.opengl.gl.GlRenderBuffer;
import com.dalnoren.videoedit.opengl.gl.GlResManager;
import com.dalnoren.videoedit.opengl.gl.TexCoordBuffer;
import com.dalnoren.videoedit.opengl.gl.TextureBinder;
import com.dalnoren.videoedit.opengl.gl.VertexArray;
import com.dalnoren.videoedit.timeline.MediaFormat2;
import com.dalnoren.videoedit.timeline.Timeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Thread to process video frames
 */
public class VideoFrameProcessor extends ProcessThread {

    /**
     * Its colour attachment is disparityTexture, together with the shared depth buffer, so the YUV
     * conversion and the text overlays both render into that intermediate texture.
     */
    private int colorFramebuffer;// color flows
    /**
     * Gets its attachments on every processFrame call, because its colour target is the output
     * texture newly created for that frame; the shift pass renders here.
     */
    private int disparityFramebuffer;
    /**
     * Planar frames use indices 0, 1 and 2 for the Y, U and V planes; semi-planar frames use 0 for
     * Y and 1 for the interleaved UV plane, and index 2 is then not bound.
     */
    private int[] inputTextures;
    /**
     * Overwritten with a freshly created texture id on every processFrame call; releaseGlResources
     * does not delete it, and the id leaves this class inside the returned TextureFrame.
     */
    private int outputTexture;
    /**
     * Intermediate RGBA image of width by height: written by the conversion and text passes, then
     * sampled by drawDisparityShift.
     */
    private int disparityTexture;
    /**
     * A 16-bit depth renderbuffer attached to both framebuffers; each pass clears it before
     * drawing, since depth testing is enabled in both.
     */
    private int depthBuffer;

    private int semiPlanarProgram;
    private int planarProgram;
    private int disparityProgram;

    /**
     * Shared full-screen quad geometry used by both conversion methods; created in initGlResources
     * and set back to null in releaseGlResources.
     */
    private VertexArray positionBuffer;
    private TexCoordBuffer texCoordBuffer;
    private ElementBuffer elementDrawer;

    /**
     * The EGL handles start at the NO_* sentinels, and releaseEgl compares against them, so a
     * failed or skipped initEgl leaves nothing for releaseEgl to destroy.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Two triangles over quad vertices 0 to 3 that share the 0-2 diagonal, drawn by elementDrawer.
     */
    private final short[] indices = {
            0, 2, 1,
            0, 3, 2};

    /**
     * Fixed size of the pbuffer, the intermediate and output textures and the depth buffer, also
     * used for every full-target viewport.
     */
    private final int width;
    private final int height;
    private Timeline timeline;
    /**
     * Draws text overlays; initialised in initGlResources and released in releaseGlResources, so
     * it can only draw while the GL context exists.
     */
    private TextRenderer frameRenderer;

    /**
     * Only stores configuration; no EGL or GL call is made here, as those start in prepare.
     */
    public VideoFrameProcessor(MediaFormat2 format, Timeline timeline) {
        // Set rendering surface size
        width = (format.getPixelWidth() <= 0 ? 1280 : format.getPixelWidth());
        // A non-positive size from the format falls back to 1280 by 640, e.g. a format reporting 0
        // by 0 gives a 1280-wide, 640-high surface; a valid width with a zero height gives that
        // width by 640.
        height = (format.getPixelHeight() <= 0 ? 640 : format.getPixelHeight());
        this.timeline = timeline;
        frameRenderer = new TextRenderer();
    }

    /**
     * Draws one overlay twice, once into each half of the framebuffer currently bound.
     * processFrame calls it while colorFramebuffer is bound, so the text becomes part of
     * disparityTexture and is moved along with the video by the shift pass.
     */
    private void drawText(TextOverlay t){
        // Enable blending for text rendering
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending: the source is added at full weight and the destination is
        // scaled by one minus the source alpha. processFrame disables blending again before each
        // of its passes, so this setting does not leak into the next frame's conversion.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        TextFont font;
        // Get font
        if(t.getFontName() == null){
            // With no font name the cache's default font is used; otherwise the name is looked up
            // through the app's asset manager, and a null result skips drawing for this overlay.
            font = TextFontCache.getInstance().getDefault();
        }else {
            font = TextFontCache.getInstance().get(WeeviewEditingApp.getAssetManager(), t.getFontName());
        }
        // Draw text
        if(font != null){
            // Draw left shift text
            GLES20.glViewport(0, 0, width/2, height);
            // Viewport and scissor box are set to the left half, e.g. 0 to 640 of a 1280-wide
            // target, so the overlay's coordinates are mapped into that half alone.
            GLES20.glScissor(0, 0, width/2, height);
            // drawText takes (size, x, y, rx, ry, rz, colour); the rotation is stored as rotateY.
            frameRenderer.drawText(font,t.getText(),t.getScale(), t.getX(),t.getY(),0f,
                    t.getRotation(),0f,t.getStyle());

            // Draw right shift text
            GLES20.glViewport(width/2, 0, width/2, height);
            // The same for the right half, which starts at x = width/2, so the second copy lands
            // in the right view.
            GLES20.glScissor(width/2, 0, width/2, height);
            // The right copy is drawn with its x position offset by the overlay's 3D shift.
            frameRenderer.drawText(font,t.getText(),t.getScale(), t.getX() + t.getOriginX(),t.getY(),0f,
                    t.getRotation(),0f,t.getStyle());
            // After flushing, viewport and scissor are restored to the full size so that later
            // passes again cover the whole target.
            GLES20.glFlush();

            // Restore viewport and scissor
            GLES20.glViewport(0, 0, width, height);
            GLES20.glScissor(0, 0, width, height);

            // Blocks until the text draws have completed on the GPU.
            GLES20.glFinish();
        }
    }

    /**
     * Convert yuv420 Planar(I420) to RGBA and adjust color
     */
    private void convertPlanarFrame(YuvFrame frame, EffectClip[] clips){
        // Needs a current context and colorFramebuffer bound by processFrame; it sets every
        // uniform, uploads the three planes and draws the quad once through planarProgram.
        GLES20.glUseProgram(planarProgram);
        GlUtil.checkGlError("convYUV420toRGBA glUseProgram", "VideoFrameProcessor");

        int position = GLES20.glGetAttribLocation(planarProgram, "position");
        int textureCoordinate = GLES20.glGetAttribLocation(planarProgram, "inputTextureCoordinate");
        // Image size and crop fractions go to the vertex shader, which maps the quad's 0..1
        // coordinates into the crop window and sizes the one-pixel sampling step used for
        // sharpening.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(planarProgram, "imageWidth"), frame.width);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(planarProgram, "imageHeight"), frame.height);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(planarProgram, "cropLeft"), frame.cropLeft);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(planarProgram, "cropRight"), frame.cropRight);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(planarProgram, "cropTop"), frame.cropTop);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(planarProgram, "cropBottom"), frame.cropBottom);

        // Color adjust uniforms
        int brightness = GLES20.glGetUniformLocation(planarProgram, "brightness");
        // Each adjustment uniform is first reset to its neutral value (brightness 0, contrast 1,
        // saturation 1, temperature 0, tint 0, sharpness 0), because a program keeps its uniform
        // values between draws; without the reset, an effect from an earlier frame would persist
        // after it leaves clips.
        GLES20.glUniform1f(brightness, 0.0f);

        int contrast = GLES20.glGetUniformLocation(planarProgram, "contrast");
        GLES20.glUniform1f(contrast, 1.0f);

        int saturation = GLES20.glGetUniformLocation(planarProgram, "saturation");
        GLES20.glUniform1f(saturation, 1.0f);

        int temperature = GLES20.glGetUniformLocation(planarProgram, "temperature");
        GLES20.glUniform1f(temperature, 0.0f);

        int tint = GLES20.glGetUniformLocation(planarProgram, "tint");
        GLES20.glUniform1f(tint, 0.0f);

        int sharpness = GLES20.glGetUniformLocation(planarProgram, "sharpness");
        GLES20.glUniform1f(sharpness, 0.0f);

        int vignetteColor = GLES20.glGetUniformLocation(planarProgram, "vignetteColor");
        // The default vignette is black with start and end both 1.0; the largest distance from a
        // half's centre in the shader is about 0.707, the square root of 0.5, which is below 1.0.
        float[] values = Rgba.black().getComponents();
        GLES20.glUniform3f(vignetteColor, values[0], values[1], values[2]);

        int vignetteStart = GLES20.glGetUniformLocation(planarProgram, "vignetteStart");
        GLES20.glUniform1f(vignetteStart, 1.0f);

        int vignetteEnd = GLES20.glGetUniformLocation(planarProgram, "vignetteEnd");
        GLES20.glUniform1f(vignetteEnd, 1.0f);

        // Each clip of a known adjustment type overwrites its uniform, so if two clips of the same
        // type are active, the later one in the array wins. Clips of any other type, text and
        // disparity among them, are skipped here.
        for(int i = 0; i < clips.length; i++) {
            EffectClip clip = clips[i];

            if (clips[i] instanceof Brightness) {
                GLES20.glUniform1f(brightness, ((Brightness) clip).getValue());
            } else if (clips[i] instanceof Contrast) {
                GLES20.glUniform1f(contrast, ((Contrast) clip).getValue());
            } else if (clips[i] instanceof Saturation) {
                GLES20.glUniform1f(saturation, ((Saturation) clip).getValue());
            } else if (clips[i] instanceof WhiteBalanceEffect) {
                // White balance sets two uniforms from one clip: temperature weights the
                // warm-filter blend and tint shifts the YIQ Q component in the shader.
                WhiteBalanceEffect wb = (WhiteBalanceEffect) clip;
                GLES20.glUniform1f(temperature, wb.getTemperatureShift());
                GLES20.glUniform1f(tint, wb.getTint());
            } else if (clips[i] instanceof Sharpness) {
                GLES20.glUniform1f(sharpness, ((Sharpness) clip).getValue());
            } else if (clips[i] instanceof VignetteEffect) {
                // The vignette colour takes the first three components of the clip's colour array;
                // falloff and falloff end become the smoothstep edges on the distance from each
                // half's centre.
                VignetteEffect v = (VignetteEffect) clip;
                float[] color = v.getColorValues();
                GLES20.glUniform3f(vignetteColor, color[0], color[1], color[2]);

                GLES20.glUniform1f(vignetteStart, v.getFalloff());
                GLES20.glUniform1f(vignetteEnd, v.getFalloffEnd());
            }
        }

        // Sampler locations are looked up here and set only after the uploads, once the attribute
        // setup is done.
        int yArrayTexture = GLES20.glGetUniformLocation(planarProgram, "yTexture");
        int uArrayTexture = GLES20.glGetUniformLocation(planarProgram, "uTexture");
        int vArrayTexture = GLES20.glGetUniformLocation(planarProgram, "vTexture");
        GlUtil.checkGlError("convYUV420toRGBA get uniform & attributes", "VideoFrameProcessor");

        // Bind Y texture
        TextureBinder.bind(0, inputTextures[0]);
        // glTexImage2D re-specifies storage on every call, so the Y texture always matches this
        // frame's full width and height, one byte per texel.
        byte[] y = frame.getPlane(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_LUMINANCE, frame.width, frame.height, 0,
                GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(y, 0, y.length).order(ByteOrder.nativeOrder()));
        GlUtil.checkGlError("convYUV420toRGBA bind Y", "VideoFrameProcessor");

        // Bind U texture
        TextureBinder.bind(1, inputTextures[1]);
        // U and V are quarter-size planes in 4:2:0 layout, e.g. a 1920 by 1080 frame gives 960 by
        // 540 texels each.
        byte[] u = frame.getPlane(1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_LUMINANCE, frame.width/2, frame.height/2, 0,
                GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(u, 0, u.length).order(ByteOrder.nativeOrder()));
        GlUtil.checkGlError("convYUV420toRGBA bind U", "VideoFrameProcessor");

        // Bind V texture
        TextureBinder.bind(2, inputTextures[2]);
        byte[] v = frame.getPlane(2);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_LUMINANCE, frame.width/2, frame.height/2, 0,
                GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(v, 0, v.length).order(ByteOrder.nativeOrder()));
        GlUtil.checkGlError("convYUV420toRGBA bind V", "VideoFrameProcessor");

        // Bind data
        GLES20.glEnableVertexAttribArray(position);
        positionBuffer.bindAttribute(position);

        GLES20.glEnableVertexAttribArray(textureCoordinate);
        texCoordBuffer.bindAttribute(textureCoordinate);

        // Sampler uniforms take texture unit numbers, matching units 0, 1 and 2 passed to
        // TextureBinder.bind above.
        GLES20.glUniform1i(yArrayTexture, 0);
        GLES20.glUniform1i(uArrayTexture, 1);
        GLES20.glUniform1i(vArrayTexture, 2);
        GlUtil.checkGlError("convYUV420toRGBA config vertexes & uniform", "VideoFrameProcessor");

        // Draw
        elementDrawer.draw();
        GlUtil.checkGlError("convYUV420toRGBA glDrawElements", "VideoFrameProcessor");

        // Clean resources
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordinate);
        GlUtil.checkGlError("convYUV420toRGBA clean resources", "VideoFrameProcessor");

        // Unbinding the three units afterwards leaves no input plane bound when the text and shift
        // passes run.
        TextureBinder.bind(0, 0);
        TextureBinder.bind(1, 0);
        TextureBinder.bind(2, 0);

        // Blocks until the conversion draw has finished before the next pass uses its result.
        GLES20.glFlush();
        GLES20.glFinish();
    }


    /**
     *  Convert yuv420 Semi-Planar(NV12) to RGBA and adjust color
     */
    private void convertSemiPlanarFrame(YuvFrame frame, EffectClip[] clips){
        // Follows the same sequence as convertPlanarFrame but with semiPlanarProgram and two input
        // textures; the uniform names match, so the clip handling is identical.
        GLES20.glUseProgram(semiPlanarProgram);
        GlUtil.checkGlError("convYUV420toRGBA glUseProgram", "VideoFrameProcessor");

        int position = GLES20.glGetAttribLocation(semiPlanarProgram, "position");
        int textureCoordinate = GLES20.glGetAttribLocation(semiPlanarProgram, "inputTextureCoordinate");
        GLES20.glUniform1f(GLES20.glGetUniformLocation(semiPlanarProgram, "imageWidth"), frame.width);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(semiPlanarProgram, "imageHeight"), frame.height);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(semiPlanarProgram, "cropLeft"), frame.cropLeft);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(semiPlanarProgram, "cropRight"), frame.cropRight);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(semiPlanarProgram, "cropTop"), frame.cropTop);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(semiPlanarProgram, "cropBottom"), frame.cropBottom);

        // Color adjust uniforms
        int brightness = GLES20.glGetUniformLocation(semiPlanarProgram, "brightness");
        // Neutral defaults reset before the clip loop, for the same reason as in the planar path:
        // uniforms keep their values between frames.
        GLES20.glUniform1f(brightness, 0.0f);

        int contrast = GLES20.glGetUniformLocation(semiPlanarProgram, "contrast");
        GLES20.glUniform1f(contrast, 1.0f);

        int saturation = GLES20.glGetUniformLocation(semiPlanarProgram, "saturation");
        GLES20.glUniform1f(saturation, 1.0f);

        int temperature = GLES20.glGetUniformLocation(semiPlanarProgram, "temperature");
        GLES20.glUniform1f(temperature, 0.0f);

        int tint = GLES20.glGetUniformLocation(semiPlanarProgram, "tint");
        GLES20.glUniform1f(tint, 0.0f);

        int sharpness = GLES20.glGetUniformLocation(semiPlanarProgram, "sharpness");
        GLES20.glUniform1f(sharpness, 0.0f);

        int vignetteColor = GLES20.glGetUniformLocation(semiPlanarProgram, "vignetteColor");
        float[] values = Rgba.black().getComponents();
        GLES20.glUniform3f(vignetteColor, values[0], values[1], values[2]);

        int vignetteStart = GLES20.glGetUniformLocation(semiPlanarProgram, "vignetteStart");
        GLES20.glUniform1f(vignetteStart, 1.0f);

        int vignetteEnd = GLES20.glGetUniformLocation(semiPlanarProgram, "vignetteEnd");
        GLES20.glUniform1f(vignetteEnd, 1.0f);

        // The later clip of a repeated type wins; non-adjustment clips are ignored.
        for(int i = 0; i < clips.length; i++) {
            EffectClip clip = clips[i];

            if (clips[i] instanceof Brightness) {
                GLES20.glUniform1f(brightness, ((Brightness) clip).getValue());
            } else if (clips[i] instanceof Contrast) {
                GLES20.glUniform1f(contrast, ((Contrast) clip).getValue());
            } else if (clips[i] instanceof Saturation) {
                GLES20.glUniform1f(saturation, ((Saturation) clip).getValue());
            } else if (clips[i] instanceof WhiteBalanceEffect) {
                WhiteBalanceEffect wb = (WhiteBalanceEffect) clip;
                GLES20.glUniform1f(temperature, wb.getTemperatureShift());
                GLES20.glUniform1f(tint, wb.getTint());
            } else if (clips[i] instanceof Sharpness) {
                GLES20.glUniform1f(sharpness, ((Sharpness) clip).getValue());
            } else if (clips[i] instanceof VignetteEffect) {
                VignetteEffect v = (VignetteEffect) clip;
                float[] color = v.getColorValues();
                GLES20.glUniform3f(vignetteColor, color[0], color[1], color[2]);

                GLES20.glUniform1f(vignetteStart, v.getFalloff());
                GLES20.glUniform1f(vignetteEnd, v.getFalloffEnd());
            }
        }

        int luminanceArrayTexture = GLES20.glGetUniformLocation(semiPlanarProgram, "luminanceTexture");
        int chrominanceArrayTexture = GLES20.glGetUniformLocation(semiPlanarProgram, "chrominanceTexture");
        GlUtil.checkGlError("convYUV420toRGBA get uniform & attributes", "VideoFrameProcessor");

        // Bind Y texture
        TextureBinder.bind(0, inputTextures[0]);
        // Full-resolution luminance plane, one byte per texel, with storage re-specified each
        // frame.
        byte[] y = frame.getPlane(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_LUMINANCE, frame.width, frame.height, 0,
                GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(y, 0, y.length).order(ByteOrder.nativeOrder()));
        GlUtil.checkGlError("convYUV420toRGBA bind luminance", "VideoFrameProcessor");

        // Bind UV texture
        TextureBinder.bind(1, inputTextures[1]);
        // The interleaved UV plane is uploaded as LUMINANCE_ALPHA at two bytes per texel, so U
        // arrives in .r and V in .a, which is what the shader's .ra swizzle reads; a 1920-wide
        // frame gives 960 texels per row, covering 1920 bytes.
        byte[] uv = frame.getPlane(1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_LUMINANCE_ALPHA, frame.width/2, frame.height/2, 0,
                GLES20.GL_LUMINANCE_ALPHA,
                GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(uv, 0, uv.length).order(ByteOrder.nativeOrder()));
        GlUtil.checkGlError("convYUV420toRGBA bind chrominance", "VideoFrameProcessor");

        // Bind data
        GLES20.glEnableVertexAttribArray(position);
        positionBuffer.bindAttribute(position);

        GLES20.glEnableVertexAttribArray(textureCoordinate);
        texCoordBuffer.bindAttribute(textureCoordinate);

        // Luminance is sampled from unit 0 and chrominance from unit 1, matching the binds above.
        GLES20.glUniform1i(luminanceArrayTexture, 0);
        GLES20.glUniform1i(chrominanceArrayTexture, 1);
        GlUtil.checkGlError("convYUV420toRGBA config vertexes & uniform", "VideoFrameProcessor");

        // Draw
        elementDrawer.draw();
        GlUtil.checkGlError("convYUV420toRGBA glDrawElements", "VideoFrameProcessor");

        // Clean resources
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordinate);
        GlUtil.checkGlError("convYUV420toRGBA clean resources", "VideoFrameProcessor");

        // Only units 0 and 1 were used on this path, so only those are unbound.
        TextureBinder.bind(0, 0);
        TextureBinder.bind(1, 0);

        GLES20.glFlush();
        GLES20.glFinish();
    }

    /**
     * Draw two shift frames for disparity
     */
    private void drawDisparityShift(Disparity cut){
        // Samples disparityTexture and draws it twice as triangle strips into the bound
        // disparityFramebuffer, using geometry and coordinates from the Disparity object rather
        // than the shared quad buffers.
        GLES20.glUseProgram(disparityProgram);

        final int position = GLES20.glGetAttribLocation(disparityProgram, "position");
        final int texture_coord = GLES20.glGetAttribLocation(disparityProgram, "inputTextureCoordinate");
        final int texture_loc=GLES20.glGetUniformLocation(disparityProgram, "inputImageTexture");
        GlUtil.checkGlError("disparityShift get uniform & attributes", "VideoFrameProcessor");

        // Unit 0 holds the intermediate image for both draws; the sampler uniform below is set to
        // that unit.
        TextureBinder.bind(0, disparityTexture);

        GLES20.glUniform1i(texture_loc,0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texture_coord);

        // Draw left shift image
        GLES20.glVertexAttribPointer(position, 3,GLES20.GL_FLOAT, false, 3*4, cut.getVertexBuffer());
        GLES20.glVertexAttribPointer(texture_coord, 2,GLES20.GL_FLOAT, false, 2*4, cut.getLeftCoordBuffer());
        GlUtil.checkGlError("disparityShift config vertexes & uniform", "VideoFrameProcessor");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("disparityShift glDrawElements", "VideoFrameProcessor");

        // Draw right shift image
        GLES20.glVertexAttribPointer(position, 3,GLES20.GL_FLOAT, false, 3*4, cut.getRightVertexBuffer());
        GLES20.glVertexAttribPointer(texture_coord, 2,GLES20.GL_FLOAT, false, 2*4, cut.getRightCoordBuffer());
        GlUtil.checkGlError("disparityShift config vertexes & uniform", "VideoFrameProcessor");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("disparityShift glDrawElements", "VideoFrameProcessor");

        // Clean resources
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texture_coord);
        GlUtil.checkGlError("disparityShift clean resources", "VideoFrameProcessor");

        TextureBinder.bind(0, 0);

        GLES20.glFlush();
        GLES20.glFinish();
    }
    // --------------------------------------------- Stages ----------------------------------------

    @Override
    protected Frame process(FrameBatch frame) {
        // Each batch taken by ProcessThread goes straight to processFrame; its TextureFrame, or
        // null when eglMakeCurrent fails, is returned.
        return processFrame(frame);
    }

    @Override
    protected int maxQueueSize() {
        return 2;
    }

    @Override
    protected void prepare() {
        // EGL must be current before any GL call, so initEgl runs first; GL setup is skipped when
        // initEgl has already set endOfInput.
        initEgl();
        if(!endOfInput)
            initGlResources();
    }

    @Override
    protected void cleanup() {
        // GL objects are deleted while the context still exists, before releaseEgl detaches and
        // destroys it.
        releaseGlResources();
        releaseEgl();
    }

    /**
     * setup EGL configure and get EGLDisplay
     * */
    private void initEgl(){
        // Every failure below sets endOfInput and returns early, leaving the later handles at
        // their NO_* values for releaseEgl.
        eglDisplay = EglResManager.getInstance().getDisplay();

        if(eglDisplay == EGL14.EGL_NO_DISPLAY) {
            endOfInput = true;
            return;
        }

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        // Only one config slot is requested, and configs[0] is used for both the context and the
        // pbuffer.
        if(!EGL14.eglChooseConfig(eglDisplay, EglResManager.configAttribs, 0, configs, 0, configs.length, numConfigs, 0)){
            endOfInput = true;
            return;
        }

        // Create an EGL context
        eglContext = EglResManager.getInstance().createContext(configs[0]);
        if(eglContext == EGL14.EGL_NO_CONTEXT) {
            endOfInput = true;
            return;
        }

        // Get an offscreen EGLSurface
        int[] surface_attribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE};
        // Offscreen pbuffer of width by height; every draw in processFrame goes to a framebuffer
        // object, while the pbuffer gives eglMakeCurrent a surface to bind.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surface_attribs, 0);
        if(eglSurface == EGL14.EGL_NO_SURFACE) {
            endOfInput = true;
            return;
        }

        // The black clear colour is set once here and then used by every glClear in processFrame.
        if(makeEglCurrent()) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
        }
    }

    /**
     * Returns true without any EGL call when there is no context or when eglSurface is already the
     * current draw surface; otherwise it returns the result of eglMakeCurrent.
     */
    private boolean makeEglCurrent() {
        if ((eglContext != EGL14.EGL_NO_CONTEXT)
                && (EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW) != eglSurface)) {
            return EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        }
        return true;
    }

    /**
     * Setup OpenGL resources
     */
    private void initGlResources() {
        // Create a depth buffer
        depthBuffer = GlResManager.getInstance().createRenderbuffer();
        // Depth storage matches the framebuffer size so it can be attached alongside
        // width-by-height colour textures.
        GlRenderBuffer.bind(depthBuffer);
        GlRenderBuffer.allocateStorage(GLES20.GL_DEPTH_COMPONENT16, width, height);
        GlRenderBuffer.bind(0);

        // Check init errors
        GlError previousErrors = GlError.pollErrors();
        if (previousErrors != null) {
            endOfInput = true;
            return;
        }

        // Quad geometry is created after the context is current, since these buffers are GL
        // objects.
        positionBuffer = VertexArray.quad();
        texCoordBuffer = TexCoordBuffer.createUploaded();
        elementDrawer = new ElementBuffer(indices);

        // Shared by both YUV programs. It passes the raw quad coordinate on for the vignette, maps
        // it into the crop window for the centre sample, and offsets four neighbours by one source
        // pixel, e.g. a full 0..1 crop on a 1920-wide image gives a horizontal step of 1/1920.
        // Sharpness s gives centre weight 1+4s and edge weight s; with s = 0.5 a flat value c
        // yields 3c minus 4 times 0.5c, which is c again, so only edges change.
        String vertexShader = "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "\n" +
                "uniform float cropLeft; \n" +
                "uniform float cropRight; \n" +
                "uniform float cropTop; \n" +
                "uniform float cropBottom; \n" +
                "uniform float imageWidth; \n" +
                "uniform float imageHeight; \n" +
                "uniform float sharpness;\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying vec2 centerTextureCoordinate;\n" +
                "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate; \n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying float centerMultiplier;\n" +
                "varying float edgeMultiplier;\n" +
                "\n" +
                "void main() {\n" +
                "  gl_Position = position;\n" +
                "  textureCoordinate = inputTextureCoordinate;\n" +
                "  mediump float cropWidth = cropRight - cropLeft;\n" +
                "  mediump float cropHeight = cropBottom - cropTop;\n"+
                "  centerTextureCoordinate =\n"+
                "  vec2(inputTextureCoordinate.x * cropWidth + cropLeft, inputTextureCoordinate.y * cropHeight + cropTop);\n" +
                "  mediump vec2 widthStep = vec2(cropWidth / imageWidth, 0.0);\n" +
                "  mediump vec2 heightStep = vec2(0.0, cropHeight / imageHeight);\n" +
                "  leftTextureCoordinate = inputTextureCoordinate - widthStep;\n" +
                "  rightTextureCoordinate = inputTextureCoordinate + widthStep;\n" +
                "  topTextureCoordinate = inputTextureCoordinate + heightStep;     \n" +
                "  bottomTextureCoordinate = inputTextureCoordinate - heightStep;\n" +
                "  centerMultiplier = 1.0 + 4.0 * sharpness;\n" +
                "  edgeMultiplier = sharpness;\n" +
                "}";

        // Chroma is centred by subtracting 0.5. The column-major matrix then gives roughly r = y +
        // 1.401687v, g = y - 0.3437u - 0.71417v, b = y + 1.77216u, so mid-grey y = 0.5 with u = v
        // = 0.5 maps to (0.5, 0.5, 0.5). Brightness is then added, e.g. 0.1 turns 0.5 into 0.6,
        // and contrast scales around 0.5, e.g. 1.2 turns 0.7 into 0.74.
        String fragmentShader = "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 centerTextureCoordinate;\n" +
                "varying highp vec2 leftTextureCoordinate;\n" +
                "varying highp vec2 rightTextureCoordinate; \n" +
                "varying highp vec2 topTextureCoordinate;\n" +
                "varying highp vec2 bottomTextureCoordinate;\n" +
                "varying highp float centerMultiplier;\n" +
                "varying highp float edgeMultiplier;\n" +
                "uniform sampler2D luminanceTexture;\n" +
                "uniform sampler2D chrominanceTexture;\n" +
                "\n" +
                "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"+
                "const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n"+
                "const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n"+
                "const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n"+
                "\n" +
                "uniform lowp float brightness;\n" +
                "uniform lowp float contrast;\n" +
                "uniform lowp float saturation;\n" +
                "uniform lowp float temperature;\n" +
                "uniform lowp float tint;\n" +
                "uniform lowp vec3 vignetteColor;\n" +
                "uniform highp float vignetteStart;\n" +
                "uniform highp float vignetteEnd;\n" +
                "\n" +
                "void main() {\n" +
                "  lowp vec3 rgb;\n"+
                "  lowp vec4 color;\n"+
                "  \n"+
                "  // Sharpness Adjustment\n"+
                "  mediump vec3 yuvCenter;\n"+
                "  yuvCenter.x = texture2D(luminanceTexture, centerTextureCoordinate).r;\n"+
                "  yuvCenter.yz = texture2D(chrominanceTexture, centerTextureCoordinate).ra - vec2(0.5, 0.5);\n"+
                "  mediump vec3 yuvLeft;\n"+
                "  yuvLeft.x = texture2D(luminanceTexture, leftTextureCoordinate).r;\n"+
                "  yuvLeft.yz = texture2D(chrominanceTexture, leftTextureCoordinate).ra - vec2(0.5, 0.5);\n"+
                "  mediump vec3 yuvRight;\n"+
                "  yuvRight.x = texture2D(luminanceTexture, rightTextureCoordinate).r;\n"+
                "  yuvRight.yz = texture2D(chrominanceTexture, rightTextureCoordinate).ra - vec2(0.5, 0.5);\n"+
                "  mediump vec3 yuvTop;\n"+
                "  yuvTop.x = texture2D(luminanceTexture, topTextureCoordinate).r;\n"+
                "  yuvTop.yz = texture2D(chrominanceTexture, topTextureCoordinate).ra - vec2(0.5, 0.5);\n"+
                "  mediump vec3 yuvBottom;\n"+
                "  yuvBottom.x = texture2D(luminanceTexture, bottomTextureCoordinate).r;\n"+
                "  yuvBottom.yz = texture2D(chrominanceTexture, bottomTextureCoordinate).ra - vec2(0.5, 0.5);\n"+
                "  \n"+
                "  mediump vec3 yuv = vec3(  yuvCenter * centerMultiplier - (  yuvLeft * edgeMultiplier +  yuvRight * edgeMultiplier +  yuvTop * edgeMultiplier +   yuvBottom * edgeMultiplier));\n"+
                "  \n" +
                "  // Color Transform: YUV420SP to RGBA\n" +
                "  rgb = mat3(1, 1, 1, -.00093, -.3437, 1.77216, 1.401687, -.71417, .00099) * yuv;\n"+
                "  color = vec4(clamp(rgb, 0.0, 1.0), 1);\n"+
                "  \n" +
                "  // Brightness Adjustment\n" +
                "  color = vec4((color.rgb + vec3(brightness)), color.a);\n"+
                "  \n" +
                "  // Contrast Adjustment\n" +
                "  color = vec4(((color.rgb - vec3(0.5)) * contrast + vec3(0.5)), color.a);\n"+
                "  \n" +
                "  // Saturation Adjustment\n" +
                "  lowp float luminance = dot(color.rgb, luminanceWeighting);\n"+
                "  lowp vec3 greyScaleColor = vec3(luminance);\n"+
                "  color = vec4(mix(greyScaleColor, color.rgb, saturation), color.a);\n"+
                "  \n" +
                "  // White Balance Adjustment\n" +
                "  mediump vec3 yiq = RGBtoYIQ * color.rgb; //adjusting tint\n"+
                "  yiq.b = clamp(yiq.b + tint * 0.5226 * 0.1, -0.5226, 0.5226);\n"+
                "  rgb = YIQtoRGB * yiq;\n"+
                "  lowp vec3 processed = vec3(\n"+
                "    (rgb.r < 0.5 ? (2.0 * rgb.r * warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - warmFilter.r))), //adjusting temperature\n"+
                "    (rgb.g < 0.5 ? (2.0 * rgb.g * warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - warmFilter.g))), \n"+
                "    (rgb.b < 0.5 ? (2.0 * rgb.b * warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - warmFilter.b))));\n"+
                "  color = vec4(mix(rgb, processed, temperature), color.a);\n"+
                "  \n" +
                "  // Vignette\n"+
                "  highp vec2 normalizedTextureCoord = vec2(textureCoordinate.x * 2.0, textureCoordinate.y);\n"+
                "  lowp float d;\n"+
                "  if (normalizedTextureCoord.x < 1.0) {\n"+
                "    d = distance(normalizedTextureCoord, vec2(0.5, 0.5));\n"+
                "  } else {\n"+
                "    d = distance(normalizedTextureCoord, vec2(1.5, 0.5));\n"+
                "  }\n"+
                "  lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n"+
                "  color = vec4(mix(color.rgb, vignetteColor, percent), 1.0);\n"+
                "  \n" +
                "  gl_FragColor = color;\n"+
                "}";

        // In this chain, saturation mixes toward the weighted luma, tint shifts the YIQ Q
        // component by tint times 0.05226 within ±0.5226, and temperature blends toward an overlay
        // with the warm filter. For the vignette, x is doubled so each half has its own centre:
        // texture x 0.75, y 0.5 becomes (1.5, 0.5), at distance 0 from the right centre.
        semiPlanarProgram =  GlUtil.createProgram(vertexShader, fragmentShader, "VideoFrameProcessor");

        // This vertex shader text is identical to the one above; the planar program differs only
        // in its fragment shader.
        vertexShader = "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "\n" +
                "uniform float cropLeft; \n" +
                "uniform float cropRight; \n" +
                "uniform float cropTop; \n" +
                "uniform float cropBottom; \n" +
                "uniform float imageWidth; \n" +
                "uniform float imageHeight; \n" +
                "uniform float sharpness;\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "varying vec2 centerTextureCoordinate;\n" +
                "varying vec2 leftTextureCoordinate;\n" +
                "varying vec2 rightTextureCoordinate; \n" +
                "varying vec2 topTextureCoordinate;\n" +
                "varying vec2 bottomTextureCoordinate;\n" +
                "varying float centerMultiplier;\n" +
                "varying float edgeMultiplier;\n" +
                "\n" +
                "void main() {\n" +
                "  gl_Position = position;\n" +
                "  textureCoordinate = inputTextureCoordinate;\n" +
                "  mediump float cropWidth = cropRight - cropLeft;\n" +
                "  mediump float cropHeight = cropBottom - cropTop;\n"+
                "  centerTextureCoordinate =\n"+
                "  vec2(inputTextureCoordinate.x * cropWidth + cropLeft, inputTextureCoordinate.y * cropHeight + cropTop);\n" +
                "  mediump vec2 widthStep = vec2(cropWidth / imageWidth, 0.0);\n" +
                "  mediump vec2 heightStep = vec2(0.0, cropHeight / imageHeight);\n" +
                "  leftTextureCoordinate = inputTextureCoordinate - widthStep;\n" +
                "  rightTextureCoordinate = inputTextureCoordinate + widthStep;\n" +
                "  topTextureCoordinate = inputTextureCoordinate + heightStep;     \n" +
                "  bottomTextureCoordinate = inputTextureCoordinate - heightStep;\n" +
                "  centerMultiplier = 1.0 + 4.0 * sharpness;\n" +
                "  edgeMultiplier = sharpness;\n" +
                "}";

        // fragment shader to convert YUV to RGB
        fragmentShader = "varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 centerTextureCoordinate;\n" +
                "varying highp vec2 leftTextureCoordinate;\n" +
                "varying highp vec2 rightTextureCoordinate; \n" +
                "varying highp vec2 topTextureCoordinate;\n" +
                "varying highp vec2 bottomTextureCoordinate;\n" +
                "varying highp float centerMultiplier;\n" +
                "varying highp float edgeMultiplier;\n" +
                "uniform sampler2D yTexture;\n" +
                "uniform sampler2D uTexture;\n" +
                "uniform sampler2D vTexture;\n" +
                "\n" +
                "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"+
                "const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n"+
                "const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n"+
                "const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n"+
                "\n" +
                "uniform lowp float brightness;\n" +
                "uniform lowp float contrast;\n" +
                "uniform lowp float saturation;\n" +
                "uniform lowp float temperature;\n" +
                "uniform lowp float tint;\n" +
                "uniform lowp vec3 vignetteColor;\n" +
                "uniform highp float vignetteStart;\n" +
                "uniform highp float vignetteEnd;\n" +
                "\n" +
                "void main() {\n" +
                "  lowp vec3 rgb;\n"+
                "  lowp vec4 color;\n"+
                "  \n"+
                "  // Sharpness Adjustment\n"+
                "  mediump vec3 yuvCenter;\n"+
                "  yuvCenter.x = texture2D(yTexture, centerTextureCoordinate).r;\n"+
                "  yuvCenter.y = texture2D(uTexture, centerTextureCoordinate).r - 0.5;\n"+
                "  yuvCenter.z = texture2D(vTexture, centerTextureCoordinate).r - 0.5;\n"+
                "  mediump vec3 yuvLeft;\n"+
                "  yuvLeft.x = texture2D(yTexture, leftTextureCoordinate).r;\n"+
                "  yuvLeft.y = texture2D(uTexture, leftTextureCoordinate).r - 0.5;\n"+
                "  yuvLeft.z = texture2D(vTexture, leftTextureCoordinate).r - 0.5;\n"+
                "  mediump vec3 yuvRight;\n"+
                "  yuvRight.x = texture2D(yTexture, rightTextureCoordinate).r;\n"+
                "  yuvRight.y = texture2D(uTexture, rightTextureCoordinate).r - 0.5;\n"+
                "  yuvRight.z = texture2D(vTexture, rightTextureCoordinate).r - 0.5;\n"+
                "  mediump vec3 yuvTop;\n"+
                "  yuvTop.x = texture2D(yTexture, topTextureCoordinate).r;\n"+
                "  yuvTop.y = texture2D(uTexture, topTextureCoordinate).r - 0.5;\n"+
                "  yuvTop.z = texture2D(vTexture, topTextureCoordinate).r - 0.5;\n"+
                "  mediump vec3 yuvBottom;\n"+
                "  yuvBottom.x = texture2D(yTexture, bottomTextureCoordinate).r;\n"+
                "  yuvBottom.y = texture2D(uTexture, bottomTextureCoordinate).r - 0.5;\n"+
                "  yuvBottom.z = texture2D(vTexture, bottomTextureCoordinate).r - 0.5;\n"+
                "  \n"+
                "  mediump vec3 yuv = vec3(  yuvCenter * centerMultiplier - (  yuvLeft * edgeMultiplier +  yuvRight * edgeMultiplier +  yuvTop * edgeMultiplier +   yuvBottom * edgeMultiplier));\n"+
                "  \n" +
                "  // Color Transform: YUV420SP to RGBA\n" +
                "  rgb = mat3(1, 1, 1, -.00093, -.3437, 1.77216, 1.401687, -.71417, .00099) * yuv;\n"+
                "  color = vec4(clamp(rgb, 0.0, 1.0), 1);\n"+
                "  \n" +
                "  // Brightness Adjustment\n" +
                "  color = vec4((color.rgb + vec3(brightness)), color.a);\n"+
                "  \n" +
                "  // Contrast Adjustment\n" +
                "  color = vec4(((color.rgb - vec3(0.5)) * contrast + vec3(0.5)), color.a);\n"+
                "  \n" +
                "  // Saturation Adjustment\n" +
                "  lowp float luminance = dot(color.rgb, luminanceWeighting);\n"+
                "  lowp vec3 greyScaleColor = vec3(luminance);\n"+
                "  color = vec4(mix(greyScaleColor, color.rgb, saturation), color.a);\n"+
                "  \n" +
                "  // White Balance Adjustment\n" +
                "  mediump vec3 yiq = RGBtoYIQ * color.rgb; //adjusting tint\n"+
                "  yiq.b = clamp(yiq.b + tint * 0.5226 * 0.1, -0.5226, 0.5226);\n"+
                "  rgb = YIQtoRGB * yiq;\n"+
                "  lowp vec3 processed = vec3(\n"+
                "    (rgb.r < 0.5 ? (2.0 * rgb.r * warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - warmFilter.r))), //adjusting temperature\n"+
                "    (rgb.g < 0.5 ? (2.0 * rgb.g * warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - warmFilter.g))), \n"+
                "    (rgb.b < 0.5 ? (2.0 * rgb.b * warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - warmFilter.b))));\n"+
                "  color = vec4(mix(rgb, processed, temperature), color.a);\n"+
                "  \n" +
                "  // Vignette\n"+
                "  highp vec2 normalizedTextureCoord = vec2(textureCoordinate.x * 2.0, textureCoordinate.y);\n"+
                "  lowp float d;\n"+
                "  if (normalizedTextureCoord.x < 1.0) {\n"+
                "    d = distance(normalizedTextureCoord, vec2(0.5, 0.5));\n"+
                "  } else {\n"+
                "    d = distance(normalizedTextureCoord, vec2(1.5, 0.5));\n"+
                "  }\n"+
                "  lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n"+
                "  color = vec4(mix(color.rgb, vignetteColor, percent), 1.0);\n"+
                "  \n" +
                "  gl_FragColor = color;\n"+
                "}";

        // The planar variant reads U and V from two single-channel textures instead of one
        // two-channel texture; every later step matches the semi-planar shader.
        planarProgram = GlUtil.createProgram(vertexShader, fragmentShader, "VideoFrameProcessor");

        // set up program for two input shift
        vertexShader = "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "  gl_Position = position;\n" +
                "  textureCoordinate = inputTextureCoordinate;\n" +
                "}";

        // Copies the sampled texel unchanged; all colour work has already been done before the
        // shift pass.
        fragmentShader = "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D frameTexture;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(frameTexture, textureCoordinate);\n"+
                "}";

        // This program is used only by drawDisparityShift, which draws from client-side arrays.
        disparityProgram = GlUtil.createProgram(vertexShader, fragmentShader, "VideoFrameProcessor");

        // Create input textures
        int textureCount = 3;
        // Three ids are created even for semi-planar input, so either conversion path can run on
        // any frame.
        inputTextures = new int[textureCount];
        for (int i = 0; i < inputTextures.length; ++i) {
            inputTextures[i] = GlResManager.getInstance().createTexture();
        }
        // Create shift texture
        disparityTexture = GlResManager.getInstance().createTexture();
        // Storage for the intermediate image is allocated with no data, since it is written by
        // rendering rather than by upload.
        TextureBinder.bind(disparityTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);

        // Check init errors
        previousErrors = GlError.pollErrors();
        if (previousErrors != null) {
            endOfInput = true;
            return;
        }

        // Setup framebuffer
        colorFramebuffer = GlResManager.getInstance().createFramebuffer();
        disparityFramebuffer = GlResManager.getInstance().createFramebuffer();
        GlFrameBuffer.bind(colorFramebuffer);
        GlFrameBuffer.attachTexture(disparityTexture);
        GlFrameBuffer.attachRenderBuffer(depthBuffer);
        // An incomplete framebuffer only marks endOfInput; the default framebuffer is still
        // rebound below.
        if (!GlFrameBuffer.isComplete()) {
            endOfInput = true;
        }
        GlFrameBuffer.bind(0);

        // A text renderer that fails to initialise also ends input, even though frames without
        // text would not use it.
        if(!frameRenderer.init()){
            endOfInput = true;
        }
    }

    /**
     * Detaches the context from the thread before destroying the surface and context, then
     * releases per-thread EGL state and the shared display; the handles are reset afterwards
     * whether or not a display was obtained.
     */
    private void releaseEgl(){
        if(eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if(eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            EglResManager.getInstance().destroyContext(eglContext);
            EGL14.eglReleaseThread();
            EglResManager.getInstance().releaseDisplay();
        }

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private void releaseGlResources() {
        // Release other OpenGL resources
        positionBuffer = null;
        texCoordBuffer = null;
        elementDrawer = null;
        // inputTextures is still null if setup stopped before the textures were created.
        if (inputTextures != null) {
            for (int texture : inputTextures) {
                GlResManager.getInstance().deleteTexture(texture);
            }
        }
        inputTextures = null;
        GlResManager.getInstance().deleteTexture(disparityTexture);
        // -1 marks the id as released.
        disparityTexture = -1;

        GLES20.glDeleteProgram(semiPlanarProgram);
        GLES20.glDeleteProgram(planarProgram);
        GLES20.glDeleteProgram(disparityProgram);

        // The default framebuffer is rebound before the framebuffers are deleted.
        GlFrameBuffer.bind(0);
        GlResManager.getInstance().deleteFramebuffer(colorFramebuffer);
        colorFramebuffer = -1;
        GlResManager.getInstance().deleteFramebuffer(disparityFramebuffer);
        disparityFramebuffer = -1;
        GlResManager.getInstance().deleteRenderbuffer(depthBuffer);
        depthBuffer = -1;

        // delete text renderer resource
        frameRenderer.release();
    }

// --------------------------------------------------------------------------------------------------------------
    /**
     * process video frame
     */
    protected TextureFrame processFrame(FrameBatch<YuvFrame> frame){
        // The context is made current on each call; on failure the method logs and returns null
        // without any GL call.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            logWarn("eglMakeCurrent failed");
            return null;
        }
        // Create output texture
        outputTexture = GlResManager.getInstance().createTexture();
        TextureBinder.bind(outputTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);

        long startTime = System.nanoTime();
        // Effects active at this frame's timestamp
        EffectClip[] clips = {};
        if (timeline != null) {
            clips = timeline.itemsAt(frame.timestampUs);
        }

        long elapsedTime = System.nanoTime() - startTime;
        // Nanoseconds are divided down to whole milliseconds, e.g. 3,400,000 ns is logged as 3.
        logTrace( "Computation Time: Get VCU " + elapsedTime/1000000);

        long convStartTime = System.nanoTime();

        // Convert frame and adjust color
        GlUtil.checkGlError("colorFlow", "VideoFrameProcessor");
        // The first pass renders into disparityTexture; an incomplete framebuffer throws instead
        // of returning a frame.
        GlFrameBuffer.bind(colorFramebuffer);
        if (!GlFrameBuffer.isComplete()) {
            throw new RuntimeException("Color FBO is not completed ");
        }
        GlUtil.checkGlError("colorFlow init", "VideoFrameProcessor");

        // Colour and depth are cleared, blending left on by drawText on the previous frame is
        // turned off, and depth testing uses LEQUAL.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GlUtil.checkGlError("colorFlow init end", "VideoFrameProcessor");

        // Only the first frame of the batch is converted; its isSemiPlanar flag selects the shader
        // and the number of planes uploaded.
        if(frame.getFrame(0).isSemiPlanar()){
            convertSemiPlanarFrame(frame.getFrame(0), clips);//YUV420SP Y_UV
        }else { // is Planar YUV420
            convertPlanarFrame(frame.getFrame(0), clips);
        }

        // Draw text
        for(int i = 0; i < clips.length; i++) {
            switch (clips[i].type){
                // Draw text
                case TEXT:
                    TextOverlay text = (TextOverlay)clips[i];
                    drawText(text);
                    break;
                default:
                    break;
            }
        }
        elapsedTime = System.nanoTime() - convStartTime;
        logTrace( "Computation Time: Color transform & adjust " + elapsedTime/1000000);

        long sftStartTime = System.nanoTime();

        // Search for Disparity Effect
        int disparityIndex = -1;
        if(clips.length > 0) {
            for (int i = 0; i < clips.length; i++) {
                if (clips[i] instanceof Disparity) {
                    disparityIndex = i;
                    break;
                }
            }
        }

        // Draw disparity shift
        GlUtil.checkGlError("disparityShift", "VideoFrameProcessor");
        // Re-attaching on every frame points this framebuffer at the new outputTexture; the depth
        // buffer is the one colorFramebuffer uses, and it is cleared below.
        GlFrameBuffer.bind(disparityFramebuffer);
        GlFrameBuffer.attachTexture(outputTexture);
        GlFrameBuffer.attachRenderBuffer(depthBuffer);

        if (!GlFrameBuffer.isComplete()) {
            throw new RuntimeException("Disparity FBO is not completed ");
        }

        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        // When no Disparity is active, one built with two zero arguments still draws both quads,
        // so the output texture is filled on every frame.
        if(disparityIndex >= 0) { // Disparity Effect found
            drawDisparityShift((Disparity) clips[disparityIndex]);// draw shift frame to textures
        }else {
            // Disparity Effect not found, set disparity to 0
            Disparity d = new Disparity(0L, 0L);
            drawDisparityShift(d);
        }

        // After flushing, the default framebuffer is rebound and glFinish waits, so the shift
        // draws are complete when the texture id is returned.
        GLES20.glFlush();
        GlFrameBuffer.bind(0);
        GLES20.glFinish();

        long endTime = System.nanoTime();
        elapsedTime = endTime - sftStartTime;
        logTrace( "Computation Time: Disparity Shift " + elapsedTime/1000000);

        // Total time is measured from the clip lookup, so it covers the lookup, the conversion and
        // the shift passes.
        long ts = endTime - startTime;
        logTrace( "Computation Time: Process new frame " + ts/1000000);

        // The result carries this frame's texture id, the fixed output size and the batch's
        // timestamp and end-of-stream flag; the last two arguments are null.
        return new TextureFrame(outputTexture, width, height, frame.timestampUs, frame.endOfStream, null, null);
    }
}
