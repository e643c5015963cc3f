/*
 * Shows the matched relatives from the relative_match extra as up to three checkable rows, one
 * each for relative_type 0, 1 and 2, and submits the checked rows with
 * ServerMessageDispatcher.addRelatives. initViews reads the extra and calls initState, which runs
 * bindRelatives to fill the rows and store each match map as its row's tag. The confirm listener
 * later reads those tags back. Before submitting, it registers a RelativeSelectionCallback holding
 * the sorted selected qids, so RelativeBookActivity2 opens when the relative book later reports
 * that same set. Server event 12 closes the screen.
 */
package com.pelverel.nvideo.ui.relative;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CheckableRelativeLayout;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.AvatarManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class CheckRelativeOfPhoneActivity extends AbstractStandardActivity{

    private Button confirmButton;
    private CheckableRelativeLayout phoneLayout;
    private CheckableRelativeLayout tvLayout;
    private CheckableRelativeLayout boxLayout;
    private TextView nameView;
    /**
     * Each name field holds the relative_name of the last bound entry of its type; nameView shows
     * one of them.
     */
    private String phoneName = "";
    private String tvName = "";
    private String boxName = "";
    /**
     * Replaced in initViews by the list taken from the intent extras.
     */
    private List<Map<String, Object>> matchedRelatives = new ArrayList<Map<String,Object>>();
    
    /**
     * Linear scan that returns true when some entry's relative_qid equals qid. qid must be
     * non-null because equals is called on it.
     */
    private boolean isMatched(String qid) {
        for (Map<String, Object> map:matchedRelatives) {
            if (qid.equals(map.get("relative_qid"))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Binds the rows first, then enables the confirm button.
     */
    private void initState() {
        bindRelatives();
        confirmButton.setEnabled(true);
    }
    
    private void findLayouts() {
        nameView = (TextView) findViewById(R.id.name);
        phoneLayout = (CheckableRelativeLayout) findViewById(R.id.layout_phone);
        tvLayout = (CheckableRelativeLayout) findViewById(R.id.layout_tv);
        boxLayout = (CheckableRelativeLayout) findViewById(R.id.layout_box);
    }
    
    /**
     * Each match's relative_type picks its row. The row is made visible, tagged with the match
     * map, and given an avatar and a terminal icon. If two matches share a type, the later one
     * overwrites that row's tag and name. Rows for relatives already added are checked, disabled
     * and unfocusable so they cannot be toggled.
     */
    private void bindRelatives(){
        
        // Focus is requested before the empty check, so the button has focus even when there are
        // no matches.
        confirmButton.requestFocus();
        // With a null or empty list the rows keep their layout defaults and no toast appears.
        if(matchedRelatives == null||matchedRelatives.size()==0){
            return;
        }
        
        boolean phoneFlag = false;
        boolean tvFlag = false;
        boolean boxFlag = false; 
        for(Map<String, Object> match_relative : matchedRelatives){
            String qid = (String) match_relative.get("relative_qid");
            // Unboxed directly, so each entry must carry relative_type and is_added.
            int relative_type =(Integer) match_relative.get("relative_type");
            boolean is_added = (Boolean)match_relative.get("is_added");
             
            if (relative_type == 0) {
                phoneName = (String) match_relative.get("relative_name");
                phoneLayout.setTag(match_relative);
                phoneLayout.setVisibility(View.VISIBLE);
                // 已添加的亲友不能再选择
                if(is_added){
                    phoneLayout.setChecked(true);
                    phoneLayout.setEnabled(false);
                    phoneLayout.setFocusable(false);
                }
                phoneFlag = true;
                
                ImageView avatarView = (ImageView) phoneLayout.findViewById(R.id.photo);
                Long lastModified = (Long) match_relative.get("avatar_last_modified_time");
                // The qid is parsed with Long.valueOf for the avatar id, so it must be numeric
                // text; it is also passed unchanged as a string.
                AvatarManager.getInstance().displayAvatar(avatarView, 
                                                          Long.valueOf(qid), 
                                                          qid, 
                                                          lastModified);
                ImageView terminalType = (ImageView) phoneLayout.findViewById(R.id.terminal);
                terminalType.setImageResource(R.drawable.terminal_type_phone);
            } else if (relative_type == 1) {
                tvName =(String) match_relative.get("relative_name");
                tvLayout.setTag(match_relative);
                tvLayout.setVisibility(View.VISIBLE);
                // 已添加的亲友不能再选择
                if(is_added){
                    tvLayout.setChecked(true);
                    tvLayout.setEnabled(false);
                    tvLayout.setFocusable(false);
                }
                tvFlag = true;
                
                ImageView avatarView = (ImageView) tvLayout.findViewById(R.id.photo);
                Long lastModified = (Long) match_relative.get("avatar_last_modified_time");
                AvatarManager.getInstance().displayAvatar(avatarView, 
                                                          Long.valueOf(qid), 
                                                          qid, 
                                                          lastModified);
                ImageView terminalType = (ImageView) tvLayout.findViewById(R.id.terminal);
                terminalType.setImageResource(R.drawable.terminal_type_tv);
            } else if (relative_type == 2) {
                boxFlag = true;
                boxName = (String) match_relative.get("relative_name");  
                boxLayout.setTag(match_relative);
                boxLayout.setVisibility(View.VISIBLE);
                // 已添加的亲友不能再选择
                if(is_added){
                    boxLayout.setChecked(true);
                    boxLayout.setEnabled(false);
                    boxLayout.setFocusable(false);
                }
                ImageView avatarView = (ImageView) boxLayout.findViewById(R.id.photo);
                Long lastModified = (Long) match_relative.get("avatar_last_modified_time");
                AvatarManager.getInstance().displayAvatar(avatarView, 
                                                          Long.valueOf(qid), 
                                                          qid, 
                                                          lastModified);
                ImageView terminalType = (ImageView) boxLayout.findViewById(R.id.terminal);
                // The box row gets its icon through AvatarManager.showTerminalIcon rather than a
                // fixed drawable.
                AvatarManager.showTerminalIcon(terminalType, relative_type);    
            }
            
        }
        
        // No entry had type 0, 1 or 2: the confirm button is hidden and a toast says nobody can be
        // added.
        if(!phoneFlag&&!tvFlag&&!boxFlag){
            confirmButton.setVisibility(View.GONE);
            ToastUtils.showToast(R.string.nobodycanadd);
            
        }else{
            // Unused rows are unchecked and hidden. nameView is overwritten for each present type
            // in the order 0, 1, 2, so the last present type wins; for example, with phone and box
            // matches it shows the box name.
            if(!phoneFlag){
                phoneLayout.setChecked(false);
                phoneLayout.setVisibility(View.GONE);
            }else {
                nameView.setText(phoneName);
            }
            
            if(!tvFlag){
                tvLayout.setChecked(false);
                tvLayout.setVisibility(View.GONE);
            }else {
                nameView.setText(tvName);
            }
            
            if(!boxFlag){
                boxLayout.setChecked(false);
                boxLayout.setVisibility(View.GONE);
            }else {
                nameView.setText(boxName);
                
            }
            
            confirmButton.requestFocus();
            // All three rows end checked, hidden ones too; the confirm handler skips hidden rows
            // through its visibility check.
            phoneLayout.setChecked(true);
            tvLayout.setChecked(true);
            boxLayout.setChecked(true);
        }
    }
    
    @Override
    public void onServerMessage(int eventCode, ServerMessage message) {
        // Event 12 is the only one handled; it closes the screen.
        if (12 == eventCode) {
            finish();
        }
    }

    @Override
    public int[][] getMethodCodes() {
        // Lists event 12, the only code onServerMessage handles.
        return new int[][] {
                {12, 0, 0},
        };
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.check_friends_of_phone_activity);
        confirmButton = (Button)findViewById(R.id.btn_complate);
        findLayouts();
        
        // The extras must be present, because getSerializable is called on them without a check;
        // showAddRelativeDialog supplies an ArrayList of maps under relative_match.
        Bundle bundle = getIntent().getExtras();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> relatives = (List<Map<String,Object>>) 
            bundle.getSerializable("relative_match");
        matchedRelatives=relatives;
        
        initState();
        
        // 选中“添加成员(完成)”后的操作
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug("CheckRelativeOfPhoneActivity","setOnClickListener() 1="+matchedRelatives.size());
                // An empty match list just closes the screen without sending anything.
                if(matchedRelatives.size()==0){
                    finish();
                }else{
                    AppLog.debug("CheckRelativeOfPhoneActivity","setOnClickListener() 2="+matchedRelatives.size());

                    List<Map<String, Object>> selected_relatives = new ArrayList<Map<String,Object>>();
                    String qid;
                    String relative_name;
                    Map<String, Object> gotoCheckRelativeOfPhone;
                    
                    
                    // Each visible and checked row becomes one request entry built from its tag:
                    // qid, the name under the key "name", and country_code converted to text with
                    // String.valueOf. Rows are read in the order phone, tv, box.
                    if(phoneLayout.getVisibility()==View.VISIBLE){
                        if(phoneLayout.isChecked()) {
                            gotoCheckRelativeOfPhone = (Map<String, Object>)phoneLayout.getTag();
                            qid = (String) gotoCheckRelativeOfPhone.get("relative_qid");
                            if (isMatched(qid)) {
                                relative_name = (String) gotoCheckRelativeOfPhone.get("relative_name");
                                Map<String, Object> selected_relative = new HashMap<String, Object>();
                                selected_relative.put("relative_qid", qid);
                                selected_relative.put("name", relative_name);
                                selected_relative.put("country_code", String.valueOf(gotoCheckRelativeOfPhone.get("country_code")));
                                selected_relatives.add(selected_relative); 
                            }
                            
                        }
                    }
              
                    if(tvLayout.getVisibility()==View.VISIBLE){
                        if(tvLayout.isChecked()) {
                            gotoCheckRelativeOfPhone = (Map<String, Object>)tvLayout.getTag();
                            qid = (String) gotoCheckRelativeOfPhone.get("relative_qid");
                            if (isMatched(qid)) {
                                relative_name = (String) gotoCheckRelativeOfPhone.get("relative_name");
                                Map<String, Object> selected_relative = new HashMap<String, Object>();
                                selected_relative.put("relative_qid", qid);
                                selected_relative.put("name", relative_name);
                                selected_relative.put("country_code", String.valueOf(gotoCheckRelativeOfPhone.get("country_code")));
                                selected_relatives.add(selected_relative);
                            }
                            
                        }
                    }
              
                    if(boxLayout.getVisibility()==View.VISIBLE){
                        if(boxLayout.isChecked()) {
                            gotoCheckRelativeOfPhone = (Map<String, Object>)boxLayout.getTag();
                            qid = (String) gotoCheckRelativeOfPhone.get("relative_qid");
                            if (isMatched(qid)) {
                                relative_name = (String) gotoCheckRelativeOfPhone.get("relative_name");
                                Map<String, Object> selected_relative = new HashMap<String, Object>();
                                selected_relative.put("relative_qid", qid);
                                selected_relative.put("name", relative_name);
                                selected_relative.put("country_code", String.valueOf(gotoCheckRelativeOfPhone.get("country_code")));
                                selected_relatives.add(selected_relative);
                            }
                            
                        }
                    }
                    
                    AppLog.debug("CheckRelativeOfPhoneActivity","setOnClickListener() 3="+matchedRelatives.size());

                    // 向服务器发送需要添加的亲友请求
                    if (selected_relatives.size() > 0) {
                        // Collects the selected qids into an array so they can be sorted and
                        // compared with later relative book updates.
                        String[] qids = new String[selected_relatives.size()];
                        for (int i=0;i<qids.length;i++) {
                            qids[i] = (String) selected_relatives.get(i)
                                    .get("relative_qid");
                        }
                        
                        // 排序，以便比较
                        Arrays.sort(qids);
                        
                        // 设置通讯录回调
                        RelativeSelectionCallback callback = new RelativeSelectionCallback();
                        callback.qids = qids;

                        // Registering before addRelatives is sent means an update caused by that
                        // request already finds the callback in place.
                        RelativeBookManager.getInstance().addCallback(callback);
                        ServerMessageDispatcher.addRelatives(
                                selected_relatives);
                        // Closes right away. The callback is held by RelativeBookManager, and as a
                        // static nested class it keeps no reference to this activity.
                        finish();
                    } else {
                        // Every visible row was unchecked, so nothing is sent and the screen stays
                        // open.
                        ToastUtils.showToast(R.string.relative_adderror);
                    }
                }
            }
        });
    }
    
    @Override
    protected int getTitleResId() {
        return R.string.add_more;
    }
    
    // 通讯录更新的qid与所添加的一致时，打开亲友界面
    private static class RelativeSelectionCallback implements RelativeBookManager.RelativeBookCallback {
        
        /**
         * Sorted selected qids set by the confirm handler just before registration.
         */
        private String[] qids;
         
        @Override
        public boolean onQidsUpdated(String[] qids) {
            // Sorts the caller's array in place, then checks for the exact same set. For example,
            // stored {"a","b"} matches an update {"b","a"} but not {"a"} or {"a","b","c"}. On a
            // match it opens RelativeBookActivity2 unless AppConfig.isServiceCompany reports the
            // named company, and it returns true in both cases.
            Arrays.sort(qids);
            if (Arrays.equals(this.qids, qids)) {
                if (!AppConfig.isServiceCompany("YTONG")) {
                    // 打开亲友界面
                    Context context = NVideoContext.getContext();

                    Intent intent = new Intent(context, RelativeBookActivity2.class);
                    intent.putExtra("key_qids", qids);
                    // NEW_TASK is required because the start goes through the context from
                    // NVideoContext rather than an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return true;
            }
            return false;
        }
    }
}
