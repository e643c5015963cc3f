/*
 * Turns a bound dial-pad layout into a phone-number editor. Digit buttons and hardware digit keys
 * append to a display TextView, while the delete and clear buttons or the DEL key trim it, and
 * every resulting text change is reported through DialPadCallback.onNumberChanged. The call and
 * add-relative buttons report actions 1 and 2 instead of editing text. bindView must run before
 * any input arrives, since the handlers read the display it looks up, and binding a new view first
 * detaches all listeners from the previous one.
 */
package com.pelverel.nvideo.ui.menu;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;

public class DialPadController implements TextWatcher, View.OnClickListener,
        View.OnKeyListener {

    /**
     * Receives the controller's events; onActionSelected gets 1 for the call button and 2 for the
     * add-relative button.
     */
    public static interface DialPadCallback {

        void onNumberChanged(String number);

        void onActionSelected(int action);
    }

    public DialPadController(DialPadCallback callback) {
        super();
        this.callback = callback;
    }

    private DialPadCallback callback;

    private TextView display;
    private View rootView;

    public String getNumber() {
        // Returns null while no view is bound, otherwise the display's current text, which may be
        // empty.
        return display != null ? display.getText().toString() : null;
    }

    public void bindView(View view) {
        // Detaching first keeps an old layout from still feeding this controller after a rebind.
        unbind();
        rootView = view;
        bindListeners(rootView, this);
        // The layout must hold a TextView with this id, since the cast and the listener
        // registration below assume it.
        display = (TextView) rootView.findViewById(R.id.dial_number_display);
        display.addTextChangedListener(this);
    }

    public View getDisplayView() {
        return display;
    }

    /**
     * Every view wired by bindListeners. Ids absent from a layout are skipped, so one array serves
     * layouts that omit some buttons.
     */
    private static final int[] buttonIds = new int[] {
            R.id.dial_call, //
            R.id.dial_add_relative, //
            R.id.dial_number_1, //
            R.id.dial_number_2, //
            R.id.dial_number_3, //
            R.id.dial_number_4, //
            R.id.dial_number_5, //
            R.id.dial_number_6, //
            R.id.dial_number_7, //
            R.id.dial_number_8, //
            R.id.dial_number_9, //
            R.id.dial_number_0, //
            R.id.dial_number_clear, //
            R.id.dial_number_delete
    };

    /**
     * Passing null as listener removes the click and key listeners that an earlier call set, which
     * is how unbind detaches the old layout.
     */
    private static void bindListeners(View rootView, DialPadController listener) {
        if (rootView == null) {
            return;
        }
        // The display gets only the key listener, so hardware digits typed while it has focus go
        // through onKey.
        View display = rootView.findViewById(R.id.dial_number_display);
        if (display != null) {
            display.setOnKeyListener(listener);
        }
        for (int viewId : buttonIds) {
            View button = rootView.findViewById(viewId);
            if (button != null) {
                button.setOnClickListener(listener);
                button.setOnKeyListener(listener);
            }
        }
    }

    /**
     * Appending changes the text and so triggers afterTextChanged, which forwards the new number.
     */
    private void appendText(CharSequence number) {
        display.append(number);
    }

    private void deleteOrClear(boolean clear) {
        CharSequence txt = display.getText();
        // On empty text nothing is set, so no change callback fires. Otherwise delete drops the
        // last character, e.g. "123" becomes "12", and clear empties the text.
        if (!TextUtils.isEmpty(txt)) {
            if (clear) {
                display.setText("");
            } else {
                display.setText(txt.subSequence(0, txt.length() - 1));
            }
        }
    }

    private void unbind() {
        if (display != null) {
            display.removeTextChangedListener(this);
        }
        // rootView still refers to the old layout here, so its listeners are cleared before the
        // reference is dropped.
        bindListeners(rootView, null);
        rootView = null;
        display = null;
    }

    // implements TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Fires for every edit, whether from buttons, keys or deleteOrClear, and passes the full
     * current text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (callback != null) {
            callback.onNumberChanged(s.toString());
        }
    }

    // implements View.OnClickListener
    @Override
    public void onClick(View v) {
        // Clicks that arrive while no view is bound are ignored.
        if (display == null) {
            return;
        }
        int vid = v.getId();
        if (vid == R.id.dial_call) {
            if (callback != null) {
                callback.onActionSelected(1);
            }
        } else if (vid == R.id.dial_add_relative) {
            if (callback != null) {
                callback.onActionSelected(2);
            }
        } else if (vid == R.id.dial_number_1 //
                || vid == R.id.dial_number_2 //
                || vid == R.id.dial_number_3 //
                || vid == R.id.dial_number_4 //
                || vid == R.id.dial_number_5 //
                || vid == R.id.dial_number_6 //
                || vid == R.id.dial_number_7 //
                || vid == R.id.dial_number_8 //
                || vid == R.id.dial_number_9 //
                || vid == R.id.dial_number_0) {
            // Digit buttons are TextViews whose own label is appended, so the label text is
            // exactly what gets typed.
            TextView num = (TextView) v;
            appendText(num.getText());
        } else if (vid == R.id.dial_number_delete) {
            deleteOrClear(false);
        } else if (vid == R.id.dial_number_clear) {
            deleteOrClear(true);
        }
    }

    // implements View.OnKeyListener
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Digit and DEL keys are consumed on both down and up, but only the down event edits, so
        // one press changes the text once. All other keys return false and keep normal navigation.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 yields the
                    // digit, e.g. KEYCODE_7 gives "7".
                    appendText(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                }
                break;
            case KeyEvent.KEYCODE_DEL:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    deleteOrClear(false);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }
}
