/*
 * Shows one of several dialogs chosen by the int extra dialog_id. Id 1 shows the
 * enable_mobile_data text with a checkbox, 3 asks to accept a box binding from relative_qid, 8
 * offers the renew screen, 9 shows power_restart, 10 hands the server message to
 * UiHelper.showInfoDialog, and 11 and 12 use the login_in_other layout. Button clicks, the Back
 * key and timeoutHandler each report the outcome through ServerMessageDispatcher and then finish.
 * onDestroy resets the dispatcher's dialog flag and the static isDialogShown guard.
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.constant.ResourceConstants;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.util.TimeFormats;
import com.pelverel.nvideo.util.ToolKit;

import java.util.HashMap;
import java.util.Map;

public class StandardDialogActivity extends AbstractStandardActivity implements
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Shared by every instance: a dialog 10 sets it when it shows the info dialog, and onDestroy
     * clears it unless this instance was a duplicate that closed at once.
     */
    public static boolean isDialogShown = false;

    /**
     * Read from the dialog_id extra with a default of 0; it selects the layout, texts, listeners
     * and Back key behaviour.
     */
    private int dialogId;

    /**
     * True only for a dialog 10 that finished because another info dialog was already shown, so
     * its onDestroy leaves isDialogShown set for the one still open.
     */
    private boolean duplicateInfoDialog;

    /**
     * Set only in the dialog 3 branch from the relative_qid extra; it is both the recipient and a
     * payload field of every reply this class sends.
     */
    private String relativeQid;

    private ServerMessage serverMessage;

    /**
     * The binding option (rb1 or rb2) that is currently checked; selectBindingBox unchecks it
     * before replacing it, so it must be non-null before the first call.
     */
    View selectedView;

    /**
     * "0" when rb1 has focus and "1" for rb2; sent as binding_box_type when the binding is
     * accepted. The default matches rb1 being selected first.
     */
    private String bindingBoxType = "0";

    private Button positiveButton;

    private Button negativeButton;

    /**
     * Used on the dialog 3 buttons: Up moves focus back to the selected option and re-checks it,
     * and Down moves to the positive button. Returning true consumes both keys so the default
     * focus search does not run; other keys fall through.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                selectedView.requestFocus();
                ((Checkable) selectedView).setChecked(true);
                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (positiveButton != null) {
                    positiveButton.requestFocus();
                }
                result = true;
            }
            return result;
        }

    };

    /**
     * Dialog 1 buttons: positive notifies the dispatcher with true and negative with false. Any
     * click then removes pending timeout message 1 and closes the dialog.
     */
    private View.OnClickListener dialogClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == ResourceIds2.getIdId("positiveButton")) {
                ServerMessageDispatcher.getInstance().notifyNetworkChanged(true);
            } else if (id == ResourceIds2.getIdId("negativeButton")) {
                ServerMessageDispatcher.getInstance().notifyNetworkChanged(false);
            }
            cancelEnableDataTimeout();
            finish();
        }
    };

    /**
     * Dialog 8 buttons: positive opens the renew activity in a new task; either button closes the
     * dialog.
     */
    private View.OnClickListener vipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ResourceIds2.getIdId("positiveButton")) {
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setClass(StandardDialogActivity.this, UiHelper.getRenewActivity());
                startActivity(i);
            }
            finish();
        }
    };

    /**
     * Dialog 3 buttons: the 60-second timeout is cancelled first so it cannot send a second reply
     * after the user's choice. Positive reports state 1 and negative reports 0.
     */
    private View.OnClickListener bindingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            cancelBindingTimeout();

            int id = v.getId();
            if (id == ResourceIds2.getIdId("positiveButton")) {
                reportBindingState(1);
            } else if (id == ResourceIds2.getIdId("negativeButton")) {
                reportBindingState(0);
            }
            finish();
        }
    };

    /**
     * Runs on the thread that created the activity. Message 4 rebuilds the views through
     * initViews. For any other message it finishes, first reporting a refusal (state 0) for 2 as a
     * binding reply or for 3 as a relative reply.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                initViews();
            } else {
                if (msg.what == 2) {
                    reportBindingState(0);
                } else if (msg.what == 3) {
                    reportRelativeState(0);
                }
                finish();
            }
        }
    };

    /**
     * Focusing an option makes it the only checked one and records its bindingBoxType. Losing
     * focus changes nothing, so the last focused option stays selected when focus moves to the
     * buttons.
     */
    private View.OnFocusChangeListener createFocusListener(final TextView tips) {
        return new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int id = v.getId();
                if (hasFocus) {
                    selectBindingBox(v);

                    if (id == ResourceIds2.getIdId("rb1")) {
                        bindingBoxType = "0";
                    } else if (id == ResourceIds2.getIdId("rb2")) {
                        bindingBoxType = "1";
                    }
                }
            }
        };
    }

    /**
     * Only an accept (1) first sends message 95 with relative_qid and binding_box_type. Every call
     * then sends a text reply to relativeQid with message_id 4 and the state. For example, a
     * refusal sends just the reply with state 0.
     */
    private void reportBindingState(int state) {
        if (state == 1) {
            Map<String, Object> relationMap = new HashMap<String, Object>();
            relationMap.put("relative_qid", relativeQid);
            relationMap.put("binding_box_type", bindingBoxType);

            ServerMessageDispatcher.sendMessage(95, relationMap);
        }

        Map<String, Object> replyMap = new HashMap<String, Object>();
        replyMap.put("message_id", 4);
        replyMap.put("relative_qid", relativeQid);
        replyMap.put("state", state);

        ServerMessageDispatcher.sendTextMessage(relativeQid, replyMap);
    }

    /**
     * Keeps one option checked: the old one is unchecked, then the new one checked. When both are
     * the same view, as on first setup, it ends checked.
     */
    private void selectBindingBox(View binding) {
        ((Checkable) selectedView).setChecked(false);
        selectedView = binding;
        ((Checkable) selectedView).setChecked(true);
    }

    /**
     * Only an accept (1) adds the relatives from list_of_add_relative, so serverMessage must be
     * set for that case. Every call sends a reply with message_id 6 and the state.
     */
    private void reportRelativeState(int state) {
        if (state == 1) {
            ServerMessageDispatcher.addRelatives(serverMessage.getList("list_of_add_relative"));
        }

        Map<String, Object> dialogMsgMap = new HashMap<String, Object>();
        dialogMsgMap.put("message_id", 6);
        dialogMsgMap.put("relative_qid", relativeQid);
        dialogMsgMap.put("state", state);

        ServerMessageDispatcher.sendTextMessage(relativeQid, dialogMsgMap);
    }

    /**
     * Clears the session, finishes the tracked activities, starts the class registered under
     * CLASS_OF_ACTIVATE_ACTIVITY, then closes this dialog.
     */
    private void restartApp() {
        StartupActivity.clearSessionState();
        NVideoContext.getInstance().finishActivities();
        startActivity(new Intent(StandardDialogActivity.this, NVideoContext.getInstance()
                        .getActivityClass(SystemConstants.CLASS_OF_ACTIVATE_ACTIVITY)));
        finish();
    }

    /**
     * Each cancel method removes one kind of pending timeout message, so a late timeout cannot
     * report or finish after the user has answered.
     */
    private void cancelEnableDataTimeout() {
        timeoutHandler.removeMessages(1);
    }

    private void cancelBindingTimeout() {
        timeoutHandler.removeMessages(2);
    }

    private void cancelRelativeTimeout() {
        timeoutHandler.removeMessages(3);
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        // Without an intent no layout is set and nothing is shown.
        if (intent != null) {
            // Only fills relativeId when it is empty, so a value set earlier is kept.
            if (TextUtils.isEmpty(ShareState.relativeId)) {
                ShareState.relativeId = intent.getStringExtra("dialog_data_relative_id");
            }
            dialogId = intent.getIntExtra("dialog_id", 0);

            // Dialog 3 uses the second alert layout; 11 and 12 set their own layout in their
            // branch and 10 sets none. All other ids use the default alert layout.
            if (3 == dialogId) {
                setContentView(ResourceIds2.getLayoutId("os_alert_dialog_layout2_diy"));
            } else if (10 == dialogId
                    || 11 == dialogId
                    || 12 == dialogId) {

            } else {
                setContentView(ResourceIds2.getLayoutId("os_alert_dialog_layout_diy"));
            }
            TextView title = null;

            TextView tips = null;
            LinearLayout content = null;
            // Dialogs 10 to 12 skip the common lookups because their layouts lack these views, so
            // title, tips and content stay null for them.
            if (10 == dialogId
                    || 11 == dialogId
                    || 12 == dialogId) {

            } else {
                title = (TextView) findViewById(ResourceIds2.getIdId("title"));
                title.setText(ResourceIds2.getStringId("action"));
                tips = (TextView) findViewById(ResourceIds2.getIdId("message"));
                positiveButton = (Button) findViewById(ResourceIds2.getIdId("positiveButton"));
                positiveButton.setText(ResourceIds2.getStringId("ok"));
                positiveButton.requestFocus();
                negativeButton = (Button) findViewById(ResourceIds2.getIdId("negativeButton"));
                negativeButton.setText(ResourceIds2.getStringId("cancel"));

                content = (LinearLayout) findViewById(ResourceIds2.getIdId("content"));
            }
            // Toggling the inflated checkbox reaches onCheckedChanged, which stores the choice in
            // AppState.
            if (1 == dialogId) {
                tips.setText(ResourceIds2.getStringId("enable_mobile_data"));
                positiveButton.setOnClickListener(dialogClickListener);
                negativeButton.setOnClickListener(dialogClickListener);

                final View checkBoxLayout=LayoutInflater.from(this).inflate(
                        ResourceIds2.getLayoutId("os_alert_dialog_layout_enable_mobile_data"), null);
                content.addView(checkBoxLayout);

                CheckBox cb = (CheckBox) checkBoxLayout.findViewById(ResourceIds2
                        .getIdId("check_box"));
                cb.setOnCheckedChangeListener(this);
            } else if (3 == dialogId) {
                // relative_type must hold an Integer and country_code a String, or the casts below
                // throw.
                relativeQid = intent.getStringExtra("relative_qid");
                serverMessage = ServerMessage.wrap(intent.getSerializableExtra("ServerMessage"));
                title.setText(ResourceIds2.getStringId("tip"));
                tips.setText(getString(
                        ResourceIds2.getStringId("agree_binding_box"),
                        ToolKit.formatNumber(
                                (String) serverMessage.get("country_code"),
                                relativeQid, 0,
                                ((Integer) serverMessage.get("relative_type"))
                                        .intValue())));

                View v = LayoutInflater.from(this).inflate(
                        ResourceIds2.getLayoutId("os_alert_dialog_layout_binding_box"), null);
                content.addView(v);

                final View rb1 = v.findViewById(ResourceIds2.getIdId("rb1"));
                final View rb2 = v.findViewById(ResourceIds2.getIdId("rb2"));

                // Assigned before selectBindingBox because that method unchecks the current
                // selectedView first.
                selectedView = rb1;
                selectBindingBox(rb1);

                rb1.setOnFocusChangeListener(createFocusListener(null));
                rb2.setOnFocusChangeListener(createFocusListener(null));

                positiveButton.setOnClickListener(bindingClickListener);
                negativeButton.setOnClickListener(bindingClickListener);
                positiveButton.setOnKeyListener(keyListener);
                negativeButton.setOnKeyListener(keyListener);

                // Cancelling before posting leaves a single pending timeout even when initViews
                // runs again. After 60000 ms (60 s) without a click, the handler reports a refusal
                // and closes.
                cancelBindingTimeout();
                timeoutHandler.sendEmptyMessageDelayed(2, 60000L);
            } else if (8 == dialogId) {
                tips.setText(ResourceIds2.getStringId("vip_to_open_1"));
                positiveButton.setOnClickListener(vipClickListener);
                negativeButton.setOnClickListener(vipClickListener);
            } else if (9 == dialogId) {
                tips.setText(ResourceIds2.getStringId("power_restart"));
                // Only the OK button remains for this notice.
                negativeButton.setVisibility(View.GONE);
            } else if (11 == dialogId) { // 在另一台设备登录
                // The date comes from the raw map in the ServerMessage extra and is shown in the
                // default date-time format.
                HashMap map = (HashMap) intent
                        .getSerializableExtra("ServerMessage");
                setContentView(ResourceIds2.getLayoutId("os_alert_dialog_layout_login_in_other"));
                final TextView mTitle = (TextView) findViewById(ResourceIds2.getIdId("title"));
                TextView mMessage = (TextView) findViewById(ResourceIds2.getIdId("message"));
                positiveButton = (Button) findViewById(ResourceIds2.getIdId("positiveButton"));
                positiveButton.setText(ResourceIds2.getStringId("ok"));
                Long lastRegDate = null;
                // String.valueOf on a missing key gives the text "null", never null. Long.valueOf
                // then throws, and the catch leaves lastRegDate null.
                String registerDateString = String
                        .valueOf(map.get("user_last_register_date"));
                if (null != registerDateString) {
                    try {
                        lastRegDate = Long.valueOf(registerDateString);
                    } catch (NumberFormatException e) {
                        lastRegDate = null;
                    }
                }
                // A missing, unparsable or zero date calls restartApp; lastRegDate is then set to
                // 0 so the formatting below still has a value.
                if (lastRegDate == null || lastRegDate == 0) {
                    restartApp();
                    lastRegDate = 0l;
                }
                String dateString = TimeFormats.format(lastRegDate,
                        TimeFormats.getDefaultDateTimeFormat());

                mTitle.setText(ResourceConstants.Strings.login_other_devices);
                mMessage.setText(getString(ResourceIds2.getStringId("login_on_other_device"),
                        dateString));

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        restartApp();
                    }
                });
            } else if (10 == dialogId) {
                // The first dialog 10 claims the static guard and shows the info dialog. A second
                // one arriving while it is open marks itself a duplicate and finishes, leaving the
                // guard set.
                serverMessage = ServerMessage.wrap(getIntent().getSerializableExtra("ServerMessage"));
                Map<String, Object> messageMap = serverMessage.getObjectAsMap();
                if (!isDialogShown) {
                    isDialogShown = true;
                    UiHelper.showInfoDialog(this, messageMap, true);
                } else {
                    duplicateInfoDialog = true;
                    finish();
                }
            } else if (12 == dialogId) {//掉线被踢出
                // Shows the server message text; OK finishes all tracked activities.
                serverMessage = ServerMessage.wrap(getIntent().getSerializableExtra("ServerMessage"));
                setContentView(ResourceIds2.getLayoutId("os_alert_dialog_layout_login_in_other"));
                final TextView mTitle = (TextView) findViewById(ResourceIds2.getIdId("title"));
                TextView mMessage = (TextView) findViewById(ResourceIds2.getIdId("message"));
                positiveButton = (Button) findViewById(ResourceIds2.getIdId("positiveButton"));
                positiveButton.setText(ResourceIds2.getStringId("ok"));

                mTitle.setText(ResourceConstants.Strings.login_other_devices);
                mMessage.setText(serverMessage.getMessage());

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NVideoContext.getInstance()
                                .finishActivities();

                    }
                });
            }

        }
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    /**
     * Each toggle writes the checkbox state to noMobileDataTip and saves AppState at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppState appState = AppState.load();
        appState.noMobileDataTip = buttonView.isChecked();
        AppState.save();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    /**
     * The dispatcher reference is checked before use. isDialogShown is released only by the
     * instance that set it.
     */
    @Override
    protected void onDestroy() {
        ServerMessageDispatcher sender = ServerMessageDispatcher.getInstance();
        if (sender != null) {
            sender.resetDialogFlag();
        }
        if (!duplicateInfoDialog) {
            isDialogShown =false;
        }
        super.onDestroy();
    }

    /**
     * Every key first cancels all three timeouts, including keys this method does not handle. Back
     * sends dialog 3's refusal, restarts for 11, finishes all activities for 12, and then closes.
     * Down focuses the positive button. Other keys return false so default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        cancelBindingTimeout();
        cancelEnableDataTimeout();
        cancelRelativeTimeout();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (dialogId) {
            case 3:
                reportBindingState(0);
                break;
            case 11:
                restartApp();
                break;
            case 12:
                NVideoContext.getInstance()
                        .finishActivities();
                break;
            }
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (positiveButton != null) {
                positiveButton.requestFocus();
            }
        } else {
            result = false;
        }
        return result;
    }
}
