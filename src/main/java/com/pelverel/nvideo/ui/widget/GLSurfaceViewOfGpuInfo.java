/*
 * A GLSurfaceView whose renderer, once its surface is created, reads the GPU renderer, vendor,
 * OpenGL ES version and extensions into a static array and logs them. getGpuInfo returns that
 * array, shared by every instance, whose slots stay null until onSurfaceCreated has run on the GL
 * thread. The view must therefore be attached and its surface created before the results are read,
 * and each new surface overwrites them.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.fenvavia.ngn.utils.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL渲染页面，用来获取系统显卡信息
 *  
 */
public final class GLSurfaceViewOfGpuInfo extends GLSurfaceView {
	/** 渲染器 */
	protected RendererOfGpuInfo mRenderer;

	/** GPU信息 */
	private static final String[] GPU_INFO = new String[4];

	/**
	 * 该方法返回OpenGL相关的系统信息
	 * 
	 * @return 信息列表
	 */
	public static String[] getGpuInfo() {
		return GPU_INFO;
	}

	/**
	 * 构造函数
	 * @param context 渲染器上下文
	 */
	public GLSurfaceViewOfGpuInfo(Context context) {
		super(context);

		// Requests 8 bits each for red, green, blue and alpha, with no depth or stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);

		mRenderer = new RendererOfGpuInfo();
		setRenderer(mRenderer);
	}

	/**
	 * 渲染器
	 */
	class RendererOfGpuInfo implements Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GPU_INFO[0] = gl.glGetString(GL10.GL_RENDERER);// 获取渲染器
			GPU_INFO[1] = gl.glGetString(GL10.GL_VENDOR);// 获取制造商
			GPU_INFO[2] = gl.glGetString(GL10.GL_VERSION);// 获取OpenGL ES版本
			GPU_INFO[3] = gl.glGetString(GL10.GL_EXTENSIONS);// 获取GPU支持的扩展

			Log.d("SystemInfo", "GL_RENDERER   = " + GPU_INFO[0]);
			Log.d("SystemInfo", "GL_VENDOR     = " + GPU_INFO[1]);
			Log.d("SystemInfo", "GL_VERSION    = " + GPU_INFO[2]);
			Log.i("SystemInfo", "GL_EXTENSIONS = " + GPU_INFO[3]);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
		}
	}
}
