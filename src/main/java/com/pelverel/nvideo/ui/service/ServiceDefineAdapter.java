/*
 * Fills grid items from a list of maps, showing each entry's nickname, phone number and avatar.
 * getView reuses a recycled view when one is given, reaching its children through a ViewHolder
 * stored in the view's tag. The holder looks up each child lazily on first request and caches it
 * for later bindings.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;
import java.util.Map;

public class ServiceDefineAdapter extends AbstractBaseAdapter {

    public ServiceDefineAdapter(Context context, List<?> dataList) {
        super(context, dataList);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each entry must be a Map. String.valueOf turns a missing key into the text "null" rather
        // than failing.
        Map<String, Object> mRelative = (Map<String, Object>) mDataList
                .get(position);
        ViewHolder viewHolder;
        // Every view this adapter inflates gets a holder tag, which is what makes the cast in the
        // recycled branch valid.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.grid_manager_activity_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        /* setup name */
        TextView nameView = viewHolder.getName();
        String relativeName = String
                .valueOf(mRelative.get("relative_nickname"));
        nameView.setText(relativeName);
        /* setup phoneNumber */
        TextView phoneNumberview = viewHolder.getPhoneNumber();
        String relativeQid = String.valueOf(mRelative.get("relative_qid"));
        // Passes null flags, whereas the relative book passes each relative's stored flags.
        phoneNumberview.setText(ToolKit.getPhoneNumber(relativeQid, null));
        /* setup photo */
        ImageView photo = viewHolder.getPhoto();
        ImageView terminalType = viewHolder.getTerminalType();
        AvatarManager.setAvatar(photo, terminalType,
                String.valueOf(mRelative.get("relative_qid")), 0);
        return convertView;
    }

    /**
     * Each getter calls findViewById only until it gets a non-null view, then returns the cached
     * one. This saves repeated lookups when a view is rebound.
     */
    static class ViewHolder {
        private TextView name;

        private TextView phoneNumber;

        private ImageView photo;

        private ImageView terminalType;

        private View baseView;

        public ViewHolder(View baseView) {
            this.baseView = baseView;
        }

        public ImageView getTerminalType() {
            if (terminalType == null) {
                terminalType = (ImageView) baseView
                        .findViewById(R.id.terminal_type);
            }
            return terminalType;
        }

        public TextView getName() {
            if (name == null) {
                name = (TextView) baseView.findViewById(R.id.itemName);
            }
            return name;
        }

        public TextView getPhoneNumber() {
            if (phoneNumber == null) {
                phoneNumber = (TextView) baseView
                        .findViewById(R.id.phone_number);
            }
            return phoneNumber;
        }

        public ImageView getPhoto() {
            if (photo == null) {
                photo = (ImageView) baseView.findViewById(R.id.photo);
            }
            return photo;
        }
    }

}
