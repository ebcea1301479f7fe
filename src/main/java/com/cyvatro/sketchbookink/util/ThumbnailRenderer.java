/*
 * Each frame picks the underlay's thumbnail when its layer object matches the underlay, otherwise
 * the layer's own, and draws it as a textured full-viewport quad. The texture, shader program and
 * shaders are created and deleted inside the same frame, so no GL objects are kept between frames;
 * only the quad's vertex buffer and the fixed viewport size live on the instance.
 */
package com.cyvatro.sketchbookink.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate;
import com.evrinex.ak.GLTextureView;
import com.evrinex.ak.SimpleRenderer;

/**
 * Draws a layer editor row's preview: the engine's thumbnail of that layer, or of the underlay,
 * stretched over the view as a texture.
 */
public class ThumbnailRenderer extends SimpleRenderer {

	private static final String VERTEX_SHADER =
		"attribute vec2 aPos; varying vec2 vTex;" +
		"void main() { vTex = vec2((aPos.x + 1.0) / 2.0, (1.0 - aPos.y) / 2.0); gl_Position = vec4(aPos, 0.0, 1.0); }";
	private static final String FRAGMENT_SHADER =
		"precision mediump float; uniform sampler2D uTex; varying vec2 vTex;" +
		"void main() { gl_FragColor = texture2D(uTex, vTex); }";

	private Object mLayerObj;
	private int mWidth;
	private int mHeight;
	private FloatBuffer mQuad;

	public ThumbnailRenderer(GLTextureView view, Object layerObj, int width, int height)
	{
		super(view);
		mLayerObj = layerObj;
		mWidth = width;
		mHeight = height;
		// Corner order suits a triangle strip: two triangles covering the whole viewport.
		float[] quad = { -1, -1, 1, -1, -1, 1, 1, 1 };
		// Native-order direct memory is what glVertexAttribPointer reads from a Java buffer.
		mQuad = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(quad).position(0);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		Bitmap bitmap = LayerEditorDelegate.LayerObjEqual(mLayerObj, LayerEditorDelegate.getUnderlayObj())
				? LayerEditorDelegate.getUnderlayThumbnail()
				: LayerEditorDelegate.getThumbnail(mLayerObj);

		GLES20.glViewport(0, 0, mWidth, mHeight);
		GLES20.glClearColor(0, 0, 0, 0);
		// Clearing before the null check leaves a transparent view when there is no thumbnail.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (bitmap == null)
			return;

		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		// Without mipmaps the default minifying filter would leave the texture incomplete, so
		// LINEAR is set; clamping to edge keeps non-power-of-two sizes usable in OpenGL ES 2.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();

		int program = GLES20.glCreateProgram();
		int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		GLES20.glUseProgram(program);

		int pos = GLES20.glGetAttribLocation(program, "aPos");
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, mQuad);
		GLES20.glEnable(GLES20.GL_BLEND);
		// Source colour is taken as premultiplied by its alpha and composited over the cleared
		// background.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDeleteProgram(program);
		GLES20.glDeleteTextures(1, texture, 0);
	}

	private static int compile(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
