/*
 * Fragment form of the download-app QR screen. It reuses a live cached bitmap from
 * AboutUsActivity, or otherwise generates the code into the view once the view has a size.
 */
package com.pelverel.nvideo.ui.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;

public class DownloadAppFragment extends MenuMoreSubFragment {

	private ImageView qrView;
	private boolean qrLoaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.os_more_download_app_activity, null);
		qrView = (ImageView) v.findViewById(R.id.qr_code);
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
		if (!qrLoaded) {
			qrView.post(new Runnable() {
				
				@Override
				public void run() {
					// The runnable re-posts itself until qrView has a non-zero width and height,
					// so the code is generated only after layout.
					if (qrView.getWidth() > 0 && qrView.getHeight() > 0) {
						AboutUsActivity.loadQrCode(getActivity(), qrView);
					} else {
						qrView.post(this);
					}
				}
			});
			qrLoaded = true;
		}
		return v;
	}


}
