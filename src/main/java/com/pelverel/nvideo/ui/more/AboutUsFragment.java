/*
 * Fragment form of the about screen, building the same version text, agreement link and debug-info
 * checkbox from R ids. Non-release builds also show the server host and the device's local IP in
 * the version text. One configured service company also gets a button that opens the system
 * accessibility settings.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.ToolKit;

public class AboutUsFragment extends MenuMoreSubFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout parameters from the XML are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.os_more_aboutus_activity, null);
        TextView version = (TextView) view.findViewById(R.id.version_textview);
        String versionName = getResources().getString(R.string.version_code);
        versionName += AppConfig.getVersionName();
        if (!AppConfig.release) {
            versionName += " " + getResources().getString(R.string.version_suffix_test);
            // After the test suffix the text ends as the host, a slash, then the local address.
            versionName += " " + AppConfig.getServerHost() + "/" + ToolKit.getLocalIpAddress();
        }
        version.setText(versionName);

        TextView protocolView = (TextView) view.findViewById(R.id.protocol_textview);
        protocolView.setOnClickListener(this);
        protocolView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.show_video_debug_info);
        checkBox.setChecked(AppState.load().showVideoDebugInfo);
        checkBox.setOnCheckedChangeListener(this);
        // 特定服务厂商时，显示辅助功能打开按钮
        if (AppConfig.isServiceCompany("YTONG")) {
            Button btnStart = (Button) view.findViewById(R.id.btn_start);
            btnStart.setVisibility(View.VISIBLE);
            btnStart.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        if (R.id.show_video_debug_info == viewId) {
            // This is the same AppState flag as the activity's checkbox, so both screens read the
            // saved value.
            AppState.load().showVideoDebugInfo = isChecked;
            AppState.save();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.protocol_textview == viewId) {
            Intent nIntent = new Intent(getActivity(), AgreementActivity.class);
            nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(nIntent);
        } else if (R.id.btn_start == viewId) {
            openAccessibilitySettings();
        }
    }

    // 打开手机辅助功能
    private void openAccessibilitySettings() {
        // Any exception from starting settings, such as no activity able to handle the intent, is
        // printed and skipped, and the toast shows only after a successful start.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
            ToastUtils.showToast(R.string.setting_open);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
