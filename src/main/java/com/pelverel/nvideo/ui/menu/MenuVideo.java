/*
 * A menu fragment whose three items each open a screen, plus a dial pad driven by
 * DialPadController. The controller reports back through onNumberChanged and onActionSelected.
 * Remote keys reach the pad through handleKeyDown even while another item has the focus. Action 1
 * turns the typed number into a call record and starts an outgoing call; action 2 opens the
 * add-relative screen.
 */
package com.pelverel.nvideo.ui.menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivityAbstract;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.call.CallRecordListActivity;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.relative.RelativeBookActivity2;

/**
 * 视频通话菜单: add a relative, the relatives book, the call records, and a dial pad that calls the
 * number typed into it.
 */
public class MenuVideo extends MenuSub implements DialPadController.DialPadCallback {

    /**
     * Created with this fragment as its callback, but bound to a view only in onCreateView.
     */
    private final DialPadController dialPad = new DialPadController(this);

    /**
     * The dial pad, which holds the focus zoom when the menu opens.
     */
    protected View focusView;

    /**
     * MenuVideo asks the server for nothing of its own.
     */
    public static int[][] getMethodCodes() {
        return null;
    }

    public boolean handleServerMessage(int method, ServerMessage message) {
        return false;
    }

    /**
     * Digits and delete typed on the remote reach the dial pad also while an item outside it has
     * the focus.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // No key is handled before the pad's display view exists; after that, onKey's answer tells
        // the caller whether the key was used.
        View display = dialPad.getDisplayView();
        return display != null && dialPad.onKey(display, keyCode, event);
    }

    protected int[] getButtonIds() {
        return new int[] { R.id.menu_item_add_relative, R.id.menu_item_relative_book,
                R.id.menu_item_call_record };
    }

    @Override
    protected int[] getItemIds() {
        // The same three ids serve as the focusable items and as the click targets in onClick.
        return getButtonIds();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_fragment_video;
    }

    @Override
    protected boolean applyDefaultScale(float[] scaleFrom, float[] scaleTo) {
        scaleFrom[0] = 1.0f;
        scaleFrom[1] = 1.1f;
        scaleTo[0] = 1.0f;
        scaleTo[1] = 1.1f;
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Looked up after super.onCreateView has inflated getLayoutId's layout, which must contain
        // a view with the dial_pad id.
        focusView = view.findViewById(R.id.dial_pad);
        dialPad.bindView(focusView);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids other than the three menu items are ignored.
        if (id == R.id.menu_item_add_relative) {
            launchActivity(AddRelativeByPhoneActivity.class);
        } else if (id == R.id.menu_item_relative_book) {
            launchActivity(RelativeBookActivity2.class);
        } else if (id == R.id.menu_item_call_record) {
            launchActivity(CallRecordListActivity.class);
        }
    }

    // implements DialPadController.DialPadCallback
    @Override
    public void onNumberChanged(String number) {
    }

    /**
     * Actions other than 1 and 2 do nothing.
     */
    @Override
    public void onActionSelected(int action) {
        String number = dialPad.getNumber();
        if (action == 1) {
            // An empty display places no call.
            if (!TextUtils.isEmpty(number)) {
                // A qid is the number with its terminal type after it (a TV's, 1, as another
                // app's call defaults to: CallOutActivityForApk).
                RecordInfo info = new RecordInfo();
                // number is a String, so + 1 appends the digit: "12345" becomes the qid "123451",
                // while the name stays "12345".
                info.setQid(number + 1);
                info.setRelativeName(number);
                info.setRelativeType(1);
                NVideoSipCallOutActivityAbstract.startCallOut(info, true);
            }
        } else if (action == 2) {
            launchActivity(AddRelativeByPhoneActivity.class);
        }
    }
}
