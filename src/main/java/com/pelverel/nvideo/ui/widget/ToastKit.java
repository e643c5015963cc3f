/*
 * Shows custom-layout toasts by posting the text to a static Handler, whose handleMessage builds
 * the toast and shows it either once or repeatedly for a long duration. getToast inflates the
 * os_toast_dialog layout, puts the text into message_textview and centres the toast with a
 * vertical offset taken from a resource. It returns null for null or empty text or a missing view,
 * and callers then show nothing. The debug variants show a toast only in debug mode and otherwise
 * just log the text. All state is static and tied to the application context.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import org.fenvavia.ngn.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

/**  Toast相关辅助类 */
public class ToastKit {
    private static final String TAG = "ToastKit";
    /**
     * The application context, resolved once when the class loads, is used for resources,
     * inflation and every toast.
     */
    private static final Context mContext = NVideoApp.getContext();

	/** 消息码 */
	private static final int MESSAGE_SHOW_TOAST = 1;
	private static final int MESSAGE_SHOW_TOAST_LONG_TIME = MESSAGE_SHOW_TOAST + 1;

	/**
	 * Ten seconds, after which a long-time toast is cancelled and its repeat timer is stopped.
	 */
	private static final long TIME_DELAY = 10 * 1000;

	/** 当在Thread中调用ShowToast时，可使用次Handler */
	private static Handler mHandler = new Handler() {

		// The message code selects between a single show and repeated showing; unknown codes are
		// ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOW_TOAST:
				showToastAction((String) msg.obj);
				break;
			case MESSAGE_SHOW_TOAST_LONG_TIME:
				showToastActionLongTime((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 显示字符串资源对应的Toast
	 */
	public static void showToast(int id) {
		// The string resource is resolved immediately and then goes through the same Handler path
		// as plain text.
		showToast(mContext.getResources().getString(id));
	}

	/**
	 * 通过mHandler显示Toast
	 */
	public static void showToast(String msg) {
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, msg));
	}

	/**
	 * 通过mHandler长时间显示Toast
	 */
	public static void showToastLongTime(String msg) {
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST_LONG_TIME, msg));
	}

	private static void showToastAction(String msg) {
		Log.d(TAG, "showToast() " + msg);
		Toast toast = getToast(msg);
		if (toast != null) {
		    toast.show();
		}
	}

	private static Toast getToast(final String msg) {
		// Null or empty text yields no toast.
		if (msg != null && msg.length() != 0) {
		    Toast toast = null;
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			if (mInflater == null) {
			    return toast;
			}
			
	        View newView = mInflater.inflate(ResourceManager.getLayout("os_toast_dialog"), null);
	        if (newView == null) {
	            return toast;
	        }
	        TextView tv = (TextView) newView.findViewById(ResourceManager.getId("message_textview"));
	        if (tv != null) {
	            tv.setText(msg);
	            // The toast starts with null text, and setView below replaces its content with the
	            // inflated layout that holds the message.
	            toast = Toast.makeText(mContext, null, Toast.LENGTH_LONG);
	            toast.setGravity(
	                    Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 
	                    0,
	                    mContext.getResources().getInteger(ResourceManager.getInteger("toast_y_offset")));
	            toast.setView(newView);
	        }
	        
	        return toast;
		}
	    
		return null;
	}

	private static void showToastActionLongTime(String msg) {
		final Toast toast = getToast(msg);
		if (toast != null) {
		    final Timer timer = new Timer();
		    // The task repeats every 3000 ms from time zero, so before the 10-second cancel it
		    // shows the toast about four times, at 0, 3, 6 and 9 seconds.
		    timer.schedule(new TimerTask() {
			 	@Override
			 	public void run() {
			 		toast.show();
			 	}
			}, 0, 3000);
		    
		    new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling both the toast and the repeat timer ends the display and stops
					// any further show calls.
					toast.cancel();
					timer.cancel();
				}
			}, TIME_DELAY);
		}
	}

	/**
	 * 调试模式下显示Toast，否则只记录日志
	 */
    public static void showToast4Debug(int id) {
        // In debug mode this resolves the resource and shows it; otherwise the text is only
        // written to the log.
        if (ConfigOfApplication.isDebug()) {
            showToast(id);
        }
        else {
            Log.d(TAG, "showToast4Debug() " + mContext.getResources().getString(id));
        }
    }

	/**
	 * 调试模式下显示Toast，否则只记录日志
	 */
    public static void showToast4Debug(String text) {
        if (ConfigOfApplication.isDebug()) {
            showToast(text);
        }
        else {
            Log.d(TAG, "showToast4Debug() " + text);
        }
    }
}
