/*
 * Shows the server's service types in a pager where the user marks up to three as common services.
 * init sends request 22, and its non-empty reply is cached to a file and passed to showServices.
 * Clicking an item sends request 154 with its new state, and a successful 154 reply sends 22 again
 * to redraw. A long click posts handler message 0, which opens a popup for adding a relative to
 * that service. Leaving the screen sends request 153.
 */
package com.pelverel.nvideo.plugins.service;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;

import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ItemEventView;
import com.pelverel.nvideo.ui.widget.ListPopupMenu;
import com.pelverel.nvideo.ui.widget.ScaleAnimator;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.FileStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务
 */
public final class ServiceManagerActivity extends AbstractStandardActivity { 
    private ViewPager viewPager;

    private ServiceTypePagerAdapter pagerAdapter;

    private List<Map<String, Object>> services = new ArrayList<Map<String,Object>>();
    
    /**
     * Copies the list into the field, so the adapter holds this activity's copy rather than the
     * caller's list.
     */
    private void showServices(List<Map<String, Object>> services) {
        this.services.clear();
        this.services.addAll(services);

        pagerAdapter.setServices(this.services);

        boolean set;

        for (Map<String, Object> item : services) {
            // Only a flag whose text is exactly "1" counts as checked; a missing flag becomes
            // "null" and is unchecked.
            set = "1".equals(String.valueOf(item.get("common_service_flag")));
            pagerAdapter.setServiceChecked(String.valueOf(item.get("service_type")), set);
        }

        // Setting the adapter again after the flags are applied rebuilds the pages with the new
        // checked states.
        viewPager.setAdapter(pagerAdapter);
    }

    private ItemEventView.ItemEventListener itemListener = new ItemEventView.ItemEventListener() {

        private ScaleAnimator selectedAnimator = new ScaleAnimator(1f, 1.2f);
        private ScaleAnimator unselectedAnimator = new ScaleAnimator(1.2f, 1f);

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean gainFocus) {
            // Focus drives both the selected state and a 1.0 to 1.2 scale on the item's
            // scale_container; the previous animation is cancelled first so quick focus moves do
            // not overlap.
            v.setSelected(gainFocus);

            ScaleAnimator animator = gainFocus ? selectedAnimator : unselectedAnimator;
            animator.cancel();
            animator.setTarget(v.findViewById(R.id.scale_container));
            animator.start();
        }

        @Override
        public void onClick(View v) {
            // The value sent is the view's checked state at the time of the click.
            boolean checked = ((Checkable) v).isChecked();
            Map<String, Object> selectedItem = (Map<String, Object>) v.getTag();
            if (checked) {
                //最多3个
                if (pagerAdapter.getCheckedCount() >= 3) {
                	Resources res = getResources();
                	ToastUtils.show(res.getString(R.string.service_num, 3));
                    return ;
                }
            }

            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("service_type", String.valueOf(selectedItem.get("service_type")));
            // Sent as "1" or "0"; the pager only changes after the 154 reply triggers a new
            // request 22.
            paramMap.put("state", String.valueOf(checked ? 1 : 0));
            ServerManager.sendRequest(154, paramMap); 

        }

        @Override
        public boolean onLongClick(View v) {
            Map<String, Object> item = (Map<String, Object>) v.getTag();
            // Drops any pending menu request so repeated long clicks open only one popup.
            handler.removeMessages(0);
            handler.sendMessage(handler.obtainMessage(0, item));
            return true;
        }
    };

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
            case 0:
                showLongClickMenu((Map<String, Object>) msg.obj);
                break;
            }

        }

    };

    public void showLongClickMenu(final Map<String, Object> item) {
        // Computed but not used by the menu below.
        final boolean commonService = "0".equals(String.valueOf(item.get("common_service_flag")));
        final int resources[] = new int[]{R.drawable.relative_item_modify};
        final String strings[] = getResources().getStringArray(R.array.service_manager_longclick);

        mPopupMenu = new ListPopupMenu(this,
                String.valueOf(item.get("service_type_name")),
                0,
                resources,
                strings,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
                        // Only position 0 (add) has an action; any choice closes and clears the
                        // popup.
                        switch (position) {
                        
                        //添加
                        case 0:
                            Intent intent = new Intent(ServiceManagerActivity.this,
                                    AddRelativeByPhoneActivity.class);
                            // CLEAR_TOP reuses an existing AddRelativeByPhoneActivity in the task
                            // instead of stacking another.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra(AddRelativeByPhoneActivity.EXTRA_MODE, AddRelativeByPhoneActivity.MODE_SERVICE);
                            intent.putExtra("service_type", String.valueOf(item.get("service_type")));
                            intent.putExtra("service_type_name", (String)item.get("service_type_name"));
                            startActivity(intent);
                            break;

                        }
                        mPopupMenu.dismiss();
                        mPopupMenu = null;
                    }
        });
        mPopupMenu.show();

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
        }

    };

    @Override
    public int[][] getListeningServerMessages() {
        // Command 154 carries extra values (1, 1) that differ from 22's (0, 0); their meaning
        // comes from the base class.
        return new int[][] {
            { 154, 1, 1 },
            { 22, 0, 0 },
        };
    }

    @Override
    protected int getTitleId() {
        return R.string.service_manager;
    }

    @Override
    protected void init() {

        setContentView(R.layout.service_manage_list_activity);

        viewPager = (ViewPager)findViewById(R.id.service_types);
        viewPager.setOnPageChangeListener(pageChangeListener);

        pagerAdapter = new ServiceTypePagerAdapter(itemListener);

        ServerManager.sendRequest(22);
    }

    @Override
    protected void onPause() {
        // Sent every time the screen pauses, including when the add-relative screen is opened.
        ServerManager.sendRequest(153);
        super.onPause();
    }

    @Override
    public void onServerMessageReceived(int cmd, ServerMessage msg) {
        switch (cmd) {
        case 22:
            List<Map<String, Object>> datas = msg.getDataList();
            // A null or empty reply keeps the current pages and leaves the cache file unchanged.
            if (datas == null) {
                break;
            }
            if (datas.isEmpty()) {
                break;
            }
            
            // Saves the reply to the cache file before drawing it.
            FileStore.save("menu-service.data", datas);
            showServices(datas);
            break;
        case 154:
            // Any other result leaves the old checked states shown.
            if (1 == msg.getResult()) {
                ServerManager.sendRequest(22);
                return;
            }
            break;
        }
    }

    
}
