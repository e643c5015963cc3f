/*
 * Lets the user pick one entry from a grid of relatives to bind to a service type, then closes.
 * The intent extras supply the service type, its display name and the list of relative maps that
 * fill the grid. A click opens a confirmation dialog whose OK button sends request 152 with the
 * type and the chosen relative_qid. The server's 152 reply finishes the screen. The last clicked
 * position is kept and reapplied on resume.
 */
package com.pelverel.nvideo.plugins.service;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.DialogFactory;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.StandardGridView;
import com.pelverel.nvideo.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置亲情号码
 */
public final class ServiceDefineActivity extends AbstractStandardActivity implements AdapterView.OnItemClickListener {
    private StandardGridView gridView;
    private String serviceType;
    private String serviceTypeName;
    private ServiceTypeGridAdapter adapter;
    /**
     * -1 means nothing has been clicked yet, and updateSelection then does nothing.
     */
    private int selectedPosition = -1;
    
    /**
     * Clamps the remembered position to the current item count; for example, position 5 with 3
     * items selects 2.
     */
    private void updateSelection() {
        if (adapter == null || -1 == selectedPosition) {
            return ;
        }

        int count = adapter.getCount();
        selectedPosition = Math.min(selectedPosition, count - 1);
        gridView.setSelection(selectedPosition);
    }
    
    /**
     * Replaced in init by the list from the extras; the adapter reads that same list.
     */
    private List<Map<String, Object>> relativeMatches = new ArrayList<Map<String, Object>>();

    @Override
    public int[][] getListeningServerMessages() {
        return new int[][] {
                { 152, 0, 0 },
        };
    }

    @Override
    protected int getTitleId() {
        return  R.string.service_define;
    }

    @Override
    protected void init() {
        
        setContentView(R.layout.service_define_activity);
        
        // Assumes the launcher always passes extras; all three keys are read without checks.
        Bundle data = getIntent().getExtras();
        serviceTypeName = data.getString("service_type_name");
        serviceType = data.getString("service_type");
        relativeMatches = (List<Map<String, Object>>) data.getSerializable("relative_match");
        gridView = (StandardGridView) findViewById(R.id.grid_manager_main_area);
        adapter = new ServiceTypeGridAdapter(this, relativeMatches);
        gridView.setAdapter(adapter);
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        Logger.log("ServiceDefineActivity", "onItemClick() " + position);
        selectedPosition  = position;

        // Captured final so the dialog's OK handler sends the relative from this click even if
        // another click follows.
        final Map<String, Object> item = (Map<String, Object>) gridView.getItemAtPosition(position);
        Resources res = getResources();
        mDialog = DialogFactory.create(ServiceDefineActivity.this,
                       org.fenvavia.ngn.R.drawable.icon,
                       res.getString(R.string.service_define_info, serviceTypeName),
                       R.string.tip,
                       new DialogInterface.OnClickListener() {
                           
                           @Override
                           public void onClick(DialogInterface dlg, int which) {
                               // Dismissed before sending; the screen stays open until the 152
                               // reply arrives.
                               dlg.dismiss();

                               HashMap<String, Object> paramMap = new HashMap<String, Object>();
                               paramMap.put("service_type", serviceType);
                               paramMap.put("relative_qid", (String)item.get("relative_qid"));
                               ServerManager.sendRequest(152, paramMap); 

                           }
                       },
                       new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dlg, int which) {
                               dlg.dismiss();
                           }
                       }, null);
    }

    @Override
    public void onServerMessageReceived(int cmd, ServerMessage msg) {
        switch (cmd) {
        case 152:
            // Any 152 reply closes the screen; its result is not checked.
            finish();
            break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSelection();
    }


}
