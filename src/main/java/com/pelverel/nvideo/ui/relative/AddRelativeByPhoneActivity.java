/*
 * Lets the user enter a phone number, sends it to the server as a relative lookup under event code
 * 64, and acts on the reply. onTextChanged parses the field on each edit and caches the result in
 * parsedNumber. onClick uses that result to build the number it sends and stores it in
 * pendingPhone, so onServerMessage can show it later. When the screen is opened with EXTRA_TYPE
 * equal to TYPE_SERVICE, the matches go to ServiceDefineActivity. Otherwise handleRelativeList
 * filters them, and showAddRelativeDialog asks for a name before passing the matches to
 * CheckRelativeOfPhoneActivity.
 */
package com.pelverel.nvideo.ui.relative;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalManager;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.service.ServiceDefineActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddRelativeByPhoneActivity  extends AbstractStandardActivity
                                        implements TextWatcher,View.OnClickListener{
    /**
     * Intent extra key read in initViews; the screen takes the service flow only when its int
     * value equals TYPE_SERVICE.
     */
    public static String EXTRA_TYPE = "type_activity";
    /**
     * activityType falls back to -1 when the extra is absent, so only callers that pass 0
     * explicitly get the service title and the forwarding.
     */
    public static int TYPE_SERVICE = 0;
    
    private Button nextButton;
    public TextView stateView;
    public EditText phoneInput;
    /**
     * Set in onClick to the number actually sent, then read and cleared in onServerMessage once
     * the add dialog has been shown.
     */
    private String pendingPhone;  // 待验证手机号的缓存值
    /**
     * Result of TerminalManager.parseMobileNumber for the whole current field, refreshed on each
     * text change; null when the text does not parse.
     */
    private Phonenumber.PhoneNumber parsedNumber;
    /**
     * Stays -1 until initViews reads the intent extra.
     */
    private int activityType = -1;
    
    @Override
    protected void initViews() {
        setContentView(R.layout.add_friends_by_phone_activity);
        
        activityType = getIntent().getIntExtra(EXTRA_TYPE, -1);
        phoneInput = (EditText) findViewById(R.id.edtnum);
        phoneInput.requestFocus();
        stateView = (TextView) findViewById(R.id.tvstate);
        nextButton = (Button) findViewById(R.id.btnnext);
        nextButton.setOnClickListener(this);
        // Focus on the next button hides the soft keyboard, and losing that focus toggles the
        // keyboard again, so moving back to the number field brings it back.
        nextButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ToolKit.hideSoftKeyboard(phoneInput);
                } else {
                    ToolKit.toggleSoftKeyboard();
                }
            }
        });
        
        // Registered after every view is found, because onTextChanged uses both nextButton and
        // stateView.
        phoneInput.addTextChangedListener(this);
    }

    @Override
    protected int getTitleResId() {
        if(activityType==TYPE_SERVICE){
            return R.string.service_define;
        }else{
            return R.string.menu_video_add_relative;
        }
        
    }
    
    
    /**
     * Keeps the created dialog in the inherited dialog field; each call replaces the previous
     * reference.
     */
    private void showTip(String tip) {        
        dialog = UiHelper.createDialog(this, null, tip, R.string.tip, null);
    }
    
    /**
     * Returns true only when the reply lists at least one match that is not yet added. A null
     * message, an empty or missing list, or a list where every entry is already added shows a tip
     * and returns false. Example: is_added values true, false, true give sum 2, which is not 3, so
     * the result is true.
     */
    private boolean handleRelativeList(ServerMessage message) {
        boolean value = false;
        String binding_tip = getString(R.string.binding_noteshitong, 
                getString(R.string.app_name_phone)); 
        if (message == null) {
            showTip(binding_tip);
        } else {
            List<Map<String, Object>> matchRelativeList =
                    message.getDataAsMapList();
            if (matchRelativeList != null && !matchRelativeList.isEmpty()) {
                int sum = 0;
                for (Map<String, Object> relative:matchRelativeList) {
                    // Unboxed directly, so every entry in the reply must carry is_added.
                    boolean isAdded = (Boolean) relative.get("is_added");
                    if (isAdded) {
                        sum += 1;
                        // 本地通讯录中没有该亲友时需要重新同步
                        boolean result = RelativeBookTable.hasRelative(
                                (String) relative.get("relative_qid"),
                                String.valueOf(relative.get("country_code")));
                        // Marks the relative book for a reset when an added relative is missing
                        // locally; this happens whether or not the method ends up returning true.
                        if (!result) {
                            RelativeBookManager.getInstance().setNeedReset(true);
                        }
                    }
                }
                
                String already_tip = getString(R.string.already_is_relative);
                if (sum == matchRelativeList.size()) {
                    showTip(already_tip);
                } else {
                    value = true;
                }
            } else {
                showTip(binding_tip);
            }
        }
        
        return value;
    }
    
    @Override
    public void onServerMessage(int eventCode, ServerMessage message) {
        // Handles only event 64, the lookup sent by onClick. Reply code 1 means matches were
        // found; any other code puts the server's message text into stateView.
        if (64 == eventCode) {
            if (message.getCode() == 1) {                
                List<Map<String, Object>> matches = message.getDataAsMapList();
                // The service flow skips handleRelativeList, so matches that are already added are
                // forwarded too; an empty match list falls through to the normal handling below.
                if (activityType == TYPE_SERVICE && matches != null && !matches.isEmpty()) {
                    // Opened from the service manager: the matches go on to ServiceDefineActivity,
                    // which sets one of them as the contact of the service this screen was given.
                    Intent intent = new Intent(this, ServiceDefineActivity.class);
                    intent.putExtra("service_type", getIntent().getStringExtra("service_type"));
                    intent.putExtra("service_type_name", getIntent().getStringExtra("service_type_name"));
                    // Copied into an ArrayList because this putExtra overload needs a Serializable
                    // value.
                    intent.putExtra("relative_match", new ArrayList<Map<String, Object>>(matches));
                    startActivity(intent);
                    finish();
                    return;
                }
                boolean isOK = handleRelativeList(message);
                if (isOK) {
                    // Passes true for isFinish, so confirming the name dialog also finishes this
                    // activity.
                    showAddRelativeDialog(this, pendingPhone, 
                            message.getDataAsMapList(), true, true);
                    // Cleared once the dialog is shown; the next onClick sets it again.
                    pendingPhone = null;
                }
            } else {
                stateView.setText(message.getMessage());
            }
        }
    }

    /**
     * Picks one not-yet-added match to prefill the name dialog, preferring relative_type 0, then
     * 1, then 2. On confirm it writes the entered name into every remaining entry and opens
     * CheckRelativeOfPhoneActivity with them. The list is changed in place: not-yet-added entries
     * of any other type are removed. isFullMatch is not read. If no entry qualifies, no dialog
     * appears.
     */
    public static void showAddRelativeDialog(final Activity activity, 
            final String phone, final List<Map<String, Object>> list,
            boolean isFullMatch, boolean isFinish) {
        
        // Copied into a final local so the anonymous click listener can read it.
        final boolean finish = isFinish;
        // shitong(0), video(1), box(2)
        int i = list.size() - 1;
        Map<String, Object> video = null;
        Map<String, Object> shitong = null;
        Map<String, Object> box = null;
        // Walking backwards lets list.remove(i) drop entries without shifting the indices still to
        // visit. When several entries share a type, the lowest index wins because it is assigned
        // last; for example, type-1 entries at indices 3 and 0 leave video pointing at entry 0.
        while (i >= 0) {
            Map<String, Object> relative = list.get(i);
            boolean isAdded = (Boolean) relative.get("is_added");
            int type = (Integer) relative.get("relative_type");
                         
            // Entries already added are neither chosen nor removed, so they stay in the list
            // passed on.
            if (!isAdded) {
                switch (type) {
                case 2:
                    box = relative;
                    break;
                case 1:
                    video = relative;
                    break;
                case 0:
                    shitong = relative;
                    break;
                    default:
                        list.remove(i);
                        break;
                }
            }
            i --;
        }
        
        Map<String, Object> relative = null;
        if (shitong != null) {
            relative = shitong;
        } else if (video != null) {
            relative = video;
        } else if (box != null) {
            relative = box;
        }
        
        
        if (relative != null) {
            String name = (String) relative.get("relative_name");
            View view = View.inflate(activity, R.layout.relative_name_edit_layout, null);
            final EditText nameEdit = (EditText) view.findViewById(R.id.relative_name_text);
            TextView phoneText = (TextView) view.findViewById(R.id.relative_phone_number_text);
            // Caps the name field at 20 characters.
            ToolKit.limitInputLength(nameEdit, 20);
            
            // From onServerMessage this is pendingPhone: country code plus national number when
            // the input parsed, otherwise the raw text.
            phoneText.setText(phone);
            new CustomAlertDialog.Builder(activity)
            .setTitle(R.string.callrecord_add)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String new_name = nameEdit.getText().toString().trim();
                    // When ToolKit.checkNameValid rejects the name, this handler does nothing
                    // more: no name is written, no activity starts and dismiss is not called.
                    boolean valid = ToolKit.checkNameValid(new_name);
                    if (valid) {
                        // Every remaining entry, including already-added ones, gets the same name.
                        for (Map<String, Object> relative:list) {
                            relative.put("relative_name", new_name);
                        }
                        
                        if (!list.isEmpty()) {
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent();  
                            intent.setClass(activity, CheckRelativeOfPhoneActivity.class);
                            bundle.putSerializable(
                                    "relative_match", new ArrayList<Map<String, Object>>(list));
                            intent.putExtras(bundle);
                            // 跳转到选择通讯录的活动
                            activity.startActivity(intent);
                        }
                        dialog.dismiss();
                        if (finish) {
                            activity.finish();
                        }
                    }
                }
                
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setCustomView(view)
            .create()
            .show();
        }
        
    }

    @Override
    public void onClick(View v) {
        String text;
        // Clears any error text left by an earlier failed reply before validating.
        stateView.setText("");
        text = phoneInput.getText().toString();
        // Empty input shows a tip and sends nothing.
        if (text == null || "".equals(text)) {
            showTip(getResources().getString(R.string.relative_tophone));
            return;
        }
        
        // A parsed number is sent as country code followed by national number; for example, code
        // 44 and national number 7700900123 give "447700900123". Unparsed text is sent as typed.
        if (parsedNumber != null) {
            text = String.valueOf(parsedNumber.getCountryCode()) + 
                    String.valueOf(parsedNumber.getNationalNumber());
        } else if (ToolKit.isVNumber(text)) {
            
        }
        
        pendingPhone = text;
        Map<String, Object> parameters = new HashMap<String, Object>();
        List<String> contacts = new ArrayList<String>();
        contacts.add(text);
        // The request carries a one-element list under list_of_contact_phone, and the answer comes
        // back to onServerMessage as event 64.
        parameters.put("list_of_contact_phone", contacts);
        ServerMessageDispatcher.sendMessage(
                64,
                parameters);
    }

    @Override
    public void afterTextChanged(Editable s) {
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-parses the whole field, not just the changed range. Once it is a parsable mobile
        // number or passes ToolKit.isVNumber, the keyboard is hidden and focus moves to the next
        // button; otherwise any status text is cleared.
        String number = phoneInput.getText().toString();
        parsedNumber = TerminalManager.parseMobileNumber(number);
        if (parsedNumber != null || ToolKit.isVNumber(number)) {
            ToolKit.hideSoftKeyboard(phoneInput);
            nextButton.requestFocus();
        } else {
            stateView.setText("");
        }
    }

    @Override
    public int[][] getMethodCodes() {
        // Lists event 64, the only code onServerMessage handles.
        return new int[][] {
                {64, 0, 0},
        };
    }

}
