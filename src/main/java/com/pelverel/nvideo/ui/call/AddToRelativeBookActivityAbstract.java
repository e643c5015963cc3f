/*
 * Base for a transparent activity with no visible content that offers to add a caller as a
 * relative. initViews reads the qid, name, country code, type and flags from the intent, copies
 * the helper's relative list into relatives and posts MESSAGE_ASK_BIND. handleMessage then
 * finishes if the helper says to skip; otherwise it dismisses open dialogs, shows the helper's
 * dialog and arms a 20-second end message. Subclasses supply pickRelatives to act on relatives.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.ArrayList;
import java.util.Map;

public abstract class AddToRelativeBookActivityAbstract extends AbstractStandardActivity
    implements Handler.Callback {

  private static final int MESSAGE_END_ACTIVITY = 13;

  private static final int MESSAGE_ASK_BIND = 17;

  protected String relativeQid;

  protected String relativeName;

  protected int relativeType;

  protected int flags;
  
  protected String countryCode;
  
  protected ArrayList<Map<String, Object>> relatives = new ArrayList<>();

  private Handler handler;

  @Override
  protected void initViews() {
    FrameLayout layout = new FrameLayout(this);
    layout.setBackgroundResource(android.R.color.transparent);
    setContentView(layout);

    Intent intent = getIntent();
    relativeQid = intent.getStringExtra("relative_qid");
    relativeName = intent.getStringExtra("relative_name");
    countryCode = intent.getStringExtra("country_code");
    relativeType = intent.getIntExtra("relative_type", -1);
    flags = intent.getIntExtra("flags", 0);

    if (TextUtils.isEmpty(relativeQid))
      finish();

    handler = new Handler(this);
    relatives.clear();
    relatives.addAll(RelativeAddHelper.getRelativeList());
    // Posting the message runs the check after initViews returns instead of during it.
    handler.sendEmptyMessage(MESSAGE_ASK_BIND);
  }

  protected abstract void pickRelatives();

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
    case MESSAGE_END_ACTIVITY:
      finish();
      return true;
    case MESSAGE_ASK_BIND:
      if (RelativeAddHelper.shouldSkipAdd(relativeQid, Integer.valueOf(flags), countryCode)) {
        finish();
        return true;
      }

      dismissDialogs();
      // Clearing any pending end message restarts the 20000 ms countdown, so an earlier one cannot
      // close the new dialog.
      handler.removeMessages(MESSAGE_END_ACTIVITY);
      handler.sendEmptyMessageDelayed(MESSAGE_END_ACTIVITY, 20000);

      dialog = RelativeAddHelper.createDialog(this, relativeQid, relativeName, handler,
          Integer.valueOf(MESSAGE_END_ACTIVITY));
      return true;
    }

    // Other message codes are left unhandled.
    return false;
  }

  @Override
  protected int getTitleResId() {
    return 0;
  }

  @Override
  protected void onDestroy() {
    relatives.clear();
    super.onDestroy();
  }

}
