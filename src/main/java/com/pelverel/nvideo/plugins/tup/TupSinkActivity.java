/*
 * Plays a TUP stream from a remote address onto a SurfaceView and holds a high-performance Wi-Fi
 * lock while the screen is open. init reads the "remote_ip" extra and registers for surface
 * callbacks. The first surfaceChanged of each surface posts message 0 one second later, and that
 * message starts the sink on a worker thread and schedules state polling. Message 1 polls every 3
 * s until the sink state is no longer 0, then message 2 polls every 3 s until it is 0 again, which
 * finishes the activity. onDestroy releases the sink, clears the handler so queued messages are
 * dropped, and releases the lock.
 */
package com.pelverel.nvideo.plugins.tup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.Logger;

import org.fenvavia.ngn.tup.PelverelTupSink;

/**
 * TUP拉流Activity
 */
public final class TupSinkActivity extends AbstractStandardActivity implements SurfaceHolder.Callback
{
	private String remoteIp;
	private SurfaceView playerView;
	private WifiManager.WifiLock wifiLock;
	private boolean sinkQueued;
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// onDestroy sets messageHandler to null, so a message still queued after destroy
			// returns here and does not restart the sink or the polling.
			if (messageHandler == null)
				return;
			
			switch (msg.what)
			{
			case 0:
			{
				String ip = (String) msg.obj;
				startSink(ip);
			}
				break;
				
			case 1:
			{
				// Example: polled states 0, 0, 5, 5, 0 give two more message 1 rounds, then
				// message 2 rounds until the state reads 0, about 15 s after the first poll, when
				// the screen finishes.
				int state = PelverelTupSink.getInstance(null).Tup_getState();
				Logger.debug("TupSinkActivity", "state1=" + state);
				if (state == 0)
				{
					messageHandler.sendEmptyMessageDelayed(1, 3000);
					break;
				}
				messageHandler.sendEmptyMessageDelayed(2, 3000);
			}
				break;
				
			case 2:
			{
				int state = PelverelTupSink.getInstance(null).Tup_getState();
				Logger.debug("TupSinkActivity", "state2=" + state);
				if (state == 0)
				{
					finish();
					break;
				}
				messageHandler.sendEmptyMessageDelayed(2, 3000);
			}
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	public int getTitleId()
	{
		return 0;
	}
	
	@Override
	protected void init()
	{
		setContentView(R.layout.tup_sink_activity);
		Intent intent = getIntent();
		remoteIp = intent.getStringExtra("remote_ip");
		Logger.debug("TupSinkActivity","remoteIp:" + remoteIp);
		playerView = (SurfaceView) findViewById(R.id.player_view);
		playerView.getHolder().addCallback(this);
		
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
		{
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + "-WIFI");
			// With reference counting, the single acquire here is balanced by the single release
			// in onDestroy.
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The sink is released before the handler is cleared, and the handler is cleared before
		// super.onDestroy.
		PelverelTupSink.getInstance(this).Tup_release();
		messageHandler = null;
		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// A new surface starts the sink again.
		sinkQueued = false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Starting waits 1 s after the surface gets a size. Only the first surfaceChanged call
		// of each surface queues a start.
		if (sinkQueued)
			return;
		sinkQueued = true;
		Message message = messageHandler.obtainMessage(0, remoteIp);
		messageHandler.sendMessageDelayed(message, 1000);
	}
	
	private void startSink(final String ip)
	{
		ToastUtils.show(ip + ":7236");
		// init and Tup_sink run on a worker thread. An exception closes the screen; the state
		// polling below starts regardless.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					PelverelTupSink.getInstance(TupSinkActivity.this).init(true);
					PelverelTupSink.getInstance(TupSinkActivity.this).Tup_sink(ip, 7236,
							playerView.getHolder().getSurface(), null, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// finish is called from the worker thread, while the polling scheduled below
					// keeps running until messageHandler is cleared.
					finish();
				}
			}
		}).start();
		// Polling is scheduled on the main thread as soon as the thread starts, without waiting
		// for Tup_sink to return.
		messageHandler.sendEmptyMessageDelayed(1, 3000);
	}
}
