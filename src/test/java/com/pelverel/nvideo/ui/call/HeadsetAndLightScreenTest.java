/*
 * Checks two call-screen helpers and how the video screen handles message 123. HeadsetReceiver
 * changes isSpeakerOn only on the VideoActivity held in the static instanceOfVideoActivity field;
 * the @After method clears that field so later tests start with no call. LightScreenActivity
 * finishes itself once a little over a second of main-looper time has passed. A 123 message starts
 * a new VideoActivity whose "video_data" extra carries the two remote ids.
 */
package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelverel.nvideo.NVideoTv;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.service.ServerMessage;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The headset switches the speaker of the video call; the light-screen page closes itself. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetAndLightScreenTest {

    /**
     * Headset broadcast with extra "state": 1 for plugged in, 0 for unplugged.
     */
    private static Intent plug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    @After
    public void noCall() {
        VideoActivityAbstract.instanceOfVideoActivity = null;
    }

    @Test
    public void headsetTurnsTheSpeakerOffAndUnpluggingItTurnsItOn() {
        // Built with get() only, so no lifecycle method has run; isSpeakerOn starts out true.
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class).get();
        HeadsetReceiver receiver = new HeadsetReceiver();

        // With no activity in instanceOfVideoActivity, the receiver has nothing to switch.
        receiver.onReceive(RuntimeEnvironment.getApplication(), plug(1));
        assertTrue("no call: nothing to switch", call.isSpeakerOn);

        VideoActivityAbstract.instanceOfVideoActivity = call;
        receiver.onReceive(RuntimeEnvironment.getApplication(), plug(0));
        assertTrue("an unplug before any plug changes nothing", call.isSpeakerOn);
        receiver.onReceive(RuntimeEnvironment.getApplication(), plug(1));
        // A plug turns the speaker off, and the next unplug turns it back on.
        assertFalse(call.isSpeakerOn);
        receiver.onReceive(RuntimeEnvironment.getApplication(), plug(0));
        assertTrue(call.isSpeakerOn);
    }

    @Test
    public void lightScreenShowsAndClosesAfterASecond() {
        TestApp.start();
        LightScreenActivity screen = Robolectric.buildActivity(LightScreenActivity.class).setup().get();
        assertFalse(screen.isFinishing());

        // 1100 ms of main-looper time, just past the one-second close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(screen.isFinishing());
    }

    // A 123 message opens the next video screen with its video id and its audio id under their own names.
    @Test
    @Config(application = NVideoTv.class)
    public void message123HandsTheVideoScreenItsVideoAndAudioIdsUnderTheirOwnNames() {
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class).get();
        // The call data that onCreate, not run here, takes from its intent.
        call.mCallMessage = ServerMessage.fromJson("{\"object\":{}}", ServerMessage.class);
        call.onServerMessage(123, ServerMessage.fromJson(
                "{\"object\":{\"remote_id_for_video\":\"11\",\"remote_id_for_audio\":\"22\"}}", ServerMessage.class));

        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The extra is unwrapped through ServerMessage.wrap, and each id must keep its own key and
        // value ("11" for video, "22" for audio).
        Map<String, Object> ids = ServerMessage.wrap(video.getSerializableExtra("video_data")).getData();
        assertEquals("11", ids.get("remote_id_for_video"));
        assertEquals("22", ids.get("remote_id_for_audio"));
    }
}
