/*
 * Draws a string as one rotated, tinted quad. init compiles the shaders and makes the texture, the
 * direct buffers and the atlas. Each drawText renders the string into the atlas, uploads it, sizes
 * and rotates the quad about its centre, projects it, shifts it and draws two triangles. The
 * fragment colour is the given colour scaled by the glyph alpha. release frees the GL objects and
 * clears the initialized flag.
 */
package com.dalnoren.videoedit.effect.model;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalnoren.videoedit.common.processing.effect.Rgba;
import com.dalnoren.videoedit.opengl.GlUtil;
import com.dalnoren.videoedit.opengl.gl.GlResManager;
import com.dalnoren.videoedit.opengl.gl.TextureBinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws a string as one textured quad. Call init first, with a GL context current. After
 * release, call it again before drawing.
 */
public class TextRenderer {

	/**
	 * Text quad corner positions (x, y, z) where the center of the viewport is at (0, 0) and the
	 * bounds are at -1.0 and +1.0 along each axis. The z value is replaced when drawing.
	 */
	private final float VertexCoordinates[] =
			{-1.0F, 1.0F,
					1.0F, -1.0F,
					-1.0F, 1.0F,
					1.0F, -1.0F,
					1.0F, 1.0F,
					1.0F, 1.0F};

	/**
	 * Text texture coordinates, scaled by the atlas's width and height ratios when drawing.
	 */
	private final float GlyphCoordinates[] =
			{0.0F, 0.0F,
					0.0F, 1.0F,
					1.0F, 1.0F,
					1.0F, 0.0F};

	/**
	 * Two triangles over the four corners: top-left, bottom-right, bottom-left, then top-left,
	 * top-right, bottom-right.
	 */
	private final short CoordinateIndices[] = {
			0, 2, 1,
			0, 3, 2};

	/**
	 * Column-major, as OpenGL reads it, so it maps (x, y, z, w) to (x, y, z, z/2). After the
	 * shader divides by w, a point at z = 2 keeps its size, and a corner tilted out to z = 4 is
	 * drawn at half size. This gives the rotated quad its perspective.
	 */
	private static final float baseMatrix[] = {
			1.f, 0.f, 0.f, 0.f,
			0.f, 1.f, 0.f, 0.f,
			0.f, 0.f, 1.f, .5f,
			0.f, 0.f, 0.f, 0.f
	};

	private int textureId;

	private int program;

	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private ShortBuffer indexBuffer;

	private float modelMatrix[] = new float[16];

	private TextAtlas glyphs;

	private boolean initialized = false;

	public void drawText(TextFont font, String text, float renderSize,
						 float shiftX, float shiftY,
						 float rx, float ry, float rz,
						 Rgba rgba) {

		// Does nothing before a successful init or after release.
		if (!initialized || font == null || text == null || glyphs == null) {
			return;
		}
		// The atlas is refilled from the string on every draw, so text changes take effect without
		// other calls.
		font.renderText(text, glyphs);

		GLES20.glUseProgram(program);

		float width_ratio = glyphs.getWidthRatio();
		float height_ratio = glyphs.getHeightRatio();
		float fill_ratio = glyphs.getFillRatio();

		int vertexHandle = GLES20.glGetAttribLocation(program, "position");

		// VertexCoordinates are read as four x, y, z triples: top-left, bottom-left, bottom-right,
		// top-right. Each x and y is scaled, and z is set to 2, where the projection leaves size
		// unchanged.
		float newCoordinates[] = new float[VertexCoordinates.length];
		// Half-extents in viewport units, with width also scaled by the atlas fill ratio. For
		// example, renderSize 5 and fill ratio 2 give ext_w 1.0 and ext_h 0.5, so the unrotated
		// quad spans the full width and half the height.
		float ext_w = renderSize * 0.1f * fill_ratio;
		float ext_h = renderSize * 0.1f;
		// These are distances in OpenGL ES space where the center of the viewport is (0,0)
		// and the bounds of the viewport are (-1,1)
		for (int in = 0, out = 1, out2 = 2; out < newCoordinates.length; in += 3, out += 3, out2 += 3)
		{
			newCoordinates[in] = VertexCoordinates[in] * ext_w;
			newCoordinates[out] = VertexCoordinates[out] * ext_h;
			// vertex is in the "world" space
			newCoordinates[out2] = 2;
		}

		// put leaves the position at the end, so it is reset to 0 for GL to read from the first
		// vertex.
		vertexBuffer.put(newCoordinates);
		vertexBuffer.position(0);
		GLES20.glEnableVertexAttribArray(vertexHandle);
		GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);

		int textureHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
		// Scaling limits sampling to the 0..width_ratio by 0..height_ratio corner of the texture.
		float newTextureCoordinates[] = new float[GlyphCoordinates.length];
		for (int in = 0, out = 1; out < newTextureCoordinates.length; in += 2, out += 2)
		{
			newTextureCoordinates[in] = GlyphCoordinates[in] * width_ratio;
			newTextureCoordinates[out] = GlyphCoordinates[out] * height_ratio;
		}
		textureBuffer.put(newTextureCoordinates);
		textureBuffer.position(0);
		GLES20.glEnableVertexAttribArray(textureHandle);
		GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
		float model[] = new float[16];
		Matrix.setIdentityM(model, 0);
		// Translating by -2 first, then rotating and translating back, turns the quad about its
		// own centre at z = 2. The vertex gets the y rotation, then x, then z. Angles are in
		// degrees.
		Matrix.translateM(model, 0, 0.f, 0.f, 2.f);
		Matrix.rotateM(model, 0, rz, 0, 0, 1);
		Matrix.rotateM(model, 0, rx, 1, 0, 0);
		Matrix.rotateM(model, 0, ry, 0, 1, 0);
		Matrix.translateM(model, 0, 0.f, 0.f, -2.f);
		float modelCopy[] = new float[16];
		// The projection is applied after the rotation, so tilted corners get their perspective
		// scale.
		Matrix.multiplyMM(modelCopy, 0, baseMatrix, 0, model, 0);
		int h_matModelView = GLES20.glGetUniformLocation(program, "modelMatrix");
		GLES20.glUniformMatrix4fv(h_matModelView, 1, false, modelCopy, 0);
		float textBox[] = {-ext_w, ext_h, 2, 1,
				-ext_w, -ext_h, 2, 1,
				ext_w, -ext_h, 2, 1,
				ext_w, ext_h, 2, 1};
		float p[] = new float[16];
		Matrix.multiplyMM(p, 0, model, 0, textBox, 0);
		float boundMatrix[] = new float[16];
		Matrix.multiplyMM(boundMatrix, 0, baseMatrix, 0, p, 0);

		int h_shiftX = GLES20.glGetUniformLocation(program, "shiftX");
		// The shift is added after the perspective divide, where the viewport spans 2 units, so a
		// shift of 0.5 moves the text by 1.0, half the viewport.
		GLES20.glUniform1f(h_shiftX, 2.f * shiftX);
		int h_shiftY = GLES20.glGetUniformLocation(program, "shiftY");
		GLES20.glUniform1f(h_shiftY, 2.f * shiftY);
		int h_color = GLES20.glGetUniformLocation(program, "color");
		GLES20.glUniform4fv(h_color, 1, rgba.getComponents(), 0);

		// The texture sits on unit 0, which is the unit the sampler uniform is set to below.
		TextureBinder.bind(0, textureId);
		glyphs.uploadToTexture();
		int h_texture = GLES20.glGetUniformLocation(program, "texture");
		GLES20.glUniform1i(h_texture, 0);

		// Draw the textured rectangle.
		GLES20.glDrawElements(
				GLES20.GL_TRIANGLES, CoordinateIndices.length,
				GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		GLES20.glDisableVertexAttribArray(vertexHandle);
		GLES20.glDisableVertexAttribArray(textureHandle);
	}

	public boolean init() {

		String vertexShader =
				"attribute vec4 position; \n" +
						"attribute vec2 inputTextureCoordinate; \n" +
						"uniform mat4 modelMatrix; \n" +
						"uniform float shiftX; \n" +
						"uniform float shiftY; \n" +
						"varying vec2 textureCoordinate; \n" +
						"void main() {\n" +
						"  vec4 p = modelMatrix * position; \n" +
						"  gl_Position = vec4(p.x/p.w + shiftX, p.y/p.w + shiftY, 0, 1.0); \n" +
						"  textureCoordinate = inputTextureCoordinate; \n" +
						"}";
		String fragmentShader =
				"precision highp float; \n" +
						"varying vec2 textureCoordinate; \n" +
						"uniform sampler2D texture; \n" +
						"uniform vec4 color; \n" +
						"void main() {\n" +
						"  gl_FragColor = texture2D(texture, textureCoordinate).w * color; \n" +
						"}";

		// A result of 0 or less means the program failed. Then no texture, buffers or atlas are
		// made, and drawText stays a no-op.
		program = GlUtil.createProgram(vertexShader, fragmentShader, "TextRendererManger");
		if (program <= 0) {
			initialized = false;
		} else {
			textureId = GlResManager.getInstance().createTexture();

			// GL reads these client-side arrays from native memory, so the buffers are direct and
			// in native byte order: 4 bytes per float, 2 per short.
			ByteBuffer bb = ByteBuffer.allocateDirect(VertexCoordinates.length * 4);
			bb.order(ByteOrder.nativeOrder());
			vertexBuffer = bb.asFloatBuffer();
			vertexBuffer.put(VertexCoordinates);
			vertexBuffer.position(0);

			ByteBuffer bb4 = ByteBuffer.allocateDirect(GlyphCoordinates.length * 4);
			bb4.order(ByteOrder.nativeOrder());
			textureBuffer = bb4.asFloatBuffer();
			textureBuffer.put(GlyphCoordinates);
			textureBuffer.position(0);

			ByteBuffer bb8 = ByteBuffer.allocateDirect(CoordinateIndices.length * 2);
			bb8.order(ByteOrder.nativeOrder());
			indexBuffer = bb8.asShortBuffer();
			indexBuffer.put(CoordinateIndices);
			indexBuffer.position(0);

			glyphs = new TextAtlas();

			initialized = true;
		}
		return initialized;
	}

	/**
	 * Frees the program, texture and atlas. drawText does nothing until init runs again.
	 */
	public void release() {
		GLES20.glDeleteProgram(program);
		GlResManager.getInstance().deleteTexture(textureId);
		if (glyphs != null) {
			glyphs.reset();
			glyphs = null;
		}
		initialized = false;
	}
}
