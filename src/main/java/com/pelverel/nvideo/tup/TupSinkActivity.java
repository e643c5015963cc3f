/*
 * Shows an incoming stream from the address in the "remote_ip" extra on a SurfaceView and holds a
 * high-performance Wi-Fi lock while the activity lives. Once the surface has a size, a delayed
 * message connects PelverelTupSink to port 7236 on a worker thread. The handler then polls the
 * sink state every 3 s and finishes the activity when the state falls back to 0 after having been
 * nonzero. onDestroy releases the sink and the lock and nulls the handler, so messages still
 * queued do nothing.
 */
package com.pelverel.nvideo.tup;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;

import org.fenvavia.ngn.tup.PelverelTupSink;

public final class TupSinkActivity extends AbstractStandardActivity implements SurfaceHolder.Callback
{
    private String remoteIp;

    @Override
    public int getTitleResId()
    {
        return 0;
    }

    private SurfaceView playerView;

    @Override
    protected void initViews()
    {
        setContentView(R.layout.tup_sink_activity);
        remoteIp = getIntent().getStringExtra("remote_ip");
        AppLog.debug("TupSinkActivity", "remoteIp:" + remoteIp);
        playerView = (SurfaceView) findViewById(R.id.player_view);
        playerView.getHolder().addCallback(this);
        WifiManager wifiManager =(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            // Reference counted, and matched by the single release in onDestroy.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,getPackageName() + "-WIFI");
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
    }

    private WifiManager.WifiLock wifiLock;

    private boolean sinkQueued;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The field is null after onDestroy, so messages still queued are dropped.
            if (TupSinkActivity.this.handler != null)
            {
                switch (msg.what)
                {
                case 0:
                    connectSink((String) msg.obj);
                    break;

                case 1:
                {
                    // State 0 counts as not yet connected, so polling stays on message 1 until the
                    // state is nonzero and then switches to message 2.
                    int state = PelverelTupSink.getInstance(null).Tup_getState();
                    AppLog.debug("TupSinkActivity", "state1=" + state);
                    handler.sendEmptyMessageDelayed(state == 0 ? 1 : 2, 3000);
                    break;
                }

                case 2:
                {
                    int state = PelverelTupSink.getInstance(null).Tup_getState();
                    AppLog.debug("TupSinkActivity", "state2=" + state);
                    if (state == 0)
                    {
                        finish();
                    }
                    else
                    {
                        handler.sendEmptyMessageDelayed(2, 3000);
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
    };

    /**
     * The sink is started on a new thread, and any exception there finishes the activity. Polling
     * starts 3 s later whether or not the start succeeded.
     */
    private void connectSink(final String address)
    {
        ToastUtils.show(address + ":7236");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PelverelTupSink.getInstance(TupSinkActivity.this).init(true);
                    PelverelTupSink.getInstance(TupSinkActivity.this).Tup_sink(address, 7236, playerView.getHolder().getSurface(), null, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    finish();
                }
            }
        }).start();
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onDestroy()
    {
        // The sink is released before the handler is nulled and the Wi-Fi lock is freed.
        PelverelTupSink.getInstance(this).Tup_release();
        handler = null;
        if (wifiLock != null)
        {
            wifiLock.release();
        }
        wifiLock = null;
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Connecting waits 1 s after the surface has a size, because the sink draws into this
        // surface. Only the first surfaceChanged call of each surface queues a connect.
        if (sinkQueued)
        {
            return;
        }
        sinkQueued = true;
        Message msg = handler.obtainMessage(0, remoteIp);
        handler.sendMessageDelayed(msg, 1000);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // A new surface connects again.
        sinkQueued = false;
    }

}
