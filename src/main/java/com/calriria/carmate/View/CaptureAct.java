/*
 * Camera screen that returns one JPEG to its caller. When the preview surface is created, it opens
 * the camera, sets picture size, quality, focus and flash, and starts a preview rotated 90
 * degrees. take() asks for autofocus, and the focus callback takes the picture. The picture
 * callback puts the bytes in the result intent and finishes. The shared camera field is null
 * whenever no camera is open, and every user of it checks this first. Destroying the surface stops
 * the preview and releases the camera.
 */
package com.calriria.carmate.View;

import Tools.MessageBox;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calriria.carmate.R;

import java.io.IOException;
import java.util.List;

public class CaptureAct extends Activity {
	String FilePath;
	private SurfaceView previewSV;
	private Camera camera;
	private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The camera stays null if opening it failed in surfaceCreated, so there is nothing to
			// release.
			if (camera == null) {
				return;
			}
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				try {
					// A failure here shows an error dialog and leaves camera null, so take() later
					// does nothing.
					camera = Camera.open();
				} catch (Exception e) {
					MessageBox.Show(
							CaptureAct.this,
							"错误",
							"无法打开您的摄像头，请重试或者确认您手机中没有安全软件禁止车友惠访问相机！",
							"确定");
					return;
				}
				Camera.Parameters params = camera.getParameters();
				setPictureSize(params);
				params.setJpegQuality(100);
				// A camera without autofocus or flash refuses those modes, so they are set only where
				// listed.
				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				params.setJpegThumbnailQuality(100);
				// getSupportedFlashModes returns null on a device with no flash, hence the null
				// check before contains.
				if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
					params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				camera.setParameters(params);
				camera.setPreviewDisplay(previewSV.getHolder());
				// This rotates only the on-screen preview for portrait use. The JPEG bytes
				// delivered later are not rotated by it.
				camera.setDisplayOrientation(90);
				camera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

	};

	/**
	 * Prefers exactly 640x480. Otherwise it uses the last listed size whose pixel count lies
	 * between 207000 and 1600*1200 (1920000), both bounds exclusive.
	 */
	void setPictureSize(Camera.Parameters parameters) { // 设置图像分辨率

		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes(); // 取得所有系统支持的照片尺寸
		if (pictureSizes != null) {

			int width = 0;

			int height = 0;

			int maxwidth = 0;
			int maxheight = 0;
			for (int i = 0; i < pictureSizes.size(); i++) {

				Camera.Size size = pictureSizes.get(i);
				int pix = (size.width * size.height);
				// Example: for sizes 2048x1536 (3145728 px), 1280x960 (1228800 px) and 320x240
				// (76800 px), only 1280x960 falls in range. With no 640x480 listed, 1280x960 is
				// chosen.
				if (pix > 207000 && pix < 1600 * 1200) {// 记下此范围内的最后一个尺寸作为备选
					maxwidth = size.width;
					maxheight = size.height;
				}
				if (size.width == 640 && size.height == 480) {
					width = size.width;
					height = size.height;
				}
			}
			// A 640x480 match wins whatever its position in the list, because the fallback is used
			// only when width stayed 0.
			if (width > 0) {
				parameters.setPictureSize(width, height);
			} else {
				parameters.setPictureSize(maxwidth, maxheight);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_capture);
		previewSV = (SurfaceView) this.findViewById(R.id.previewSV);
		previewSV.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 这个已被废弃，
		// 在4.0以上系统，该设置也不是必须的
		previewSV.getHolder().addCallback(callback);
	}

	public void take(View view) {
		// Pressing the button before a camera is open, or after opening failed, is ignored.
		if (camera == null) {
			return;
		}
		camera.autoFocus(new MyAutoFocusCallback());
	}

	private class MyAutoFocusCallback implements Camera.AutoFocusCallback {
		/**
		 * 当我们执行拍照操作的时候首先要保证焦点对焦完毕
		 * 
		 * @param camera
		 */
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The picture is taken whether focusing succeeded or not. The success flag is not
			// checked.
			camera.takePicture(new MyShutterCallBack(), null,
					new MyPictureCallback());
		}

	}

	private class MyShutterCallBack implements Camera.ShutterCallback {
		@Override
		public void onShutter() {
		}
	};

	private class MyPictureCallback implements Camera.PictureCallback {
		/**
		 * data表示的是拍照而返回的图像数据的字节数组 参数2 表示当前的Camera对象，数据通过Intent返回给调用者
		 */
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Intent intent = new Intent();
			// The full JPEG byte array goes back under "imageData". Leaving any other way, such as
			// Back, returns no result data.
			intent.putExtra("imageData", data);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
