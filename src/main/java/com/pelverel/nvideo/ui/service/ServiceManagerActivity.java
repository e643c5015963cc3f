/*
 * Lists services in a pager and lets the user switch each one in or out of the common set.
 * initViews requests the list with code 22, and the reply is saved to menu-service.data and shown
 * through showServices. A click sends code 154 with the new state, and a reply whose code is 1
 * requests the list again so the pages are rebuilt from the server's data. A long press posts the
 * service map to the handler, which opens a popup menu leading to AddRelativeByPhoneActivity, and
 * onPause sends code 153.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.GridPopupMenu;
import com.pelverel.nvideo.ui.widget.PageListenerAdapter;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.ui.widget.ZoomScaleEffect;
import com.pelverel.nvideo.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceManagerActivity extends AbstractStandardActivity {

    private ViewPager pager;
    private ServicesPagerAdapter adapter;
    /**
     * The activity's own copy of the last list, handed to the adapter.
     */
    private List<Map<String, Object>> services = new ArrayList<Map<String, Object>>(); 
    
	@Override
	protected void initViews() {
		setContentView(R.layout.service_manage_list_activity);
		pager = (ViewPager) findViewById(R.id.service_types);
		pager.setOnPageChangeListener(pageListener);
		// Created before any data arrives, and attached to the pager only in showServices.
		adapter = new ServicesPagerAdapter(itemListener);
        ServerMessageDispatcher.sendMessage(22);
	}

	@Override
	protected void onPause() {
		// Sent before super.onPause, every time the screen leaves the foreground.
		ServerMessageDispatcher.sendMessage(153);
		super.onPause();
	}
	
	@Override
	protected int getTitleResId() {
		return R.string.service_manager;
	}

	@Override
	public void onServerMessage(int resultCode, ServerMessage msg) {
        switch (resultCode) {
        case 154:
            // Only code 1 counts as success and triggers a reload; any other code leaves the pages
            // as they are.
            if (1 == msg.getCode()) {
                ServerMessageDispatcher.sendMessage(22);
            }
            break;
        case 22:
            List<Map<String, Object>> o = msg.getDataAsMapList();
            // A null or empty list is neither saved nor shown, so the previous pages stay.
            if (o != null && !o.isEmpty()) {
                FileUtils.saveMenu("menu-service.data", o);
                showServices(o);
            }
            break;
        default:
            break;
        }
	}

	@Override
	public int[][] getMethodCodes() {
		// Registers the two codes handled in onServerMessage.
		return new int[][] {
				{154, 1, 1},
				{22, 0, 0},
		};
	}

    private PageListenerAdapter.Listener itemListener = new PageListenerAdapter.Listener() {
        // The two effects are shared by every cell: enlarge grows from 1 to 1.2 on focus gain and
        // shrink returns from 1.2 to 1 on focus loss.
        private ZoomScaleEffect enlarge = new ZoomScaleEffect(1f, 1.2f);
        private ZoomScaleEffect shrink = new ZoomScaleEffect(1.2f, 1f);

        @SuppressWarnings("unchecked")
        @Override
        public void onViewClick(View view) {
            // The clicked view must implement Checkable and carry its service map as its tag.
            boolean rollback = ((Checkable)view).isChecked();
            Map<String, Object> map = (Map<String, Object>)view.getTag();

            // When the cell is checked and the adapter already counts 3 or more selected, only a
            // toast is shown and nothing is sent. For example, with 3 selected, a checked cell is
            // blocked.
            if (rollback == true && adapter.getSelectedCount() >= 3) {
                ToastUtils.show(getResources().getString(R.string.service_num, 3));
                return;
            }
            
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("service_type", String.valueOf(map.get("service_type")));
            // Sends state 1 when the cell is checked and 0 otherwise.
            params.put("state", String.valueOf(rollback == true ? 1 : 0));
            ServerMessageDispatcher.sendMessage(154, params);
        }

        @Override
        public boolean onViewKey(View v, int keyCode, KeyEvent event) {
            // Returns false, so every key event continues to default handling.
            return false;
        }

        @Override
        public void onViewFocusChange(View v, boolean hasFocus) {
            v.setSelected(hasFocus);
            ZoomScaleEffect effect = hasFocus ? enlarge : shrink;
            // The shared effect is reset and reattached before each start because the same
            // instance serves whichever cell changed focus.
            effect.reset();
            effect.attach(v.findViewById(R.id.scale_container));
            effect.start();
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onViewLongClick(View view) {
            Map<String, Object> map = (Map<String, Object>)view.getTag();

            // Removing a pending message first means a burst of long presses opens the menu for
            // the last one only.
            handler.removeMessages(0);
            handler.sendMessage(handler.obtainMessage(0, map));
            return true;
        }
    };

    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                showServiceMenu((Map<String, Object>)msg.obj);
                break;
            }
        };
    };

    public void showServiceMenu(final Map<String, Object> serviceInfo) {
        boolean isCommon = "0".equals(String.valueOf(serviceInfo.get("common_service_flag")));
        int iconsForCommon[] = {
                R.drawable.relative_item_modify,
        };
        // The menu pairs the single icon with the strings from service_manager_longclick.
        String textsForCommon[] = getResources().getStringArray(R.array.service_manager_longclick);
        // Kept in the inherited progressDialog field and cleared after any item is chosen.
        progressDialog = new GridPopupMenu(this,
                String.valueOf(serviceInfo.get("service_type_name")),
                0, iconsForCommon, textsForCommon, 
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                        // Only item 0 starts another screen; any other item just closes the menu.
                        case 0:
                            // 添加点绑定家庭成员的界面
                            Intent intent  = new Intent(ServiceManagerActivity.this, AddRelativeByPhoneActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra(AddRelativeByPhoneActivity.EXTRA_TYPE, 
                                    AddRelativeByPhoneActivity.TYPE_SERVICE);
                            intent.putExtra("service_type", String.valueOf(serviceInfo.get("service_type")));
                            // service_type_name must be a String or absent, or this cast throws.
                            intent.putExtra("service_type_name", (String) serviceInfo.get("service_type_name"));
                            startActivity(intent);
                            break;
                        }
                                                
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                });
        progressDialog.show();
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
        }
    };
        
    /**
     * Replaces the kept list, marks each service selected when its common_service_flag reads "1"
     * (for example, "0" or a missing flag leaves it unselected), and only then sets the adapter on
     * the pager.
     */
    private void showServices(List<Map<String, Object>> l) {
    	services.clear();
    	services.addAll(l);
    	adapter.setServices(services);
		for (Map<String, Object> svr : l) {
			boolean selected = "1".equals(String.valueOf(svr.get("common_service_flag")));
			adapter.setSelected(String.valueOf(svr.get("service_type")), selected);
		}
		pager.setAdapter(adapter);
    }
    
}
