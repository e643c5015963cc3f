/*
 * Filters the relatives loaded by the base activity down to those whose country code plus qid
 * equals the incoming number. With an empty list it sends a relative request straight away and
 * finishes; otherwise it shows the add-relative dialog over the remaining matches.
 */
package com.pelverel.nvideo.ui.call;

import android.text.TextUtils;

import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddToRelativeBookActivity extends AddToRelativeBookActivityAbstract {

  @Override
  protected void pickRelatives() {
    List<Map<String, Object>> matchedRelatives = new ArrayList<>(relatives);

    if (matchedRelatives.isEmpty()) {
      RelativeAddHelper.sendRelativeRequest(relativeQid, relativeName, countryCode, relativeType);
      finish();
    } else {
      // 只保留号码（国家码 + qid）完全一致的亲友
      for (int i = matchedRelatives.size() - 1; i >= 0; i--) {
        Map<String, Object> relative = matchedRelatives.get(i);
        String qid = (String) relative.get("relative_qid");

        if (!TextUtils.equals(relative.get("country_code") + qid, countryCode
            + relativeQid)) {
          matchedRelatives.remove(i);
        }
      }

      // When nothing matches, no dialog appears and the activity is not finished here.
      if (!matchedRelatives.isEmpty()) {
        AddRelativeByPhoneActivity.showAddRelativeDialog(this, ToolKit.trimLastCharacter(relativeQid, 0, relativeType), matchedRelatives,
            true, true);
      }
    }
  }

}
