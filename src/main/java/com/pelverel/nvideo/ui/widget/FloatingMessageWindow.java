/*
 * Keeps at most one floating overlay that shows a status line over the app and can be dragged.
 * Almost all work runs on a static Handler, chosen by message number: 1 creates the instance, 2
 * and 5 remove the view, 3 shows the network-disconnected string, 4 and 6 show text, and 7
 * rechecks visibility. Showing text passes through two 100 ms delays: show posts 4, showText posts
 * 6, and case 6 builds the window and sets the text. While a message is shown, message 7 repeats
 * every second, showing the view only while some activity is resumed and removing it once no
 * activity is left.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.util.AppLog;

public final class FloatingMessageWindow {
    private static FloatingMessageWindow instance;

    /**
     * Created in a static field, so the handler is bound to the looper of the thread that loads
     * the class, and window changes made through messages happen on that thread.
     */
    private static Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            AppLog.debug("FloatingMessageWindow", "handleMessage() " + msg.what);
            switch (msg.what) {
            case 1:// create
                createInstance();
                break;
            case 2: // release
            case 5: // clear view
                if (instance != null) {
                    instance.clearView();
                }
                break;
            case 3: // show network disconnected
                showResource(ResourceIds2.getStringId("network_disconnected"));
                break;
            case 4: // show text
                showText((String) msg.obj);
                break;
            case 6: // show text
                // Text is applied only if the instance survived the delay and the NVideoContext
                // state is not 0; otherwise the message is dropped.
                if (instance != null && NVideoContext.getInstance().getState() != 0) {
                    instance.createWindow();
                    instance.messageText.setText((String) msg.obj);
                    instance.messageShown = true;
                    refreshVisibility();
                }
                break;
            case 7: // update visibility
                if (instance != null && instance.messageShown) {
                    // With no activities left, the window is cleared a second later. That clear
                    // resets messageShown, so the every-second check stops.
                    if (NVideoContext.getInstance().getActivityCount() == 0) {
                        // no activity left, clear the window
                        handler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        refreshVisibility();
                    }
                }
                break;
            }
        }
    };

    /**
     * The down point is kept in view coordinates. Because the view moves with the window, later
     * move events stay measured against that point without it being updated. For a down at (20,
     * 30) and a move to (28, 31), dx is 8, which is at least 5, so x grows by 8 and y by 1. Moves
     * under 5 px on both axes are ignored.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // layoutParams is null after clearView, so events are consumed and ignored until a new
            // window is built.
            if (layoutParams == null) {
                return true;
            }
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float dx = event.getX() - touchDownX;
                    float dy = event.getY() - touchDownY;
                    if (Math.abs(dx) >= 5 || Math.abs(dy) >= 5) {
                        WindowManager.LayoutParams params = layoutParams;
                        params.x += dx;
                        params.y += dy;
                        if (windowManager != null) {
                            windowManager.updateViewLayout(rootView, layoutParams);
                        }
                    }
                }
                break;
            default:
                break;
            }
            return false;
        }
    };

    /**
     * createWindow builds this window state and clearView resets it; messageText and rootView are
     * null whenever no window is attached.
     */
    private WindowManager.LayoutParams layoutParams;
    private TextView messageText;
    private boolean messageShown = false;
    private boolean dragging = false;
    private float touchDownX = 0, touchDownY = 0;
    private WindowManager windowManager;
    private RelativeLayout rootView;

    private FloatingMessageWindow() {

    }

    // cancel pending create/hide messages and release the window
    public static void release() {
        handler.removeMessages(1);
        handler.removeMessages(5);
        if (instance != null) {
            AppLog.debug("FloatingMessageWindow", "release()");
            instance.releaseDirectly();
        }
    }

    /**
     * Removing a pending 1 first means repeated calls within 100 ms create the instance once.
     */
    public static void scheduleCreate() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 100);
    }

    public static void showResource(int stringId) {
        show(NVideoContext.getContext().getResources()
                .getString(stringId));
    }

    /**
     * The text travels in msg.obj, and nothing is shown if the state check in showText fails.
     */
    public static void show(String text) {
        handler.sendMessageDelayed(handler.obtainMessage(4, text), 100);
    }

    public static void notifyConnectionChanged(boolean serverConnected, boolean sipConnected,
            boolean mqttConnected, boolean allConnected) {
        if (instance != null) {
            instance.handleConnectionChanged(serverConnected, sipConnected, mqttConnected,
                    allConnected);
        }
    }

    public static void hide() {
        if (instance != null) {
            AppLog.debug("FloatingMessageWindow", "hide()");
            instance.scheduleHide();
        }
    }

    /**
     * Only serverConnected decides the outcome; the other flags are only logged. When
     * disconnected, it posts the warning (3) after 100 ms, which reaches the screen about 300 ms
     * later through 4 and 6, and it starts the visibility check (7) after 1 s. When connected, it
     * posts removal (2) after 100 ms.
     */
    private void handleConnectionChanged(boolean serverConnected, boolean sipConnected,
            boolean mqttConnected, boolean allConnected) {
        AppLog.debug("FloatingMessageWindow", "onServerConnectionChanged:" + serverConnected + "|"
                + sipConnected + "|" + mqttConnected + "|" + allConnected);
        // cancel pending show/hide messages before scheduling new ones
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(7);
        if (!serverConnected) {
            handler.sendEmptyMessageDelayed(3, 100);
            handler.sendEmptyMessageDelayed(7, 1000);
        } else {
            handler.sendEmptyMessageDelayed(2, 100);
        }
    }

    private static void showText(String text) {
        if (NVideoContext.getInstance().getState() != 0) {
            createInstance();
            handler.sendMessageDelayed(handler.obtainMessage(6, text), 100);
        }
    }

    /**
     * The instance must not be null, and both callers check this first. Removing any pending 7
     * before reposting it keeps a single check running.
     */
    private static void refreshVisibility() {
        if (instance.messageText != null) {
            if (NVideoContext.getInstance().hasResumedActivity()) {
                instance.rootView.setVisibility(View.VISIBLE);
            } else {
                instance.rootView.setVisibility(View.GONE);
            }
        }
        handler.removeMessages(7);
        handler.sendEmptyMessageDelayed(7, 1000);
    }

    private static void createInstance() {
        if (instance == null) {
            instance = new FloatingMessageWindow();
        }
    }

    /**
     * The overlay is built only when none exists, so repeated 6 messages reuse the same view and
     * only replace its text.
     */
    private void createWindow() {
        if (rootView == null) {
            Context context = NVideoContext.getContext();
            layoutParams = new WindowManager.LayoutParams();
            // 获取WindowManager对象
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // 设置LayoutParams的属性
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            layoutParams.format = PixelFormat.RGBA_8888;// 图片格式，背景透明
            // Window flag: 不能获得按键输入焦点，可以在View范围以外的地方使用
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // 调整悬浮窗位置
            if (AppConfig.isTvTerminal()) {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else {
                layoutParams.gravity = Gravity.CENTER;
            }
            layoutParams.x = 0;
            layoutParams.y = 0;
            // 设置悬浮窗口长宽数据
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            rootView = (RelativeLayout) LayoutInflater.from(context).inflate(
                    ResourceIds2.getLayoutId("os_floating_message_window"), null);
            windowManager.addView(rootView, layoutParams);

            messageText = (TextView) rootView.findViewById(ResourceIds2
                    .getIdId("floating_message_text"));

            rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            rootView.setBackgroundColor(Color.TRANSPARENT);
            instance.rootView.setOnTouchListener(instance.touchListener);

        }
    }

    // hide on the handler after a short delay
    private void scheduleHide() {
        handler.sendEmptyMessageDelayed(5, 100);
    }

    /**
     * Clearing layoutParams makes the touch listener ignore events. The view is removed at once
     * and the references dropped, so the next createWindow builds a new window; when no window
     * exists, only the flags are reset.
     */
    private void clearView() {
        dragging = false;
        layoutParams = null;
        messageShown = false;
        AppLog.debug("FloatingMessageWindow", "clearAction() " + windowManager);
        if (windowManager != null) {
            messageText.setVisibility(View.GONE);
            rootView.setVisibility(View.GONE);
            windowManager.removeViewImmediate(rootView);
            messageText = null;
            rootView = null;
            windowManager = null;
        }
    }

    /**
     * Unlike clearView, this also drops the singleton, so the next create message makes a new one.
     */
    private void releaseDirectly() {
        AppLog.debug("FloatingMessageWindow", "releaseDirectly()");
        if (instance != null) {
            clearView();
            instance = null;
        }
    }
}
