/*
 * Tracks which media-codec features the device supports and builds a multi-line status text from
 * the running figures of the video and audio producers and consumers. A single lazily created
 * instance holds a feature bitmask, filled either by DeviceCapabilities detection in init() or by
 * setForcedFeatures(), and the static queries create or initialise that instance as needed before
 * reading it. getVideoEncoderInfo() and getVideoDecoderInfo() produce the arrays that
 * getRunningInfo() expects for its video lines. Static counters carry zero-frame-rate streaks from
 * one getRunningInfo() call to the next until reset() or release() clears them.
 */
package org.fenvavia.ngn.media;

import android.os.Build;

import com.pelverel.mediacodec.DeviceCapabilities;
import com.pelverel.mediacodec.RunningInfoFormatter;

import org.fenvavia.ngn.NgnContext;
import org.fenvavia.ngn.utils.Log;
import org.fenvavia.tinyWRAP.QoS;

public final class PelverelMediaCodec {
	private static final String TAG = "PelverelMediaCodec";
	
	/**
	 * The shared instance; release() sets it back to null so the next query builds a fresh one.
	 */
	private static PelverelMediaCodec mInstance;
	private boolean isInited = false;
	/**
	 * Bitmask of the PELVEREL_MEDIACODEC_* flags; zero or a negative value means hasFlag() reports
	 * no feature as present.
	 */
	private int mSupportedFeatures = 0;
	
	private static final String TERMINAL_CODEC_ELITE1000 = "elite1000";
	
	/**
	 * Each feature uses its own bit, so several can be combined in one mask and tested together
	 * with hasFeature().
	 */
	public static final int PELVEREL_MEDIACODEC_VIDEO_DECODER = 0x00000001;
	public static final int PELVEREL_MEDIACODEC_VIDEO_ENCODER = 0x00000100;
	public static final int PELVEREL_MEDIACODEC_VIDEO_ENCODER_BRIDGE = 0x00000200;
	public static final int PELVEREL_MEDIACODEC_VIDEO_ENCODER_DOWNGRADE = 0x00000400;
	
	public static final int PELVEREL_MEDIACODEC_ENCODER_OUTPUT_INFO_SIZE = 7;
	
	/**
	 * Indexes into the audio running-info arrays; RUNNING_INFO_A_SIZE is their length.
	 */
	public static final int RUNNING_INFO_A_MUTE = 0;
	public static final int RUNNING_INFO_A_CHANNELS = 1;
	public static final int RUNNING_INFO_A_RATE = 2;
	public static final int RUNNING_INFO_A_FPS = 3;
	public static final int RUNNING_INFO_A_SIZE = 4;
	
	/**
	 * Indexes into the video running-info arrays built by getVideoEncoderInfo() and
	 * getVideoDecoderInfo(), with RUNNING_INFO_V_SIZE as their length.
	 */
	public static final int RUNNING_INFO_V_WIDTH = 0;
	public static final int RUNNING_INFO_V_HEIGHT = 1;
	public static final int RUNNING_INFO_V_FPS = 2;
	public static final int RUNNING_INFO_V_COST_TIME = 3;
	public static final int RUNNING_INFO_V_DATA_IN = 4;
	public static final int RUNNING_INFO_V_DATA_OUT = 5;
	public static final int RUNNING_INFO_V_CROP_WIDTH = 6;
	public static final int RUNNING_INFO_V_CROP_HEIGHT = 7;
	public static final int RUNNING_INFO_V_CONTROL_FLAG = 8;
	public static final int RUNNING_INFO_V_SIZE = 9;
	
	public static final int MEDIACODEC_CONTROL_DECODER_REINIT = 0x01;
	public static final int MEDIACODEC_CONTROL_ENCODER_REINIT = 0x02;
	public static final int MEDIACODEC_CONTROL_CAMERA_ERROR   = 0x04;
	
	public static final int K_UNIT = 1024;
	
	private static int mLogFeaturesFenvavia = 0;
	/**
	 * Number of consecutive getRunningInfo() calls that saw a zero video play rate; any non-zero
	 * rate, reset() or release() sets it back to zero.
	 */
	private static int mVideoPlayFps0Times = 0;
	
	private static int mAudioPlayFps0Times = 0;
	
	public void checkVideoResolution(Object surface, final int[] inputInfo, final int[] outputInfo)
	{
	}
	
	/**
	 * Returns {width, height}: 3x2 by default and 90x60 when Build.HARDWARE equals the elite1000
	 * name; the encoder size arguments do not change the result.
	 */
	public static final int[] getMinSize(final int encoderWidth, final int encoderHeight){
		int[] minSize = new int[]{3, 2};
		
		if (Build.HARDWARE.equals(TERMINAL_CODEC_ELITE1000)){
			minSize[0] = 90;
			minSize[1] = 60;
		}
		return minSize;
	}
	
	public int VideoDecoder_setCrop(int left, int top, int right, int bottom) {
		return 0;
	}
	
	private PelverelMediaCodec(){
	}
	
	public static PelverelMediaCodec getInstance(){
		if(mInstance == null){
			mInstance = new PelverelMediaCodec();
		}
		return mInstance;
	}
	
	/**
	 * Detection runs only while isInited is false, so a mask forced through setForcedFeatures() is
	 * kept; the result is true only for a positive mask.
	 */
	public boolean init(){
		if(!isInited){
			mSupportedFeatures = DeviceCapabilities.detectFeatures();
		}
		return mSupportedFeatures > 0;
	}
	
	/**
	 * Brings up the instance when it is absent or not marked initialised, then tests that every
	 * requested bit is set.
	 */
	public static boolean hasFeature(final int pelverelFeatures){
		if(mInstance == null || !mInstance.isInited){
			getInstance().init();
		}
		return hasFlag(pelverelFeatures, mInstance.mSupportedFeatures);
	}
	
	public static int getCodecFeatures(){
		if(mInstance == null || !mInstance.isInited){
			getInstance().init();
		}
		return mInstance.mSupportedFeatures;
	}
	
	/**
	 * Features set for the account take the place of the detected ones until release().
	 */
	public static void setForcedFeatures(final int features){
		// getInstance() must run first so mInstance is non-null on the next line; marking it
		// initialised stops hasFeature() and getCodecFeatures() from replacing the mask by
		// detection.
		getInstance().mSupportedFeatures = features;
		mInstance.isInited = true;
	}
	
	private static boolean hasFlag(final int pelverelFeatures, final int value){
		// Requires all bits of the query: with value 0x301, asking for 0x300 gives true, but
		// asking for 0x500 gives false because 0x301 & 0x500 is 0x100.
		return (value > 0 && (value & pelverelFeatures) == pelverelFeatures);
	}
	
	
	/**
	 * Clears the mask and both zero-rate counters and drops the instance; when no instance exists
	 * nothing happens, so the counters keep their values.
	 */
	public static void release(){
		if(mInstance != null){
			if(mInstance.isInited){
				mInstance.isInited = false;
				mInstance.mSupportedFeatures = 0;
			}
			mVideoPlayFps0Times = 0;
			mAudioPlayFps0Times = 0;
			mInstance = null;
		}
	}
	
	public static void reset(){
		mVideoPlayFps0Times = 0;
		mAudioPlayFps0Times = 0;
	}
	
	public static int[] getVideoEncoderInfo(final QoS qos){
		final int[] ret = new int[RUNNING_INFO_V_SIZE];
		final int[] camera = NgnProxyVideoProducer.getRunningInfo();
		
		if(camera != null){
			// The camera array must not be longer than RUNNING_INFO_V_SIZE or arraycopy throws;
			// without camera data the result stays all zeros.
			System.arraycopy(camera, 0, ret, 0, camera.length);
			// The copied cost slot is replaced by the QoS average encode time, or by 0 when no QoS
			// is given.
			ret[RUNNING_INFO_V_COST_TIME] =  (qos != null) ? (int) qos.getVideoEncAvgTime() : 0;
		}
		return ret;
	}
	
	public static int[] getVideoDecoderInfo(final QoS qos){
		final int[] ret = new int[RUNNING_INFO_V_SIZE];
		final int[] consumer = NgnProxyVideoConsumerGL.getRunningInfo();
		if(consumer != null){
			System.arraycopy(consumer, 0, ret, 0, consumer.length);
			ret[RUNNING_INFO_V_COST_TIME] =  (qos != null) ? (int) qos.getVideoDecAvgTime() : 0;
		}
		return ret;
	}
	
	private static void addVideoInfo(final StringBuffer sb, final int[] videoInfo){
		sb.append('(');
		// With a zero frame rate the width, height and cost are printed as 0, while the rate
		// itself is still shown.
		boolean noFramesCouldBeFethed = videoInfo[RUNNING_INFO_V_FPS] == 0;
		RunningInfoFormatter.appendPadded(sb,noFramesCouldBeFethed ? 0 : videoInfo[RUNNING_INFO_V_WIDTH], 4);
		sb.append('x');
		RunningInfoFormatter.appendPadded(sb, noFramesCouldBeFethed ? 0 : videoInfo[RUNNING_INFO_V_HEIGHT], 4);
		sb.append('x');
		RunningInfoFormatter.appendPadded(sb, videoInfo[RUNNING_INFO_V_FPS], 2);
		sb.append(",");
		RunningInfoFormatter.appendPadded(sb,noFramesCouldBeFethed ? 0 : videoInfo[RUNNING_INFO_V_COST_TIME], 3);
		sb.append("ms");
		sb.append(')');
	}
	
	private static void appendAudioInfo(final StringBuffer sb, final int[] audioInfo){
		sb.append('(');
		RunningInfoFormatter.appendPadded(sb, audioInfo[RUNNING_INFO_A_CHANNELS], 1);
		sb.append('x');
		// The rate is shown in thousands by integer division, so 44100 prints as 44 followed by K.
		RunningInfoFormatter.appendPadded(sb, audioInfo[RUNNING_INFO_A_RATE]/1000, 4);
		sb.append("K x");
		RunningInfoFormatter.appendPadded(sb, audioInfo[RUNNING_INFO_A_FPS], 3);
		sb.append(", mute=");
		RunningInfoFormatter.appendPadded(sb, audioInfo[RUNNING_INFO_A_MUTE], 1);
		sb.append(')');
	}
	
	public static int getFenvaviaLogFeatures(){
			return mLogFeaturesFenvavia;
	}
	
	public static String getRunningInfo(final int[] videoEncoderInfo, final int[] videoDecoderInfo, final QoS videoQos, final QoS audioQos){
		final StringBuffer sb = new StringBuffer();
		
		// Starts with the device description, then adds one line per non-null input, each preceded
		// by a newline.
		sb.append(RunningInfoFormatter.describe(NgnContext.getContext()));
		
		//encoder
		if(videoEncoderInfo != null){
			sb.append('\n');
			sb.append("VEncoder=");
			addVideoInfo(sb, videoEncoderInfo);
		}
		
		//decoder
		if(videoDecoderInfo != null){
			sb.append('\n');
			sb.append("VDecoder=");		
			addVideoInfo(sb, videoDecoderInfo);

			// Counts consecutive calls with a zero decoder rate: rates 0, 0, 0 give 1, 2, 3, and
			// any non-zero rate sets it back to 0; from the second zero call on, an x and the
			// count follow the decoder line, for example x2.
			mVideoPlayFps0Times = ((videoDecoderInfo[RUNNING_INFO_V_FPS] == 0) ? ++mVideoPlayFps0Times : 0);
			if (mVideoPlayFps0Times >= 2) {
				sb.append('x');
				RunningInfoFormatter.appendPadded(sb, mVideoPlayFps0Times, 2);
				Log.d(TAG, "mVideoPlayFps0Times=" + mVideoPlayFps0Times);
			}
		}
		
		//video data
		if(videoQos != null){
			sb.append('\n');
			sb.append("VPacket L/R=(");
			// The lost and received counts are cast to int before padding to width 4.
			RunningInfoFormatter.appendPadded(sb, (int)videoQos.getVideoDataLost(), 4);
			sb.append('/');
			RunningInfoFormatter.appendPadded(sb, (int)videoQos.getVideoDataReceived(), 4);
			sb.append("      ");
			sb.append(')');
			
			sb.append('\n');
			sb.append("VData   S/R=(");
			RunningInfoFormatter.appendPadded(sb, (int)videoQos.getBandwidthUpKbps(), 4);
			sb.append('/');
			RunningInfoFormatter.appendPadded(sb, (int)videoQos.getBandwidthDownKbps(), 4);
			sb.append("  Kbps");
			sb.append(')');	
		}
		
		//audio data
		if(audioQos != null){
			sb.append('\n');	
			sb.append("AData   S/R=(");
			RunningInfoFormatter.appendPadded(sb, (int)audioQos.getBandwidthUpKbps(), 4);
			sb.append('/');
			RunningInfoFormatter.appendPadded(sb, (int)audioQos.getBandwidthDownKbps(), 4);
			sb.append("  Kbps");
			sb.append(')');
		}

		//Audio Record
		int[] audioInfo = NgnProxyAudioProducer.getRunningInfo();
		if (audioInfo != null) {
			sb.append('\n');
			sb.append("AudioR=");
			appendAudioInfo(sb, audioInfo);
		}

		//Audio Play
		audioInfo = NgnProxyAudioConsumer.getRunningInfo();
		if (audioInfo != null) {
			sb.append('\n');
			sb.append("AudioP=");
			appendAudioInfo(sb, audioInfo);


			// Same zero-streak counting as for the video decoder, driven by the play frame rate.
			mAudioPlayFps0Times = ((audioInfo[RUNNING_INFO_A_FPS] == 0) ? ++mAudioPlayFps0Times : 0);
			if (mAudioPlayFps0Times >= 2) {
				sb.append('x');
				RunningInfoFormatter.appendPadded(sb, mAudioPlayFps0Times, 2);
				Log.d(TAG, "mAudioPlayFps0Times=" + mAudioPlayFps0Times);
			}
		}

		return sb.toString();
	}
}
