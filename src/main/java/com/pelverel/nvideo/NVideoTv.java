/*
 * Concrete TV application. It supplies the class table indexed by SystemConstants and loads the
 * community menu from saved files, falling back to the common menu when the specific one is
 * missing or empty. It works out the audio mode, stream and record source once and caches them. At
 * start it launches the silent-update check only for the NWT service company.
 */
package com.pelverel.nvideo;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.service.NVideoServiceTv;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.CountryCodesListActivity;
import com.pelverel.nvideo.ui.call.CallInActivity;
import com.pelverel.nvideo.ui.call.CallOutActivity;
import com.pelverel.nvideo.ui.call.MultiVideoActivity;
import com.pelverel.nvideo.ui.call.VideoActivity;
import com.pelverel.nvideo.ui.guide.GuideManagerActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.util.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 系统的入口，保持系统全局性的操作，如： 全局初始参数的设置 系统的开启/退出
 */
public final class NVideoTv extends NVideoApp {
	
	private static final String TAG = "NVideoTv";

	// 需要特殊录音设置的设备<brand,platform,model,hardware>
	private static final String[][] speacial_devices = {{"ro.product.brand=SkyBox","ro.board.platform=rk3368","ro.product.model=i71S+","rk30board"}};		
	
	/**
	 * The order is the index contract for getClassByIndex; for example, index 2 is VideoActivity
	 * as used by startVideoActivity. An index outside 0 to 8 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final 
	Class<?>[] classes = new Class<?>[]{
			CallInActivity.class,
			CallOutActivity.class,
			VideoActivity.class,
			MultiVideoActivity.class,
			CountryCodesListActivity.class,
			ActivateActivity.class,
			MenuMain.class,
			GuideManagerActivity.class,
			NVideoServiceTv.class
	};

	/**
	 * Cached result of getAudioSetting. Every call returns this same array, so a caller that
	 * changes it also changes later results.
	 */
	private int[] mRecordSource = null;
	
	@Override
	protected void init() {
		if(ConfigOfApplication.isServiceCompany("NWT")){
			SilentUpdateTimerTask.getInstance().start();
		}
	}

	@Override
	public void showMobileDataInfo() {
	}
	
	@Override
	public Class<?> getClassByIndex(int indexOfClass) {
		return classes[indexOfClass];
	}

	@Override
	public List<HashMap<String, Object>> getCommnunityServiceList() {
		// The community services and the common ones, as the server's replies 22 and 153 saved them.
		List<HashMap<String, Object>> list = (List) FileUtils.loadMenu("menu-service.data");
		// 没有特有的社区服务时使用通用社区服务
		if(list==null || list.isEmpty()){
			list = (List) FileUtils.loadMenu("menu-common-service.data");
		}
		return list;
	}
	
	@Override
	public int[] getAudioSetting() {
		// The defaults are normal mode, the music stream and the microphone, indexed by
		// AUDIO_MODE, AUDIO_STREAM and AUDIO_RECORD.
		if (null == mRecordSource) {
			mRecordSource = new int[]{AudioManager.MODE_NORMAL,
					AudioManager.STREAM_MUSIC,
					MediaRecorder.AudioSource.MIC};
			// 根据特殊设备判断
			Map terminalInfo = getTerminal().getTerminalInfo();
			// Null when the terminal service failed: the default MIC setting stays.
			if (terminalInfo == null) {
				return mRecordSource;
			}
			String hardware = (String) terminalInfo.get("hardware");
			// The hardware value is split on '/'. A device is special only if every entry of a
			// speacial_devices row is among the pieces; for example,
			// "ro.product.brand=SkyBox/ro.board.platform=rk3368/ro.product.model=i71S+/rk30board"
			// matches the only row.
			StringTokenizer st = new StringTokenizer(hardware, "/");
			HashMap<String, Boolean> hashMap = new HashMap<String, Boolean>();
			while (st.hasMoreTokens()) {
				hashMap.put(st.nextToken(), true);
			}
			boolean specialDevice = true;// 是否是special的设备，默认是
			for (int i = 0;i < speacial_devices.length; i++) {
				for (int j = 0; j < speacial_devices[i].length; j++) {
					// hardware须包含speacial_devices数组中的全部项才是speacial机型
					if (hashMap.get(speacial_devices[i][j])==null) {
						specialDevice = false;
						break;
					}
				}
				// The first row with a missing entry returns the default microphone setting at
				// once.
				if (!specialDevice) {
					return mRecordSource;
				}
			}
			// Reached only when every row matched, and the record source switches to voice
			// communication.
			mRecordSource[AUDIO_RECORD] = MediaRecorder.AudioSource.VOICE_COMMUNICATION;//7
			return mRecordSource;
		}
		return mRecordSource;
	}
}
