/*
 * Shows the about screen: version text, an underlined link to the agreement screen, a checkbox
 * saved to AppState that toggles video debug info, and an optional QR code of the server URL.
 * initViews either reuses a QR bitmap cached in a static weak reference or marks it pending.
 * onAttachedToWindow then posts loadQrCode, which builds the bitmap through ToolKit and stores it
 * back in the cache. Clicks on the version text and D-pad right presses share one counter that
 * shows the server host after five quick presses.
 */
package com.pelverel.nvideo.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.ToolKit;

import java.lang.ref.WeakReference;

public class AboutUsActivity extends AbstractStandardActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private boolean qrPending;
    private CheckBox debugCheckBox;
    private ImageView qrCodeView;
    /**
     * Shared by all instances so a reopened screen can reuse the last bitmap; the garbage
     * collector may clear it, which initViews checks for.
     */
    static WeakReference<Bitmap> qrCodeBitmap;

    static void loadQrCode(final Activity activity, final ImageView im) {
        final Resources resources = activity.getResources();
        // The QR size is the shorter side of the view when this runs, e.g. a 300x240 view gives
        // 240, so the view should already have its size.
        int min = Math.min(im.getWidth(), im.getHeight());
        final int pBitmap = resources.getDimensionPixelSize(ResourceIds2.getDimenId("qrcode_bitmap_padding"));
        ToolKit.QrCodeCallback callback = new ToolKit.QrCodeCallback() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                // Caches the bitmap for later screens before showing it scaled to fit.
                AboutUsActivity.qrCodeBitmap = new WeakReference<>(bitmap);
                if (null != im) {
                    im.setImageBitmap(bitmap);
                    im.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    im.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the view is still made visible, undoing the INVISIBLE set in
                // initViews, but gets no new image.
                if (null != im)
                    im.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccessWithCanvas(Bitmap bitmap, Canvas canvas) {
                // Draws the app icon onto the QR canvas using the same size and padding as the
                // code itself.
                ToolKit.drawAppIcon(bitmap, canvas, resources, min, pBitmap, true);
            }
        };

        ToolKit.createQrCode(AppConfig.getServerUrl(), min, pBitmap, 5, callback);
    }

    private int clickCount = 0;
    private Runnable resetClickCount = new Runnable() {

        @Override
        public void run() {
            clickCount = 0;
        }
    };

    /**
     * Each press cancels the pending reset and re-posts it 2000 ms ahead, so presses must come
     * less than two seconds apart: presses at 0, 1, 2, 3 and 3.5 s show the toast on the fifth,
     * while a 2.5 s gap resets the count to 0 first.
     */
    private void handleVersionClick() {
        debugCheckBox.getHandler().removeCallbacks(resetClickCount);
        ++clickCount;
        if (5 <= clickCount) {
            ToastUtils.showToast(AppConfig.getServerHost());
            clickCount = 0;
        }
        debugCheckBox.getHandler().postDelayed(resetClickCount, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad right counts as a version click; the key is still passed on to the default
        // handling.
        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            handleVersionClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initViews() {
        if (AppConfig.isPhoneTerminal()) {
            setStatusBarColor();
        }

        setContentView(ResourceIds2.getLayoutId("os_more_aboutus_activity"));
        TextView version = (TextView) findViewById(ResourceIds2.getIdId("version_textview"));
        String versionName = NVideoContext.getContext().getResources().getString(ResourceIds2.getStringId("version_code"));
        versionName += AppConfig.getVersionName();
        // Non-release builds append a test suffix after a space.
        if (!AppConfig.release) {
            versionName += " " + NVideoContext.getContext().getResources().getString(ResourceIds2.getStringId("version_suffix_test"));
        }
        version.setText(versionName);
        version.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleVersionClick();
            }
        });

        TextView protocolView = (TextView) findViewById(ResourceIds2.getIdId("protocol_textview"));
        protocolView.setOnClickListener(this);
        protocolView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        debugCheckBox = (CheckBox) findViewById(ResourceIds2.getIdId("show_video_debug_info"));
        // The checkbox starts from the saved AppState flag.
        debugCheckBox.setChecked(AppState.load().showVideoDebugInfo);
        debugCheckBox.setOnCheckedChangeListener(this);

        qrCodeView = (ImageView) findViewById(ResourceIds2.getIdId("qr_code"));
        if (null != qrCodeView) {
            if (AppConfig.isGenerateDownloadQrcode()) {
                Bitmap bitmap = null;
                if (null != qrCodeBitmap) {
                    bitmap = qrCodeBitmap.get();
                }
                // A missing cache or a recycled bitmap leaves the view invisible and defers
                // generation until the window is attached, since loadQrCode needs the view's size.
                if (null == bitmap || bitmap.isRecycled()) {
                    qrPending = true;
                    qrCodeView.setVisibility(View.INVISIBLE);
                } else {
                    qrPending = false;
                    qrCodeView.setImageBitmap(bitmap);
                    // The cached bitmap is shown unscaled with CENTER, unlike the FIT_CENTER used
                    // right after generation.
                    qrCodeView.setScaleType(ImageView.ScaleType.CENTER);
                    qrCodeView.setVisibility(View.VISIBLE);
                }
            } else {
                qrPending = false;
            }
        } else {
            qrPending = false;
        }
    }

    @Override
    public int getTitleResId() {
        return ResourceIds2.getStringId("more_aboutus");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Generation is posted to run later on the UI thread instead of now, and qrPending is
        // cleared so a second attach does not start another.
        if (qrPending) {
            debugCheckBox.post(new Runnable() {

                @Override
                public void run() {
                    loadQrCode(AboutUsActivity.this, qrCodeView);
                }
            });
            qrPending = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        if (ResourceIds2.getIdId("show_video_debug_info") == viewId) {
            // The flag is changed on the loaded AppState and then saved.
            AppState.load().showVideoDebugInfo = isChecked;
            AppState.save();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (ResourceIds2.getIdId("protocol_textview") == viewId) {
            Intent nIntent = new Intent(AboutUsActivity.this, AgreementActivity.class);
            // setFlags replaces any other flags on the intent with FLAG_ACTIVITY_CLEAR_TOP alone.
            nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(nIntent);
        }
    }
}
