/*
 * Exposes the native sink entry points through one lazily created instance; the parent's init must
 * load the native library before any of these methods is called.
 */
package org.fenvavia.ngn.tup;

import android.content.Context;

public final class PelverelTupSink extends PelverelTupAbstract {
	private final static String TAG = PelverelTupSink.class.getSimpleName();
	
	private static PelverelTupSink mInstance;
	
	private PelverelTupSink(Context context)
	{
		super(context);
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static PelverelTupSink getInstance(Context context){
		if(null==mInstance){
			mInstance = new PelverelTupSink(context);
		}
		return mInstance;
	}
	
	public native int Tup_release();

	public native int  Tup_sink(String cfg,int notification, Object context, Object state, Object p_reservd );
	
	public native int Tup_getState();

	/**
	 * The parent's loadLib builds the library name from this value, e.g.
	 * libnewayte_tup_sink_<SDK_INT>.so.
	 */
	@Override
	public String getType() {
		return "sink";
	}
}
