/*
 * Shows the user's current key dates, remaining days and renewal price, and leads on to the order
 * submit screen. Each time the activity resumes it sends request 134. onServerMessage fills the
 * four text views from the response map and keeps the price text. The renew button stays disabled
 * until that response arrives, and clicking it passes the stored price to
 * RenewOrderSubmitActivity.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.Map;

public class RenewActivity extends AbstractStandardActivity implements View.OnClickListener {
    private TextView cdkeyDateView;
    private TextView deadlineDateView;
    private TextView remainingDaysView;
    private TextView priceView;
    /**
     * Price text taken from response 134. It stays null until the first response and is forwarded
     * unchanged as the cdkey_renewals_price extra.
     */
    private String cdkeyRenewalsPrice;
    private Button renewButton;

    @Override
    public void onServerMessage(int methodCode, ServerMessage message) {
        // Progress is hidden for every response code, not only 134.
        hideProgress();
        switch (methodCode) {
        case 134: {
            renewButton.setEnabled(true);
            Map<String, Object> userMap = message.getObjectAsMap();
            cdkeyDateView.setText(String.valueOf(userMap
                    .get("user_user_cdkey_date")));
            deadlineDateView.setText(String.valueOf(userMap
                    .get("user_cdkey_deadline_date")));
            remainingDaysView.setText(getResources().getString(
                    ResourceIds2.getStringId("renew_usable_days_content"),
                    String.valueOf(userMap.get("user_cdkey_deadline_date_count"))));
            // String.valueOf turns a missing key into the text "null", and that text is what gets
            // forwarded to the submit screen.
            cdkeyRenewalsPrice = String.valueOf(userMap
                    .get("cdkey_renewals_price"));
            priceView.setText(getResources().getString(
                    ResourceIds2.getStringId("renew_price_content"), cdkeyRenewalsPrice));
            break;
        }
        }
    }

    @Override
    public int[][] getMethodCodes() {
        return new int[][] {
                {
                    134, 0, 0
                },
        };
    }

    @Override
    protected void initViews() {
        setContentView(ResourceIds2.getLayoutId("os_renew_activity"));
        cdkeyDateView = (TextView) findViewById(ResourceIds2.getIdId("tv1"));
        deadlineDateView = (TextView) findViewById(ResourceIds2.getIdId("tv2"));
        remainingDaysView = (TextView) findViewById(ResourceIds2.getIdId("tv3"));
        priceView = (TextView) findViewById(ResourceIds2.getIdId("tv4"));
        renewButton = (Button) findViewById(ResourceIds2.getIdId("renew"));
        renewButton.setOnClickListener(this);
        // The button is disabled here and enabled only by response 134, so a click cannot forward
        // a price that was never loaded.
        renewButton.setEnabled(false);

        showProgress();
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds2.getStringId("renew");
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("cdkey_renewals_price", cdkeyRenewalsPrice);
        intent.setClass(this, RenewOrderSubmitActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request is sent again on every resume, so the values refresh after returning from
        // the order screens.
        ServerMessageDispatcher.sendMessage(134);
    }
}
