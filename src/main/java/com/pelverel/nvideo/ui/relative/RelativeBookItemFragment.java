/*
 * Shows one relative record on a pager page, using the record pair set by setRelativePair; the
 * primary record is preferred over the secondary for name, number and icon. onCreate reads the
 * page position from the "index" and "current_page" arguments. The item view is marked selected
 * when the two are equal, and setCurrentPage updates that mark on a view that already exists.
 */
package com.pelverel.nvideo.ui.relative;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

public class RelativeBookItemFragment extends Fragment {
    
    /**
     * Must be set with setRelativePair before onCreateView runs; with both records null, bindInfo
     * draws nothing.
     */
    private RecordInfo primaryInfo;
    private RecordInfo secondaryInfo;    
    private int currentPage;
    private int index;
    
    private void bindInfo(View frame) {
        
        Bundle args = getArguments();
        // Without arguments nothing is bound, even when a pair was set.
        if (args == null) {
            return;
        }
        
        RecordInfo info = null;
        if (primaryInfo != null) {
            info = primaryInfo;
        } else if (secondaryInfo != null) {
            info = secondaryInfo;
        }
        
        if (info != null) {            
            View itemView = frame.findViewById(R.id.relative_info);
            // 加载数据
            ImageView photo = (ImageView) itemView.findViewById(R.id.relative_photo);
            TextView name = (TextView) itemView.findViewById(R.id.relative_name);
            TextView phoneNumber = (TextView) itemView.findViewById(R.id.relative_phone_number);
            
            // 值
            String qid = info.getQid();
            String relative_name = info.getRelativeName();
            int flags = info.getFlags();
            int type = info.getRelativeType();
            String phone_number = ToolKit.formatNumber(info.getDisplayLabel(), qid, flags, type);
            name.setText(relative_name);                
            phoneNumber.setText(phone_number);
            
            boolean specialIcon = AvatarManager.applyStaticIcon(photo, qid, flags, type);
            // 显示头像                
            if (!specialIcon) {
                long lastModified;
                long id;
                String newQid;
                // With both records present, the avatar comes from the secondary only when the
                // primary's created time is 0 and the secondary's is not. For example, times 0 and
                // 1500 use the secondary id, qid and 1500; times 0 and 0 use the primary.
                if (primaryInfo != null && secondaryInfo != null) {
                    long timeCreated1 = primaryInfo.getCreatedTime();
                    long timeCreated2 = secondaryInfo.getCreatedTime();
                    if (timeCreated1 == 0 && timeCreated2 != 0) {
                        id = secondaryInfo.getId();
                        newQid = secondaryInfo.getQid();
                        lastModified = timeCreated2;
                    } else {
                        id = primaryInfo.getId();
                        newQid = primaryInfo.getQid();
                        lastModified = timeCreated1;
                    }
                    
                    AvatarManager.getInstance().displayAvatarWithOptions(photo, id, 
                            newQid, lastModified, true, true);
                    
                } else {
                    System.out.println("case 2");
                    lastModified = info.getCreatedTime();
                    id = info.getId();
                    
                    AvatarManager.getInstance().displayAvatarWithOptions(photo, id, 
                            qid, lastModified, true, true);
                }
            }
        }
    }
    
    private void updateSelected(View frame) {
        boolean isSeleceted = (currentPage == index);
        View itemView = frame.findViewById(R.id.relative_info);
        itemView.setSelected(isSeleceted);
    }
    
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        // getView is null before onCreateView or after the view is destroyed; the page is still
        // stored, and bindPage applies it when the view is next created.
        View view = getView();
        if (view != null) {
            updateSelected(view);
        }
    }
    
    public void bindPage(View frame) {
        bindInfo(frame);
        // Stores the page index on the frame under the R.id.index key.
        frame.setTag(R.id.index, index);
        updateSelected(frame);
    }
    
    public void setRelativePair(RecordInfo primary, RecordInfo secondary) {
        this.primaryInfo = primary;
        this.secondaryInfo = secondary;
    }
    
    public RecordInfo[] getRelativePair() {
        return new RecordInfo[] {primaryInfo, secondaryInfo};
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            index = bundle.getInt("index");
            currentPage = bundle.getInt("current_page");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View frame = inflater.inflate(R.layout.relative_book_item_fragment, null);
        
        // 加载亲友数据
        bindPage(frame);
        
        return frame;
    }
}
