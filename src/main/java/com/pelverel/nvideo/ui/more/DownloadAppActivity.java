/*
 * Shows the download-app QR code. When generation is enabled, it reuses the bitmap held by
 * AboutUsActivity.qrCodeBitmap if that is present and not recycled. Otherwise the view is hidden
 * and the code is generated once the window is attached. When generation is disabled, the layout's
 * own image stays as is.
 */
package com.pelverel.nvideo.ui.more;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public class DownloadAppActivity extends AbstractStandardActivity {
	
	private ImageView qrView;
	private boolean qrLoaded;

	@Override
	protected void initViews() {
		setContentView(R.layout.os_more_download_app_activity);
		qrView = (ImageView) findViewById(R.id.qr_code);
		if (AppConfig.isGenerateDownloadQrcode()) {
			Bitmap qrBytes = null;
			if (AboutUsActivity.qrCodeBitmap != null) {
				qrBytes = AboutUsActivity.qrCodeBitmap.get();
			}
			if (qrBytes != null && !qrBytes.isRecycled()) {
				qrLoaded = true;
				qrView.setImageBitmap(qrBytes);
				qrView.setScaleType(ImageView.ScaleType.CENTER);
				qrView.setVisibility(View.VISIBLE);
			} else {
				qrLoaded = false;
				qrView.setVisibility(View.INVISIBLE);
			}
		} else {
			qrLoaded = true;
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.menu_more_download_app;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The load is posted so it runs after the attach; qrLoaded blocks a second load.
		if (!qrLoaded) {
			qrView.post(new Runnable() {
				
				@Override
				public void run() {
					AboutUsActivity.loadQrCode(DownloadAppActivity.this, qrView);
				}
			});
			qrLoaded = true;
		}
	}

}
