/*
 * Renders system-message maps as rows with an optional checkbox, a read or unread icon, a title
 * and a formatted publish date. Checkbox changes write "is_checked" back into the item map, so
 * selection lives in the shared data list and not in the views. Row clicks go to
 * SystemMsgFragment.getInstance().openMessage with the item and its position. getView expects
 * Boolean "is_enabled" and "is_checked", a String "type" and a Long "system_message_publish_date"
 * in every item.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.MapListAdapter;
import com.pelverel.nvideo.util.TimeFormats;

import java.util.List;
import java.util.Map;

public class SystemMsgAdapter extends MapListAdapter {

	/**
	 * @param context 上下文
	 * @param items 数据源
	 */
	public SystemMsgAdapter(Context context, List<?> items) {
		super(context, items);
	}

	/**
	 * 构建条目响应事件
	 * @return 响应监听器
	 */
	private View.OnClickListener createItemClickListener(final Map<String, Object> item, final int index) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening a message is handed to the shared fragment instance, with the adapter
				// position passed on as the index.
				SystemMsgFragment.getInstance().openMessage(item, index);
			}
		};
	}

	/**
	 * 构建多选事件
	 * @return 响应监听器
	 */
	private CompoundButton.OnCheckedChangeListener createCheckListener(final Map<String, Object> item) {

		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The state is stored in the item map, so it follows the data when rows are
				// recycled.
				item.put("is_checked", isChecked);
			};
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();

		// 条目view
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.system_msg_list_item, null);
		}

		// 获取数据源
		Map<String, Object> item = (Map<String, Object>) getItem(position);

		// 是否可多选
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
		// A recycled row still holds the previous item's listener; detaching it first stops the
		// setChecked calls below from writing into that other item's map.
		checkBox.setOnCheckedChangeListener(null);
		boolean isGroupAvailable = (Boolean) item.get("is_enabled");
		// INVISIBLE keeps the checkbox's space, so titles line up whether or not selection is
		// allowed.
		checkBox.setVisibility(isGroupAvailable ? View.VISIBLE : View.INVISIBLE);

		if (isGroupAvailable) {
			checkBox.requestFocus();

			// 是否选中
			if ((Boolean) item.get("is_checked")) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		}

		// 是否已读
		ImageView isReadImageView = (ImageView) convertView.findViewById(R.id.system_msg_state);
		// 消息标题控件
		TextView systemMsgTitle = (TextView) convertView.findViewById(R.id.system_msg_title);
		// 消息时间控件
		TextView systemMsgTime = (TextView) convertView.findViewById(R.id.system_msg_time);

		// 初始化图片方法
		String isRead = (String)item.get("type");
		// The icon is cleared, then set: a "type" of "0" picks the unread icon and any other value
		// the read one.
		isReadImageView.setImageResource(0);
		isReadImageView.setImageResource(isRead.equals("0") ? R.drawable.system_msg_unread: R.drawable.system_msg_readed);
		// 初始化消息标题
		systemMsgTitle.setText((String)item.get("system_message_title"));
		// 初始化消息时间
		Long time = (Long)item.get("system_message_publish_date");
		systemMsgTime.setText(TimeFormats.format(time, TimeFormats.getDefaultDateFormat()));

		View layoutView = convertView.findViewById(R.id.layout_view);
		// 绑定多选框和条目的响应事件
		checkBox.setOnCheckedChangeListener(createCheckListener(item));
		// The position is captured now, so a click reports the row's position at bind time.
		layoutView.setOnClickListener(createItemClickListener(item, position));

		// 标记
		convertView.setTag(position);

		return convertView;
	}
}
