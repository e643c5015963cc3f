// Stand-in for the context base class of the SIP/media engine (org.fenvavia.ngn), which no
// registry serves: it holds the application context and the hooks that the engine's audio side
// asks the application for. The stand-in engine has no media, so it only keeps what is set.
package org.fenvavia.ngn;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class NgnContext {

	private static NgnContext sInstance;

	protected final Context mContext;
	private String mLibraryPath;
	private int mRecordSource = MediaRecorder.AudioSource.MIC;

	protected NgnContext(Context context) {
		mContext = context;
		sInstance = this;
	}

	public static NgnContext getInstance() {
		return sInstance;
	}

	/** The application context, or null before any NgnContext is made. */
	public static Context getContext() {
		return sInstance == null ? null : sInstance.mContext;
	}

	/** Folder of the engine's native libraries; null means the system's library folder. */
	public String getLibraryPath() {
		return mLibraryPath;
	}

	public void setLibraryPath(String libraryPath) {
		mLibraryPath = libraryPath;
	}

	/** Audio sources that the recorder may try, in order. */
	public int[] getRecordSources() {
		return new int[] { MediaRecorder.AudioSource.MIC };
	}

	public int loadRecordSource() {
		return mRecordSource;
	}

	public void saveRecordSource(int recordSource) {
		mRecordSource = recordSource;
	}

	public boolean isDebug() {
		return false;
	}

	public boolean useHighAudioRate() {
		return false;
	}
}
