/*
 * Turns a list of per-contact maps into checkable rows showing a name, an optional number line, a
 * checkbox and an avatar, plus a section letter header when a side bar is present. Each row reads
 * its data from string keys in its map, such as relative_name, is_checked, flags and first_letter.
 * getFirstChar gives the base class the first letter for a position. getView reuses or inflates
 * the row layout and then fills each view from that row's map. The checkbox listener and the
 * avatar manager are shared by all rows.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 封装选择列表项的Adapter */
public class MultiSelectionListAdapter extends AbstractBaseAdapterOfSectionIndexer {
    /**
     * Attached to every row's checkbox; since each checkbox is tagged with its row map, the
     * listener can reach that row's data through getTag.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener; // checkbox变化的后续处理接口。
    /**所属的布局文件*/
    private int mLayoutId;
    
    /**
     * Singleton used to load avatar images asynchronously once a download address is known.
     */
    private AvatarManager avatarManager;
    
    private boolean hadSideBar;  //界面是否有侧面的列表
    
    public MultiSelectionListAdapter(Context context, int layout, List<?> data, 
            CompoundButton.OnCheckedChangeListener changeListener, boolean hasSideBar) {
        super(context,data);
        mLayoutId = layout;
        checkedChangeListener = changeListener;
        avatarManager = AvatarManager.getInstance();
        hadSideBar = hasSideBar;
    }

    @Override
    protected char getFirstChar(int position) {
        // Each row map must hold a non-empty String under first_letter, otherwise the cast or
        // charAt(0) throws.
        Map<String, Object> relative = (Map<String, Object>) mDataList.get(position);
        return ((String) relative.get("first_letter")).charAt(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getCount() == 0) {
            return null;
        }

        HashMap<String, Object> relative = (HashMap<String, Object>) this.getItem(position);

        // A recycled row already contains the views and is only refilled; a new one is inflated
        // once.
        if (convertView == null) {
            // Inflate the passed in layout id
            final LinearLayout itemLayout = new LinearLayout(mContext);
            // Because a root is given, inflate attaches the layout to itemLayout and returns
            // itemLayout, so the row view is that LinearLayout wrapper.
            convertView = mInflater.inflate(mLayoutId, itemLayout);
        }

        // Set data in to more items
        TextView item_name = (TextView) convertView.findViewById(ResourceManager.getId("item_name"));
        TextView item_qid = (TextView) convertView.findViewById(ResourceManager.getId("item_qid"));
        CheckBox checkBox = (CheckBox) convertView.findViewById(ResourceManager.getId("check_box"));
        // The listener is attached before setChecked, so restoring the state of a recycled row can
        // invoke it with this row's map as tag.
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
        checkBox.setTag(relative);
        // Unboxing requires every map to hold a non-null Boolean under is_checked.
        boolean is_checked = (Boolean) relative.get("is_checked");
        checkBox.setChecked(is_checked);
        String name = (String) relative.get("relative_name");
        // An empty or missing relative_name falls back to relative_nickname; for example, "" with
        // nickname "Kai" shows "Kai".
        if (null == name || "".equals(name)) {
            name = (String) relative.get("relative_nickname");
        }
        item_name.setText(name);
        String qID = (String) relative.get("relative_qid");
        // 布局中可能没有显示qid的TextView
        if (item_qid != null) {
            // The number text is derived from the qid together with the row's flags.
            item_qid.setText(ToolKit.getPhoneNumber(qID, (Integer) relative.get("flags")));
        }

        if(hadSideBar)
        {
            TextView tvLetter = (TextView) convertView.findViewById(ResourceManager.getId("catalog"));
            int section = getSectionForPosition(position);
            // The letter is shown only on the first row of its section; later rows of the same
            // section hide it with GONE, so no space is left.
            if (position == getPositionForSection(section)) {
                tvLetter.setVisibility(View.VISIBLE);
                tvLetter.setText((String) relative.get("first_letter"));
            }
            else {
                tvLetter.setVisibility(View.GONE);
            }
        }
 
        Integer flags = (Integer) relative.get("flags");
        Long friendHeadPicLastModifyTime = (Long) relative.get("avatar_last_modified_time");

        // 设置头像与终端类型
        ImageView avatar = (ImageView) convertView.findViewById(ResourceManager.getId("photo"));
        ImageView terminalView = (ImageView) convertView.findViewById(ResourceManager.getId("terminal_type"));
        // 布局中可能没有avatar和terminalView
        if (avatar != null && terminalView != null) {
            // Missing flags are passed as 0.
            AvatarManager.setAvatar(avatar, terminalView, qID, ((flags == null) ? 0 : flags));
        }

        // A download is started only for a non-null, nonzero modification time; relative_id may be
        // any type whose toString parses as a long.
        if (friendHeadPicLastModifyTime != null && 0 != friendHeadPicLastModifyTime) {
            long friendRelativeId = Long.parseLong(relative.get("relative_id").toString());
            String url = ConfigOfApplication.getDownLoadAddress(friendRelativeId, friendHeadPicLastModifyTime);
            avatarManager.showImageAsynOrNot(avatar, url, qID, friendHeadPicLastModifyTime);
        }

        return convertView;
    }

}
