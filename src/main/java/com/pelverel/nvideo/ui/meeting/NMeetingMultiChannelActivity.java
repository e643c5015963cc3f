/*
 * Meeting screen that, besides the base meeting view, opens one extra outgoing call per secondary
 * channel and shows each channel's remote video. MQTT message 1015, or the parameters
 * NMeetingJoinActivity stored before this screen existed, is debounced through handler message
 * 1028 into applyScreenLayout. That method compares the old and new channel counts and either
 * calls the added channels or hangs up the removed ones. A CONNECTED invite event posts message
 * 1031, which wraps that session's video in a view inside channelContainer. showAds hands all of
 * this state to the current layout strategy, which setLayoutMode swaps between grid, row and
 * single layouts.
 */
package com.pelverel.nvideo.ui.meeting;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.call.SipService;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;
import com.pelverel.nvideo.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;

public final class NMeetingMultiChannelActivity extends NMeetingActivityAbstractTv {
    private static final String LOG_TAG = NMeetingMultiChannelActivity.class.getCanonicalName();

    /**
     * Ids from the last channel_secondary_list; its size before an update is the old channel
     * count.
     */
    private List<String> secondaryChannels = new LinkedList<String>();
    /**
     * One session per secondary channel, keyed by the 1-based channel number as a string ("1",
     * "2", ...).
     */
    private HashMap<String, NgnAVSession> channelSessions = new HashMap<String, NgnAVSession>();
    /**
     * One wrapper view per connected channel session, each tagged with its session.
     */
    private List<View> channelViews = new LinkedList<View>();

    private FrameLayout channelContainer;

    private boolean          isMainChannel;
    /**
     * Position of this terminal in the secondary list, or -1 when it is not listed.
     */
    private int              selectedChannelIndex = -1;
    /**
     * Last positive preview size, reused while no preview is available.
     */
    private int              previewWidth, previewHeight;
    /** This terminal's id in the meeting, the user id it joined with. */
    private String           channelId;

    @Override
    public String[] getListeningSipMessages() {
        return new String[] { NgnInviteEventArgs.ACTION_INVITE_EVENT,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.os_meeting_multi_channel_activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages arriving after teardown are dropped.
        if (handler == null) {
            return true;
        }
        switch (msg.what) {
        // 1028 carries the layout params map and 1031 a Long session id; every message then also
        // reaches the base class.
        case 1028:
            applyScreenLayout((Map<String, Object>)msg.obj);
            break;
        case 1031:
            attachSessionView((Long)msg.obj);
            break;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void initViews() {
        // Grid is the starting strategy, the same one setLayoutMode picks for level 0.
        mateSelector = new ChannelGridLayout(this, DeviceUtil.dpToPx(this, 2.0F));
        super.initViews();
        channelContainer = (FrameLayout) findViewById(R.id.video_channel_container);
        // This terminal's id is the user id NMeetingJoinActivity set before launching this screen.
        channelId = AppConfig.userId;
    }

    @Override
    protected void onDestroy() {
        // Every channel session is hung up before the collections and views are cleared.
        Iterator<Map.Entry<String, NgnAVSession>> i = channelSessions.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, NgnAVSession> entry = i.next();
            if (entry == null) {
                continue;
            }
            hangUpSession(entry.getValue());
        }

        channelSessions.clear();
        secondaryChannels.clear();
        channelViews.clear();
        channelContainer.removeAllViews();

        super.onDestroy();
    }

    @Override
    public boolean onMqttMessageReceived(int message, Map<String, Object> params) {
        switch (message) {
        case 1015:
            scheduleChannelUpdate(params);
            return true;
        }
        return super.onMqttMessageReceived(message, params);
    }

    @Override
    public void onSipMessageReceived(String action, NgnEventArgs args) {
        Logger.log(LOG_TAG, "onSipMessageReceived() " + action);
        if (!NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            return;
        }

        NgnInviteEventArgs eventArgs = (NgnInviteEventArgs) args;
        if(eventArgs == null){
            return;
        }
        NgnInviteEventTypes type = eventArgs.getEventType();
        String phrase = eventArgs.getPhrase();
        Logger.log(LOG_TAG, "action=" + action + ", " + type + ", "  + phrase);
        switch (type) {
        case INPROGRESS:
        case RINGING:
        // Only CONNECTED matters; attachSessionView ignores session ids that are not channel
        // sessions.
        case TERMINATED:
        case SIP_RESPONSE:
            break;
        case CONNECTED:
            Message msg = handler.obtainMessage(1031, Long.valueOf(eventArgs.getSessionId()));
            handler.sendMessage(msg);
            break;
        }

    }

    @Override
    protected void clearLocalBackground() {
        // The base calls this from a timer, also after onDestroy has dropped the handler.
        if (handler == null) {
            return;
        }
        // With an update pending, applyScreenLayout will lay out anyway, so only refresh now
        // otherwise.
        if (!handler.hasMessages(1028)) {
            showAds();
        }

        // Picks up params stored by the join screen; scheduleChannelUpdate consumes them.
        scheduleChannelUpdate(NMeetingJoinActivity.mqttParams);
    }

    @Override
    protected void startLocalVideo(NgnAVSession session) {
        super.startLocalVideo(session);
        showAds();
    }

    private void showAds() {
        // Preview size is asked for only while the video producer preview runs; {0, 0} forces the
        // fallback.
        int[] previewSize = new int[] {0, 0};
        if (videoSession != null && videoSession.isVideoProducerPreview()) {
            previewSize = videoSession.getPreviewSize();
        }
        // Fall back to the last known preview size when none is available
        if (previewSize == null || previewSize[0] <= 0 || previewSize[1] <= 0) {
            previewSize = new int[] {previewWidth, previewHeight};
        } else {
            // A valid size, e.g. 1280×720, is remembered for later fallbacks.
            previewWidth = previewSize[0];
            previewHeight = previewSize[1];
        }

        mateSelector.applyLayout(isMainChannel, remoteLayout, channelViews, channelSessions,
                selectedChannelIndex, localLayout, previewSize);
    }

    @Override
    protected void setLayoutMode(int level) {
        // Same level: keep the current strategy instead of rebuilding it.
        if (layoutMode == level) {
            return;
        }
        super.setLayoutMode(level);

        // Level 0 gives grid, 1 row, anything else single; all use 2 dp spacing.
        mateSelector = level == 0 ? new ChannelGridLayout(this,
                DeviceUtil.dpToPx(this, 2.0F)) : level == 1 ?
                new ChannelRowLayout(this, DeviceUtil.dpToPx(this, 2.0F))
                : new ChannelSingleLayout(this, DeviceUtil.dpToPx(this, 2.0F));
        showAds();
    }

    private void attachSessionView(long sessionId) {
        NgnAVSession session = null;
        int targetId = -1;
        // Linear search for the channel holding this session; key "3" gives targetId 2, which only
        // serves as the found flag.
        Iterator<String> i = channelSessions.keySet().iterator();
        while (i.hasNext()) {
            String channelId = i.next();
            session = channelSessions.get(channelId);
            if (session.getId() == sessionId) {
                targetId =  Integer.parseInt(channelId) - 1;
                break;
            }
        }
        if (targetId == -1) {
            return;
        }

        // Tagging the wrapper with its session lets removeChannelRange find it by identity.
        ViewGroup frameLayout = new RelativeLayout(this);
        frameLayout.setTag(session);
        channelContainer.addView(frameLayout);
        channelViews.add(frameLayout);
        View videoPreview = null;

        session.setContext(this);
        videoPreview = session.startVideoConsumerPreview(0, 0, 0);
        frameLayout.addView(videoPreview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        showAds();
    }

    private void scheduleChannelUpdate(Map<String, Object> params) {
        // The static params are cleared even when params is null, so stored params are applied at
        // most once.
        NMeetingJoinActivity.mqttParams = null;
        if (params == null) {
            return;
        }
        // Dropping the pending message before reposting with 1 s delay means a burst of updates
        // applies only the last one.
        handler.removeMessages(1028);
        Message msg = handler.obtainMessage(1028, params);
        handler.sendMessageDelayed(msg, 1000);
    }

    private void applyScreenLayout(Map<String, Object> params) {
        // Requires a non-null channelId and a channel_secondary_list entry in params.
        if (channelId.equals(params.get("channel_main"))) {
            isMainChannel = true;
        } else {
            isMainChannel = false;
        }
        int channelCount = secondaryChannels.size();
        secondaryChannels.clear();
        secondaryChannels.addAll((List<String>)params.get("channel_secondary_list"));
        selectedChannelIndex = -1;

        for (int i = 0; i < secondaryChannels.size(); i++) {
            if (StringUtil.isSame(secondaryChannels.get(i), channelId)) {
                selectedChannelIndex = i;
                break;
            }
        }
        int channelCountNew = secondaryChannels.size();
        Logger.log(LOG_TAG, "oldCount=" + channelCount + ", newCount=" + channelCountNew);
        // E.g. old 3, new 1: removeChannelRange(1, 3) drops channels 2 and 3; old 1, new 3:
        // addChannelRange(1, 3) calls channels 2 and 3.
        if (channelCount > channelCountNew) {
            removeChannelRange(channelCountNew, channelCount);
        } else if (channelCount < channelCountNew) {
            addChannelRange(channelCount, channelCountNew);
        }

        showAds();
    }

    /**
     * Called as (new, old): removes channels new+1 to old. The view attached for that channel's
     * session is removed, if it has one.
     */
    private void removeChannelRange(int oldCount, int newCount) {
        // Pre-increment, so the loop starts at the channel after the first argument.
        while (++oldCount <= newCount) {
            NgnAVSession session = channelSessions.remove(String.valueOf(oldCount));
            if (session == null) {
                continue;
            }
            hangUpSession(session);
            ViewGroup view = null;
            for (View v : channelViews) {
                // Views are matched by identity with the session in their tag.
                if (v.getTag() == session) {
                    view = (ViewGroup) v;
                    break;
                }
            }
            if (view == null) {
                continue;
            }
            channelViews.remove(view);
            view.removeAllViews();
            view.setVisibility(View.INVISIBLE);
            channelContainer.removeView(view);
        }
    }

    private void addChannelRange(int oldCount, int newCount) {
        // E.g. (0, 2) calls channels 1 and 2.
        while (++oldCount <= newCount) {
            sendQualityIndex(oldCount);
        }
    }

    private void sendQualityIndex(int newId) {
        // Every channel calls the same room as the main call; only the channel_id extra tells them
        // apart. The view is added later, when CONNECTED arrives.
        String remoteUri = "sip:" + roomId + "@" + meetingServer;
        Logger.log(LOG_TAG, "callOut() remoteUri:" + remoteUri);

        NgnAVSession avSession = SipService.getInstance().createOutgoingAVSession(NgnMediaType.AudioVideo, false);
        // Microphone and speaker are muted on each extra channel session.
        avSession.setMicrophoneMute(true);
        avSession.setSpeakerMute(true);
        avSession.setRemotePartyUri(remoteUri);
        HashMap<String, String> ext = new HashMap<String, String>();
        ext.put("channel_id", String.valueOf(newId));
        if (!TextUtils.isEmpty(roomPin)) {
            ext.put("room_pin", roomPin);
        }

        avSession.makeCall(remoteUri, ext, AppConfig.userId);
        avSession.incRef();

        channelSessions.put(String.valueOf(newId), avSession);
    }
}
