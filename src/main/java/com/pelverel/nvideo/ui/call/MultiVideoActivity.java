/*
 * Multi-party video screen that builds its video layout, adds quality and share buttons, and shows
 * remote members in a grid strip sized from the screen layouter. Picking a member rebuilds the
 * layout and view units, then refreshes the grid around that member's id. Many fields come from
 * the parent activity, and setGridView needs initViewUnit to have created mVideoScreenLayouter
 * first whenever isOnVideo is true.
 */
package com.pelverel.nvideo.ui.call;

import com.pelverel.nvideo.sip.VideoScreenLayouter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.tv.R;

import java.util.List;
import java.util.Map;

/**
 * 多人视频窗口
 */
public class MultiVideoActivity extends MultiVideoActivityAbstract implements AdapterView.OnItemClickListener{

    /**
     * Created anew by each initViewUnit call; setGridView reads its fullWidth and fullHeight.
     */
    private VideoScreenLayouter mVideoScreenLayouter;
	
    private Button qualityBtn;

    private Button showmeBtn;

    @Override
    protected void initViews() {
        super.initViews();

        if (!isMeetingCallRequest())// 非会议请求时初始化 AnyChat SDK
            initAnychatSDK(mCallMessage);
    }
    
    /**
     * 初始化视频布局文件
     */
    @Override
    protected void InitialLayout(){
    	super.InitialLayout();
        //视频父窗口布局
        mRoomLayout = (ViewGroup) findViewById(ResourceManager.getId("video_room_layout"));
        
        //清晰度切换按钮
        qualityBtn = (Button) findViewById(R.id.qualityBtn);
        qualityBtn.setOnClickListener(this);
        
        //共享按钮
        showmeBtn = (Button) findViewById(R.id.showmeBtn);
        showmeBtn.setOnClickListener(this);
        showButton();
    }

    
    /**
     * 设置视频画面成员列表
     */
    @Override
    protected void setGridView(){
    	if(isOnVideo){
    		// One grid column per remote member; a null member list gives zero columns.
    		int remoteSize = mRealRelativeData == null ? 0 : mRealRelativeData.size();
    		// UNSPECIFIED specs let bt_layout report its natural width before it is laid out.
    		int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            bt_layout.measure(w, h);//测量底部按钮布局宽度
    		int w_width = mVideoScreenLayouter.fullWidth - bt_layout.getMeasuredWidth();//宽度扣除底部按钮布局的宽度
    		// The strip fits five items, each 2 px narrower to leave room for the 2 px spacing: a
    		// strip 1000 px wide gives itemWidth 198, and with fullHeight 720, itemHeight = 198 *
    		// 720 / 1000 = 142.
    		itemWidth = w_width / 5 - 2;
    		itemHeight = itemWidth * mVideoScreenLayouter.fullHeight / w_width;
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w_width, LinearLayout.LayoutParams.MATCH_PARENT);
    		params.gravity = Gravity.BOTTOM | Gravity.RIGHT; //右下对齐
    		multiVideoGridView.setFocusable(true);
    		multiVideoGridView.setLayoutParams(params);  
    		multiVideoGridView.setColumnWidth(itemWidth);  
    		multiVideoGridView.setHorizontalSpacing(2);  
    		multiVideoGridView.setStretchMode(GridView.NO_STRETCH);
    		multiVideoGridView.setNumColumns(remoteSize); 
    		multiVideoGridView.setKeepScreenOn(true);
    	}
    }

    @Override
    protected void doVideoAndAudioOperation(Map<String, Object> videoDataMap) {
        
    }
    
  //未接通的会议请求只显示拒听与接听按钮，其余情况显示挂断、共享与清晰度按钮
    @Override
    protected void showButtonOrHide() {
    	// Starts from the in-call set of buttons, then swaps to refuse and answer only for an
    	// unanswered meeting request.
    	hungupBtn.setVisibility(View.VISIBLE);
    	showmeBtn.setVisibility(View.VISIBLE); //显示共享按钮
    	qualityBtn.setVisibility(View.VISIBLE); //显示清晰度按钮
    	refuseBtn.setVisibility(View.GONE);
    	responseBtn.setVisibility(View.GONE);
    	if(!isOnVideo && this.isMeetingCallRequest()){
        	refuseBtn.setVisibility(View.VISIBLE);
        	responseBtn.setVisibility(View.VISIBLE);
        	hungupBtn.setVisibility(View.GONE);
        	showmeBtn.setVisibility(View.GONE); //隐藏共享按钮
        	qualityBtn.setVisibility(View.GONE); //隐藏清晰度按钮
    	}
    }

    
    @Override
    public void onClick(View v) {
    	super.onClick(v);
        // Handles no ids itself; every click is handled by the parent's onClick.
        switch (v.getId()) {
            default:
                break;
        }
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        @SuppressWarnings("unchecked")
        Map<String,Object> map = (Map<String,Object>) multiVideoAdapter.getItem(position);
        
        InitialLayout();
        initViewUnit();
        multiVideoAdapter = null;
        // The member id is read from the item map's "relative_id" and parsed through its string
        // form, so a non-numeric value throws NumberFormatException.
        refreshGridView(Integer.valueOf(String.valueOf(map.get("relative_id"))));
        // Focus goes to the hang-up button after the rebuild.
        hungupBtn.requestFocus();
    }
    
    @Override
    protected void initViewUnit() {
    	// String.valueOf turns a missing "data_splitor" entry into the text "null" rather than
    	// failing.
    	String splitor = String.valueOf(mVideoDataMap.get("data_splitor"));//splitor 切割类型
    	mVideoScreenLayouter = new VideoScreenLayouter(this, mRoomLayout, mBgSurfaceView, h_scroll_view, splitor);
		@SuppressWarnings("unchecked")
		List<String> layoutList = (List<String>) mVideoDataMap.get("list_of_screen_layout");
		// Without a "list_of_screen_layout" entry no view units are added.
		if(layoutList != null){
			for (int i = 0; i < layoutList.size(); i++) {
				//创建视图单元
				mVideoScreenLayouter.addLayoutElement(layoutList.get(i));
			}
		}
    }
}
