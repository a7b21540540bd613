/*
 * Renders camera frames with OpenGL ES 1.0 as a grayscale full-view quad. onPreviewFrame copies
 * the Y-plane rows of each NV21 frame into a buffer cropped to multiples of TEXTURE_ALIGN.
 * onDrawFrame uploads that buffer as a GL_LUMINANCE texture and draws it as a four-vertex triangle
 * strip. Buffer dimensions come lazily from CurrentCameraInfo, so CamLayer must have chosen a
 * preview size first.
 */
package com.taobao.locallife.joybaselib.qbarscanner;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLLayer extends GLSurfaceView implements
		SurfaceHolder.Callback, Camera.PreviewCallback, GLSurfaceView.Renderer {

	int onDrawFrameCounter = 1;
	int[] cameraTexture;
	/**
	 * Cropping unit for texture dimensions; a 1920x1080 preview becomes a 1024x1024 texture.
	 */
	private static int TEXTURE_ALIGN = 1024;
	int mWidth;
	int mHeight;

	public GLLayer(Context c) {
		super(c);
		// RGBA8888 with a 16-bit depth buffer, and the translucent holder format lets views behind
		// this surface show through the cleared areas.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		onDrawFrameCounter++;

		Log.e("aaa", "" + onDrawFrameCounter);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		bindCameraTexture(gl);

		gl.glLoadIdentity();
		gl.glNormal3f(0, 0, -1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The quad lies at z = -1, which falls inside the 0.5 to 10 depth range, so it fills the
		// whole viewport.
		gl.glOrthof(-1f, 1f, -1f, 1f, 0.5f, 10f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0, 0, 0, 0);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);

		cubeBuff = makeFloatBuffer(camObjCoord);
		texBuff = makeFloatBuffer(camTexCoords);

		// The client-side arrays set here stay bound for every later onDrawFrame.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, cubeBuff);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	}

	void bindCameraTexture(GL10 gl) {
		synchronized (this) {
			if (cameraTexture == null) {
				cameraTexture = new int[1];
			} else {
				// The texture is deleted and generated again on every frame, so only one texture
				// name exists at a time.
				gl.glDeleteTextures(1, cameraTexture, 0);
			}
			gl.glGenTextures(1, cameraTexture, 0);
			int tex = cameraTexture[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
			// One byte per texel, taken straight from the Y values, gives a grayscale image of
			// mWidth x mHeight.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE,
					mWidth, mHeight, 0, GL10.GL_LUMINANCE,
					GL10.GL_UNSIGNED_BYTE,
					ByteBuffer.wrap(getGlCameraBuffer()));
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);

		}
	}

	@Override
	public void onPreviewFrame(byte[] yuvs, Camera camera) {
		int bwCounter = 0;
		int yuvsCounter = 0;
		for (int j = 0; j < mHeight; j++) {
			CurrentCameraInfo currentCameraInfo = CurrentCameraInfo
					.getCurrentCameraInfo();
			System.arraycopy(yuvs, yuvsCounter, getGlCameraBuffer(),
					bwCounter, mWidth);
			// The source steps by the full preview width while only mWidth bytes are copied, so
			// each row is cropped to its left part.
			yuvsCounter += currentCameraInfo.getWidth();
			bwCounter += mWidth;
		}
	}

	FloatBuffer cubeBuff;
	FloatBuffer texBuff;

	FloatBuffer makeFloatBuffer(float[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}

	/**
	 * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
	 */
	static final float[] camObjCoord = { -1, -1, -1,
			1, -1, -1, 
			-1, 1, -1,
			1, 1, -1, 
			};

	/**
	 * Screen bottom-left takes texel (1,1) and screen top-right takes (0,0), so screen x follows
	 * the texture's t axis and screen y its s axis.
	 */
	static final float[] camTexCoords = { 
			1, 1, 
			1, 0, 
			0, 1, 
			0, 0, };
	byte[] glCameraFrame;

	private synchronized byte[] getGlCameraBuffer() {
		if (glCameraFrame == null) {
			CurrentCameraInfo currentCameraInfo = CurrentCameraInfo
					.getCurrentCameraInfo();
			// Integer division rounds each side down to a multiple of TEXTURE_ALIGN, and the
			// buffer is sized once from the first reported preview size.
			mWidth = currentCameraInfo.getWidth() / TEXTURE_ALIGN
					* TEXTURE_ALIGN;
			mHeight = currentCameraInfo.getHeight() / TEXTURE_ALIGN
					* TEXTURE_ALIGN;
			glCameraFrame = new byte[mWidth * mHeight];
		}
		return glCameraFrame;
	}
}
