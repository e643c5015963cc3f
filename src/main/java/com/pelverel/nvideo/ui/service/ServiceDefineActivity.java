/*
 * Lets the user pick one relative from a grid to receive a service type. initViews reads the
 * service type, its display name and the candidate relatives from the intent extras and shows them
 * through RelativeGridAdapter. A click asks for confirmation and then sends code 152 with the type
 * and the chosen qid, and the code 152 reply closes the activity. selectedPosition remembers the
 * last click so onResume can restore the grid selection.
 */
package com.pelverel.nvideo.ui.service;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.StandardGridView;
import com.pelverel.nvideo.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceDefineActivity extends AbstractStandardActivity implements AdapterView.OnItemClickListener {
    private RelativeGridAdapter adapter;
    private StandardGridView gridView;
    private String serviceTypeName;
    private String serviceType;
    /**
     * -1 means nothing has been clicked yet, and clampSelection leaves the grid alone in that
     * case.
     */
    private int selectedPosition = -1;
    private List<Map<String, Object>> relatives = new ArrayList<Map<String, Object>>();
    
	@SuppressWarnings("unchecked")
	@Override
	protected void initViews() {
		setContentView(R.layout.service_define_activity);
		// The intent must carry extras, or the getString calls below throw.
		Bundle bundle = getIntent().getExtras();
		serviceTypeName = bundle.getString("service_type_name");
		serviceType = bundle.getString("service_type");
		// The extra must hold a List of String-keyed maps, since the cast is unchecked.
		relatives = (List<Map<String, Object>>) bundle.getSerializable("relative_match");
		gridView = (StandardGridView) findViewById(R.id.grid_manager_main_area);
        adapter = new RelativeGridAdapter(this, relatives);
        gridView.setAdapter(adapter);
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(this);
	}

	@Override
	protected int getTitleResId() {
		return R.string.service_define;
	}

    /**
     * 把最新的服务选择项设置到界面上.
     */
    private void clampSelection() {
        // Keeps the remembered selection within the current item count. For example, position 5
        // with 3 items becomes 2 and is selected.
        if (adapter == null || -1 == selectedPosition)
            return;

        int itemCount = adapter.getCount();
        if (selectedPosition < itemCount) {
            gridView.setSelection(selectedPosition);
        }
        else {
            selectedPosition = itemCount - 1;
            gridView.setSelection(selectedPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        clampSelection();
    }
    
	@Override
	public void onServerMessage(int resultCode, ServerMessage msg) {
		// Any code 152 reply closes the screen regardless of its content, and other codes are
		// ignored.
		if (152 == resultCode) {
			finish();
		}
	}

	@Override
	public int[][] getMethodCodes() {
		return new int[][] {
				{152, 0, 0}
		};
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppLog.debug("ServiceDefineActivity", "onItemClick() " + position);
		selectedPosition = position;
		// Held final so the confirm listener can read the clicked relative's qid later.
		final Map<String, Object> item = (Map<String, Object>) gridView.getItemAtPosition(position);
		// Stored in the inherited dialog field; the positive listener sends the request and the
		// negative one only dismisses.
		dialog = UiHelper.createDialog(this, org.fenvavia.ngn.R.drawable.icon,
				getResources().getString(R.string.service_define_info, serviceTypeName),
				R.string.tip,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("service_type", serviceType);
						// relative_qid must be a String or absent, or the cast throws.
						params.put("relative_qid", (String)item.get("relative_qid"));
						// The screen stays open until the server's code 152 reply arrives.
						ServerMessageDispatcher.sendMessage(152, params);
					}
				}, 
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				}, null);
		
	}
	
}
