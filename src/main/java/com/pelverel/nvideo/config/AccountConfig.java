/*
 * Maps the setting names used by the call, meeting and service screens onto AppConfig values, bool
 * and integer resources looked up by name, the secure Android id and the forced codec features of
 * AccountManager. Several getters share one AppConfig source, so the SIP host and the encryption
 * switch each stand behind more than one name. Nothing is cached: each call reads its source
 * again.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.provider.Settings;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;

/**
 * The account and server settings under the names that the call, meeting and service screens use:
 * the server, SIP and terminal values come from AppConfig, the screens' switches from the bool
 * resources of the same names.
 */
public final class AccountConfig {

    private AccountConfig() {
    }

    /**
     * A null context falls back to the application context from NVideoContext. The resource id is
     * looked up by name, and 0 means there is no such bool resource. In that case the switch reads
     * as false instead of Resources.getBoolean throwing.
     */
    private static boolean flag(Context context, String name) {
        if (context == null) {
            context = NVideoContext.getContext();
        }
        int id = ResourceIds2.getBoolId(name);
        return id != 0 && context.getResources().getBoolean(id);
    }

    private static boolean flag(String name) {
        return flag(null, name);
    }

    public static int getServerPort() {
        return AppConfig.getHttpPort();
    }

    public static boolean isDebugMode() {
        return AppConfig.isDebug();
    }

    public static String getSipHost() {
        return AppConfig.getSipHost();
    }

    public static String getSipDomain() {
        return AppConfig.getSipHost();
    }

    public static String getServerDomain() {
        return AppConfig.getSipHost();
    }

    public static String getAreaCode() {
        return AppConfig.getSipHost();
    }

    public static boolean isSipEncrypted() {
        return AppConfig.isSipEncrypt();
    }

    public static boolean isEncrypt() {
        return AppConfig.isSipEncrypt();
    }

    public static boolean isSecureTransport() {
        return AppConfig.isSipEncrypt();
    }

    public static boolean isSipEnabled() {
        return AppConfig.isSipEncrypt();
    }

    public static boolean getSipOptions() {
        return AppConfig.isSipEncrypt();
    }

    /** The SIP port of the server, the secure one when SIP is encrypted. */
    public static int getSipPort() {
        // For example, with encryption on this gives the secure port. getServerType follows the
        // same choice, and so does getMeetingPort when there is no meeting_server_port resource.
        return AppConfig.isSipEncrypt() ? AppConfig.getSipSecurePort() : AppConfig.getSipPort();
    }

    public static int getServerType() {
        return getSipPort();
    }

    public static int getMeetingPort() {
        Context context = NVideoContext.getContext();
        int id = ResourceIds2.getIntegerId("meeting_server_port");
        // An integer resource named meeting_server_port overrides the port; without it the meeting
        // port is the SIP port.
        return id == 0 ? getSipPort() : context.getResources().getInteger(id);
    }

    /** The terminal type: 0 phone, 1 TV, 6 PC. */
    public static int getMode() {
        return AppConfig.getTerminalType();
    }

    /** The terminal digit that follows the phone number in this terminal's qid. */
    public static String getNumberSuffix() {
        // For example, terminal type 1 gives the suffix "1", and 6 gives "6".
        return String.valueOf(AppConfig.getTerminalType());
    }

    public static String getTerminalInfo() {
        return getNumberSuffix();
    }

    public static String getDisplayName() {
        return ShareState.errorLog;
    }

    public static String getDeviceId() {
        // Read from Settings.Secure on each call through the application context's content
        // resolver; nothing is stored.
        return Settings.Secure.getString(NVideoContext.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static boolean isLocalSipConfig() {
        return flag("local_sip_config");
    }

    public static boolean isAutoAnswerEnabled() {
        return flag("auto_answer_enabled");
    }

    public static boolean isCameraFailTipEnabled() {
        return flag("camera_fail_tip_enabled");
    }

    public static boolean isAutoDowngradeEnabled() {
        // Reducing local resolution stands for automatic downgrade here, and reducing remote
        // resolution, below, for resolution adapting.
        return AppConfig.isReduceLocalResolution();
    }

    public static boolean isResolutionAdaptEnabled() {
        return AppConfig.isReduceRemoteResolution();
    }

    public static boolean isHomeKeyHangup() {
        return flag("home_key_hangup");
    }

    /**
     * These three switches take the caller's context; passing null uses the application context
     * inside flag.
     */
    public static boolean isNameLabelEnabled(Context context) {
        return flag(context, "name_label_enabled");
    }

    public static boolean isAdEnabled(Context context) {
        return flag(context, "ad_enabled");
    }

    public static boolean isShowMeHidden(Context context) {
        return flag(context, "show_me_hidden");
    }

    public static boolean hasForcedFeatures() {
        // The first call creates the AccountManager singleton and loads its preferences.
        return AccountManager.getForcedFeatures() != 0;
    }
}
