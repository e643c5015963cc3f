/*
 * Shows the activation screen's QR-code login path on top of the phone-number form from
 * ActivateActivityAbstract. If the launching intent carries a connect_token, initViews connects
 * MQTT with that token and draws a QR code of the login URL straight away. If not, it sends a
 * login request first. onServerMessage then takes the token from the matching reply and does the
 * same. All other server replies go to the superclass. When the server is secure and the
 * serial-number check is on, it also shows the terminal's session id and closes the screen through
 * a dialog when that id is missing.
 */
package com.pelverel.nvideo.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalManager;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.ToolKit;

import java.util.Map;

public final class ActivateActivity extends ActivateActivityAbstract implements ServerMessageDispatcher.MessageCallback {

    private ImageView qrCodeView;
    private TextView serialNumberView;
    private String connectToken;
    /**
     * Holds the request id returned by login() when no token came with the intent. It starts at
     * Integer.MIN_VALUE as a sentinel until then.
     */
    private int pendingRequestId = Integer.MIN_VALUE;

    private void showQrCode() {
        // Uses the smaller side so the square code fits the view. For example, a 300x240 view
        // gives a 240-pixel code.
        int size = Math.min(qrCodeView.getWidth(), qrCodeView.getHeight());
        if (size <= 0) {
            // View not laid out yet, retry once it has a size
            qrCodeView.post(new Runnable() {
                @Override
                public void run() {
                    showQrCode();
                }
            });
            return;
        }
        // If building the URL throws, text stays null and no QR code is drawn.
        String text = null;
        try {
            text = AppConfig.getQrLoginUrl(connectToken);
        } catch (Exception e) {
            AppLog.errorWithThrowable("ActivateActivity_TV", "getQRcodeAddressOfTVLogin", e);
        }
        if (text != null) {
            AppLog.debug("ActivateActivity_TV", "qrCodeContent is:" + text);
            int margin = getResources().getDimensionPixelSize(R.dimen.px_5);
            // The callback draws the app icon on the bitmap through onSuccessWithCanvas and shows
            // the finished bitmap through onSuccess. onError is empty, so the view keeps its
            // previous state on failure.
            ToolKit.createQrCode(text, size, margin, new ToolKit.QrCodeCallback() {
                @Override
                public void onSuccess(Bitmap bmp) {
                    qrCodeView.setImageBitmap(bmp);
                    qrCodeView.setScaleType(ImageView.ScaleType.CENTER);
                    qrCodeView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccessWithCanvas(Bitmap bmp, Canvas canvas) {
                    // Draws the icon with the same size and margin as the code so that it sits
                    // inside the code's area.
                    ToolKit.drawAppIcon(bmp, canvas, getResources(), size, margin, true);
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
    }

    @Override
    public void onServerMessage(int requestCode, ServerMessage serverMessage) {
        // Only the reply to this class's own login (method 0) is handled here. If such a reply has
        // a code other than 0, -2 or -3, it is dropped and never reaches the superclass.
        if (pendingRequestId == serverMessage.getRequestCode() && requestCode == 0) {
            int code = serverMessage.getCode();
            if (0 == code || -2 == code || -3 == code) {
                // Reuses the same connect-and-show steps as initViews, now with the token from the
                // server.
                connectToken = (String) serverMessage.getObjectAsMap().get("connect_token");
                ServerMessageDispatcher.getInstance().connectMqtt(connectToken, 0L);
                showQrCode();
            }
        } else {
            super.onServerMessage(requestCode, serverMessage);
        }
    }

    @Override
    public void dispatch(int action, Map<String, Object> state) {
        switch (action) {
            case 9:
                // The state map must hold an Integer under country_code, because unboxing a
                // missing value throws. The fixed third argument is sent as the verify code.
                submitActivation((Integer) state.get("country_code"), (String) state.get("phone_number"), "examplevendor");
                break;
            default:
                break;
        }
    }

    public void checkSerialNumber(String serialNumber) {
        // A null or empty serial number makes the dialog's button close this activity.
        if (serialNumber == null || "".equals(serialNumber)) {
            UiHelper.createDialog(this, null, getResources().getString(R.string.serial_number_null), ResourceIds2.getStringId("tip"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            ActivateActivity.this.finish();
                        }
                    }, null, null);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        qrCodeView = (ImageView) findViewById(R.id.qrcode);
        // The presence of the token picks the path: show the QR code now, or log in and wait for
        // the token in onServerMessage.
        connectToken = getIntent().getStringExtra("connect_token");
        AppLog.debug("ActivateActivity_TV", "connectToken:" + connectToken);
        if (!TextUtils.isEmpty(connectToken)) {
            ServerMessageDispatcher.getInstance().connectMqtt(connectToken, 0L);
            showQrCode();
        } else {
            pendingRequestId = ServerMessageDispatcher.getInstance().login();
        }
        // The serial-number row is shown only when both config flags are set. An empty session id
        // is displayed as blank text and then rejected by checkSerialNumber.
        if (AppConfig.isServerSecure() && AppConfig.isCheckSerialNumberIfLocal()) {
            findViewById(R.id.serial_number_layout).setVisibility(View.VISIBLE);
            serialNumberView = (TextView) findViewById(R.id.serial_number);
            String id = TerminalManager.getInstance().getSessionId();
            if (id != null && !"".equals(id)) {
                serialNumberView.setText(id);
            } else {
                serialNumberView.setText("");
            }
            checkSerialNumber(id);
        }
    }
}
