/*
 * Chooses board-specific behavior by matching the device against two fixed board profiles. A
 * profile matches when Build.HARDWARE has the expected value and the '/'-separated key=value text
 * in hardwareInfo carries exactly the expected value for each of five system properties.
 * refreshBoard reloads that text from the background service's terminal info. Matches gate
 * auto-exit and the high audio rate, while recording sources and first-run shortcut handling read
 * Build fields directly.
 */
package com.pelverel.nvideo;

import android.app.Application;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.service.NVideoServiceTv;
import com.pelverel.nvideo.sip.NVideoSipCallInActivity;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivity;
import com.pelverel.nvideo.sip.NVideoSipVideoActivity;
import com.pelverel.nvideo.tup.TupSinkActivity;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.CountryCodesListActivity;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.call.AddToRelativeBookActivity;
import com.pelverel.nvideo.ui.guide.GuideManagerActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BoardVariantContext extends NVideoContext {

    /**
     * Index i of each profile array holds the expected value for PROPERTY_KEYS[i], so all three
     * arrays must keep the same length and order.
     */
    private static final String[] PROPERTY_KEYS = new String[] {
        "ro.product.brand", "ro.product.device", "ro.product.model",
        "ro.product.name", "ro.board.platform" };

    private static final String[] BOARD_NVIDEO_VALUES =
            new String[] { "NVideo", "rk3188", "HD6r", "rk3188", "rk3188" };
    private static final String[] BOARD_SKYBOX_VALUES =
            new String[] { "SkyBox", "rk3368_box", "i71S+", "rk3368_box", "rk3368" };

    /**
     * Indexed directly by option: options 0 to 3 and 14 give null, and any option outside 0..14
     * throws ArrayIndexOutOfBoundsException.
     */
    private final Class<?>[] ACTIVITY_CLASSES = new Class<?>[] {
        null, null, null, null, CountryCodesListActivity.class,
        ActivateActivity.class, MenuMain.class, GuideManagerActivity.class,
        NVideoServiceTv.class, NVideoSipCallInActivity.class,
        NVideoSipCallOutActivity.class, NVideoSipVideoActivity.class,
        AddToRelativeBookActivity.class, TupSinkActivity.class, null };

    public BoardVariantContext(Application context, boolean exitOnFinish) {
        super(context, exitOnFinish);
    }

    // hardwareInfo is a '/'-separated list of key=value system properties.
    private static boolean matchesDeviceProfile(String hardwareInfo,
            String[] values, String hardware) {
        // A wrong Build.HARDWARE or an empty or null info string returns false before any parsing,
        // so checkBoardVariant never splits null.
        return TextUtils.equals(Build.HARDWARE, hardware)
                && !TextUtils.isEmpty(hardwareInfo)
                && checkBoardVariant(hardwareInfo, values);
    }

    private static boolean checkBoardVariant(String hardwareInfo, String[] values) {
        final HashMap<String, String> map = new HashMap<String, String>();

        for (String s1 : hardwareInfo.split("/")) {
            // Segments without exactly one '=' are skipped, such as "a=b=c" or a bare word, and so
            // is "k=", because split drops the trailing empty part; a repeated key keeps its last
            // value.
            final String[] array = s1.split("=");
            if (array.length == 2) {
                map.put(array[0], array[1]);
            }
        }

        for (int i = 0; i < PROPERTY_KEYS.length; i++) {
            // A property absent from the map gives null, which never equals the non-null expected
            // value, so any missing key fails the profile.
            if (!TextUtils.equals(map.get(PROPERTY_KEYS[i]), values[i])) {
                return false;
            }
        }

        return true;
    }

    private static boolean isSkyBoxBoard(String hardwareInfo) {
        return matchesDeviceProfile(hardwareInfo, BOARD_SKYBOX_VALUES, "rk30board");
    }

    private static boolean isNVideoBoard(String hardwareInfo) {
        return matchesDeviceProfile(hardwareInfo, BOARD_NVIDEO_VALUES, "rk30board");
    }

    /**
     * Takes the hardware info again from the terminal info of the background service, so the
     * board checks follow it.
     */
    public static void refreshBoard() {
        final TerminalManager terminal = TerminalManager.getInstance();
        // Leaves hardwareInfo untouched when the terminal manager, its server info or the context
        // instance is missing. A missing "hardware" entry becomes the text "null", which parses to
        // an empty map and matches no profile.
        final Map<String, Object> info = terminal == null ? null : terminal.getServerInfo();
        if (info != null && getInstance() != null) {
            getInstance().setHardwareInfo(String.valueOf(info.get("hardware")));
        }
    }

    @Override
    public Class<?> getActivityClass(int option) {
        return ACTIVITY_CLASSES[option];
    }

    @Override
    public int[] getRecordSources() {
        // Only this exact hardware, board, brand and model combination gets VOICE_RECOGNITION in
        // the third slot, where the base list uses VOICE_COMMUNICATION.
        if ("rk30board".equals(Build.HARDWARE) && "rk30sdk".equals(Build.BOARD)
                && "SkyBox".equals(Build.BRAND) && "i71S+".equals(Build.MODEL)) {
            return new int[] {MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.DEFAULT,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.CAMCORDER };
        }

        return super.getRecordSources();
    }

    @Override
    protected void onInitialize() {

    }

    @Override
    public void onShutdown() {

    }

    @Override
    public Class<?> getStartActivityClass() {
        return AppConfig.hasMetaDataValue(
                getContext(), "InstallChannel", "server_ljing") ?
                MenuMain.class : StartupActivity.class;
    }

    @Override
    protected void initOnce() {
        // For the model in the third profile entry, the base once-only step is replaced. Unless
        // the app name is the sole shortcut, each label gathered in labels is removed and one
        // shortcut is added. No saved flag guards this, so it repeats on every construction.
        if (exitOnFinish && BOARD_NVIDEO_VALUES[2].equals(Build.MODEL)) {
            final String appName = getContext().getString(ResourceIds2.
                    getStringId("app_name")).trim();
            final UiHelper uiHelper = UiHelper.getInstance(getContext());
            final ArrayList<String> labels = new ArrayList<String>();
            if (!uiHelper.isSoleShortcut(appName, labels)) {
                for (String label : labels) {
                    uiHelper.removeShortcut(label);
                }

                uiHelper.addAppShortcut(false);
            }
        } else {
            super.initOnce();
        }
    }

    @Override
    public int[] getRecordSourceOptions() {
        return new int[] {MediaRecorder.AudioSource.DEFAULT,
                MediaRecorder.AudioSource.VOICE_DOWNLINK };
    }

    @Override
    public boolean isAutoExit() {
        // Auto-exit is turned off only for the BOARD_SKYBOX_VALUES profile; until hardwareInfo is
        // set it is null and the profile never matches.
        return super.isAutoExit() && !isSkyBoxBoard(hardwareInfo);
    }

    @Override
    public boolean useHighAudioRate() {
        return isNVideoBoard(hardwareInfo) || super.useHighAudioRate();
    }
}
