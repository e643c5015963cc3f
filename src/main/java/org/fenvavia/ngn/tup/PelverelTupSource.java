/*
 * Exposes the native source entry points through one lazily created instance, whose "source" type
 * selects the library that the parent's init loads; every native method here needs that library
 * loaded first. SourceState lists the stages of a source session, from INITIALIZED to STOPPED.
 */
package org.fenvavia.ngn.tup;

import android.content.Context;

public final class PelverelTupSource extends PelverelTupAbstract{
	private final static String TAG = PelverelTupSource.class.getSimpleName();
	private static PelverelTupSource mInstance;
	private boolean isInited;
	private Context mContext;
	private int mLoadResult;
	
	public static enum SourceState{
		INITIALIZED,
		AWAITING_CLIENT_CONNECTION,
		AWAITING_CLIENT_SETUP,
		AWAITING_CLIENT_PLAY,
		ABOUT_TO_PLAY,
		PLAYING,
		PLAYING_TO_PAUSED,
		PAUSED,
		PAUSED_TO_PLAYING,
		AWAITING_CLIENT_TEARDOWN,
		STOPPING,
		STOPPED,
	}
	
	private PelverelTupSource(Context context)
	{
		super(context);
	}	

	
	/**
	 * The instance is created once; later context arguments have no effect.
	 */
	public static PelverelTupSource getInstance(Context context){
		if(null==mInstance){
			mInstance = new PelverelTupSource(context);
		}
		
		return mInstance;
	}
	
	public native int Tup_release();
	
	public native int Tup_start();
	
	public native int  Tup_source(String server,String cfg,int notification,String profile, boolean surface);
	
	public native int Tup_getState();

	public native  Object Tup_getSurface();
	
	public native int Tup_isRunning();

	public native int Tup_screenOutInit(String base_64_string);

	public native int Tup_screenOutStart();

	/**
	 * The parent's loadLib uses this value in the file name: with SDK_INT 30 and hardware "qcom",
	 * it first looks for .../libnewayte_tup_source_30_qcom.so, then the same name with a _debug
	 * suffix.
	 */
	@Override
	public String getType() {
		return "source";
	}
	
	

}
