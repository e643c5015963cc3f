/*
 * Opens camera 0 and shows its preview in a SurfaceView sized to the screen height. On a button
 * press it captures one image and hands it back through static fields on AccountInfoFragment, not
 * through the result intent. initViews opens the camera, or shows a toast and finishes.
 * surfaceCreated attaches the preview display. surfaceChanged picks the sizes, applies them,
 * resizes the view and starts the preview. onClick calls takePicture; if that throws, it takes the
 * next preview frame instead through capturePending. The camera is released when the surface is
 * destroyed or in onStop, which also finishes the activity.
 */
package com.pelverel.nvideo.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TakePictureActivity extends AbstractStandardActivity 
			implements Camera.PictureCallback, Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener {
	/** 高度达到该值的尺寸，只有在支持的尺寸足够多时才会被选用 */
	private static final int LARGE_SIZE_HEIGHT = 1080;
	/**
	 * With fewer than 8 supported sizes, any size at least 1080 high is rejected.
	 */
	private static final int MIN_LARGE_SIZE_COUNT = 8;
	
	private Camera.Size previewSize;
	
	private Camera camera;
	private SurfaceView previewView;
	private SurfaceHolder previewHolder;
	private ImageButton takeButton;
	
	/**
	 * Set only after takePicture throws; onPreviewFrame takes exactly one frame and clears it.
	 */
	private boolean capturePending = false;
	
	@Override
	protected void initViews() {

		try {
			if (Camera.getNumberOfCameras() > 0) {
				// Any camera still held is released before camera 0 is opened again.
				releaseCamera();
				camera = Camera.open(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			camera = null;
		}
		
		if (camera == null) {
			ToastUtils.show(R.string.camera_open_failed);
			finish();
			return;
		}
		
		// 不显示标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.take_picture_activity);
		
		initViews2();
	} 
	
	@Override
	protected int getTitleResId() {
		return 0;
	}
	
	private void initViews2() {
		previewView = (SurfaceView)findViewById(R.id.camera_preview);
		previewHolder = previewView.getHolder();
		previewHolder.addCallback(TakePictureActivity.this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		takeButton = (ImageButton)findViewById(R.id.take_picture);
		takeButton.setOnClickListener(this);
	}
	
	/**
	 * 按降序排序后，选出高度最大的尺寸；支持的尺寸较少时跳过过大的尺寸
	 */
	private Camera.Size chooseOptimalSize(List<Camera.Size> sizes) {
		Camera.Size optimalSize = null;
		
		// A null or empty list yields null.
		if (null != sizes && sizes.size() != 0) {
			// Sorts the caller's list in place, widest first, then tallest.
			Collections.sort(sizes, new CameraSizeComparator());
			
			for (int i = 0; i < sizes.size(); i++) {
				Camera.Size cs = sizes.get(i);
				
				// Keeps the tallest size seen so far. Trace with 3 sizes 1920x1080, 1280x720,
				// 640x480: 1080 is rejected because 3 < 8, then 720 is kept, and 480 is not
				// taller, so 1280x720 wins. With 8 or more sizes, 1920x1080 would be kept.
				if ((null != optimalSize) && (cs.height <= optimalSize.height))
					cs = optimalSize;
				
				if (cs.height >= LARGE_SIZE_HEIGHT && sizes.size() < MIN_LARGE_SIZE_COUNT)
					cs = null;
				
				optimalSize = cs;
			}
		}
		
		return optimalSize;
	}
	
	private void chooseSizes(Camera.Parameters params) {
		previewSize = chooseOptimalSize(params.getSupportedPreviewSizes());
		
		if (previewSize != null) {
			Camera.Size pictureSize = null;
			
			pictureSize = chooseOptimalSize(params.getSupportedPictureSizes());
			
			// 如果允许的拍照尺寸比较小，那么就使用较小的一个
			if ((pictureSize != null) && 
					(previewSize.width > pictureSize.width || 
					previewSize.height > pictureSize.height))
				previewSize = pictureSize;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (null == camera) {
			finish();
			return;
		}
		
		// Recorded before either capture path runs, so it is set for both the JPEG result and the
		// raw frame result.
		AccountInfoFragment.previewSize = camera.getParameters().getPreviewSize();
		
		try {
			// Only the JPEG callback is registered; the shutter and raw callbacks are null.
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			// 拍照失败时改为从预览帧中截图
			camera.stopPreview();
			camera.setPreviewCallback(this);
			camera.startPreview();
			capturePending = true;
		}
		
		return;
	}
	
	private void finishWithPhoto(byte[] data, Camera camera, boolean isJpeg) {
		Intent intent = new Intent();
		
		// The image travels through static fields; the result intent carries no data.
		AccountInfoFragment.cameraPreviewData = data;
		AccountInfoFragment.isPreviewJpeg = isJpeg;
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/** 当用takePicture拍到的图是jpeg格式 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		finishWithPhoto(data, camera, true);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only the first frame after the fallback is used; later frames are ignored.
		if (capturePending) {
			capturePending = false;
			finishWithPhoto(data, camera, false);
		}
	}
	
	private void releaseCamera() {
		if (camera != null) {
			try {
				// 先尝试停止预览并释放摄像头
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
				return;
			} finally {
				// Runs even after the early return in catch, so a camera left non-null by a failed
				// step is released again and always nulled.
				if (camera != null)
					// 再尝试释放摄像
					camera.release();
				camera = null;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		releaseCamera();
		
		// Leaving the foreground ends the activity, so the camera is never reopened on return.
		finish();
		return;
	}
	
	private class CameraSizeComparator implements Comparator {
		
		/**
		 * Descending order: 1280x720 against 1920x1080 returns 1, so the larger size sorts first;
		 * equal widths are ordered by height.
		 */
		public int compareSizes(Camera.Size s1, Camera.Size s2) {
			// 粗略比较，该排序为降序、大图在前
			
			return (s1.width < s2.width)
					? 1
					: ((s1.width > s2.width)
						? -1
						: ((s1.height == s2.height)
							? 0
							: ((s1.height < s2.height)
								? 1
								: -1)));
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareSizes((Camera.Size)lhs, (Camera.Size)rhs);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (null == camera) {
			finish();
			return;
		}
		
		try {
			Camera.Parameters params = camera.getParameters();

			chooseSizes(params);
			
			// The same size is used again below as the picture size.
			params.setPreviewSize(previewSize.width, previewSize.height);
			// and the view size
			{
				// Set view size
				FrameLayout.LayoutParams lp = 
						(FrameLayout.LayoutParams) previewView.getLayoutParams();
				
		        DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);

				lp.height = metrics.heightPixels;
				// Width follows the preview's aspect ratio: a 1080 px screen height with a
				// 1280x720 preview gives 1080 * 1280 / 720 = 1920.
				lp.width = (int)(((double)lp.height) * 1 
						* previewSize.width / previewSize.height);	
				previewView.setLayoutParams(lp);	
			}
			
			params.setPictureSize(previewSize.width, previewSize.height);
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Preview start is tried even when setting the parameters failed above.
		try {
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (null == camera) {
			finish();
			return;
		}
		
		try {
		      // If attaching the display fails, the camera is released and nulled, so later
		      // callbacks finish the activity.
		      camera.setPreviewDisplay(previewHolder);
		} catch (IOException e) {
		      camera.release();
		      camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		releaseCamera();
	}
}
