/*
 * Lays the video preview out as one cell of a rows-by-columns grid chosen by a 1001 MQTT message.
 * onMqttMessageReceived stores the grid and sets pendingPreview only when it changed. It then
 * posts 3003, which handleMessage answers with sendTalkingState(false). With zero rows or columns
 * the inherited preview size is kept.
 */
package com.pelverel.nvideo.ui.meeting;

import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * 会议电视单画面通道活动窗口
 */
public final class NMeetingSingleChannelActivity extends NMeetingActivityAbstractTv {
	private int rowCount;
	private int columnCount;
	private int cellIndex; // [0, rows*cols-1]

	@Override
	protected void applyPreviewSize(FrameLayout.LayoutParams lp) {
		if (columnCount == 0 || rowCount == 0) {
			// 采用默认布局
			super.applyPreviewSize(lp);
			return;
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Margins are counted from the bottom-right corner. Example: 1920x1080, 2 columns,
		// cellIndex 3 gives width 960 and height 540, row 3/2=1 and column 3%2=1, so bottomMargin
		// 1080-2*540=0 and rightMargin 1920-2*960=0.
		lp.width = metrics.widthPixels / columnCount;
		lp.height = metrics.heightPixels / columnCount;
		lp.bottomMargin = metrics.heightPixels - (cellIndex / columnCount + 1) * lp.height;
		lp.rightMargin = metrics.widthPixels - (cellIndex % columnCount + 1) * lp.width;

		// center the grid vertically
		int tops = (metrics.heightPixels - lp.height * rowCount) / 2;
		// When the grid is taller than the screen, tops is negative and no shift is applied.
		if (tops > 0) {
			lp.bottomMargin -= tops;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Once handler is gone, every message is consumed without any action.
		if (handler == null) {
			return true;
		}

		switch (msg.what) {
		
		// 重新更新音视频参数
		case 3003:
			
			// 发送控制指令
			sendTalkingState(false);
			
			return true;
		}

		return super.handleMessage(msg);
	}

	@Override
	public boolean onMqttMessageReceived(int msgType, Map<String, Object> msg) {
		if (1001 == msgType) {
			// 分割方式改变
			int rows = (Integer) msg.get("rows");
			int cols = (Integer) msg.get("cols");
			int index = (Integer) msg.get("index");

			if(rowCount != rows || columnCount != cols || cellIndex != index) {
				
				rowCount = rows;
				columnCount = cols;
				cellIndex = index;
				
				// 重新设置预览界面大小
				pendingPreview = true;
			}
			
			// 重新回喊以便修改视频参数
			handler.sendEmptyMessage(3003);
		}
		
		return true;
	}
}
