package org.fenvavia.ngn.tup;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.fenvavia.ngn.NgnContext;
import org.fenvavia.ngn.utils.Log;

/**
 * The subclass's getType() picks which native library file this instance loads.
 */
public abstract class  PelverelTupAbstract {

	private final static String TAG = PelverelTupAbstract.class.getCanonicalName();
	public static final int PRIMARY_SINK =1,SECONDARY_SINK=2,SOURCE_OR_PRIMARY_SINK = 3;
	public static final int TUP_SOURCE = 0;
	public static final int DEVICE_TYPE = 3;
	/**
	 * Both session bits together: 0x10 | 0x20.
	 */
	public static final int SESSION_AVAILABLE =0X30;
	public static final int SESSION_AVAILABLE_BIT1 =0X10;//00010000
	public static final int SESSION_AVAILABLE_BIT2 =0X20;//00100000 
	public static final int COUPLED_SINK_SUPPORT_AT_SOURCE = 4;
	public static final int COUPLED_SINK_SUPPORT_AT_SINK = 8;
	public static final int UI_FEATURES_ENABLE = 1;
	public static final int UI_FEATURES_VIDEO_CALLOUT  = (1 << 1);
	public static final int UI_FEATURES_VIDEO_CALLIN   = (1 << 4);
	public static final int UI_FEATURES_AUDIO_CALLOUT  = (1 << 2);
	public static final int UI_FEATURES_AUDIO_CALLIN   = (1 << 5);
	public static final int TUP_PORT = 7236;
	public static final int TUP_MAX_THROUGHPUT = 50;
	private int mLoadResult;
	private boolean isInited;
	private Context mContext;
	
	protected PelverelTupAbstract(Context context) {
		mContext = context;
	}

	protected abstract String getType();
	
	/**
	 * True only when every bit of target is set in value; a zero or negative value always gives
	 * false. E.g. hasFlag(SESSION_AVAILABLE_BIT1, 0x30) is true, but hasFlag(SESSION_AVAILABLE,
	 * 0x10) is false.
	 */
	public static boolean hasFlag(int target,int value){
		return (value > 0 && (value&target)==target);
	}
	
	/**
	 * check native file is exists in the file system.
	 * @param name of native file.
	 * @return true if native file exists.
	 */
	private boolean isNativeFileExist(String name){
		File file = new File(name);
		return file.exists();
	}
	
	/**
	 * load library
	 * @param hardware type of hardware,e.g.,qcom(Qualcomm),maxim,bcm,hisi(HiSilicon)
	 * @param force passed on from init
	 * @return true when library is loaded,otherwise false.
	 */
	public boolean loadLib(String hardware,boolean force){
		// Builds <libpath>/libnewayte_tup_<type>_<sdk>[_<hardware>][_debug].so, e.g.
		// libnewayte_tup_sink_19_qcom_debug.so.
		boolean inited = false;
		StringBuffer libName = new StringBuffer();
		libName.append(NgnContext.getInstance().getLibraryPath()+java.io.File.separator);
		libName.append("libnewayte_tup_"+getType());
		libName.append('_');
		libName.append(android.os.Build.VERSION.SDK_INT);
		// A non-empty hardware name with no matching file fails at once; the generic name is not
		// tried here.
		if(hardware != null && hardware.length() > 0){
			String temp = libName.toString()+"_"+hardware+".so";
			if(isNativeFileExist(temp)){
				libName.append('_');
				libName.append(hardware);
			}else{
				return false;
			}
		}
		// The debug build wins when both it and the release file exist.
		String temp = libName.toString()+"_debug.so";
		if(isNativeFileExist(temp)){
			libName.append("_debug");
		}else if(!isNativeFileExist(libName.toString()+".so")){
			return false;
		}
		libName.append(".so");
		try{
			Log.d(TAG,"loadLibrary()="+libName.toString());
			System.load(libName.toString());
			mLoadResult = 1;
			isInited = true;
			inited = true;
		}catch(Exception | UnsatisfiedLinkError e){
			mLoadResult = 0;
			isInited = true;
			e.printStackTrace();
		}
		return inited;
	}
	
	/**
	 * Tries the hardware-specific library first, then the generic one. Once a load attempt sets
	 * isInited, no library is loaded again. True when a library was loaded.
	 */
	public boolean init(boolean force){
		boolean findLib = false;
		if(!isInited){
			if(loadLib(android.os.Build.HARDWARE, force) || loadLib(null, force)){
				if(mLoadResult > 0){
					findLib = true;
				}
			}
		}else if(mLoadResult > 0){
			findLib = true;
		}
		return findLib;
	}
	
	public static void rest(){
		
	}
	
	public static void release(){
		
	}
}
