/*
 * Lets the user choose a number of renewal months, gets a server-priced total and submits the
 * order. initViews parses the unit price passed by RenewActivity. Choosing a month in the dialog
 * shows a local subtotal, sends request 139 and disables submit. Response 139 supplies the
 * discount and the payable amount, then re-enables submit. Submitting sends request 131, and its
 * response opens RenewOrderPayActivity with the order fields and the last priced amount, then
 * finishes this screen.
 */
package com.pelverel.nvideo.ui.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class RenewOrderSubmitActivity extends AbstractStandardActivity
        implements View.OnClickListener {
    private TextView titleView4;
    private TextView subtotalView;
    private TextView discountView;
    private TextView totalView;

    private TextView monthView;
    private Button submitButton;

    /**
     * Unit price parsed from the launching intent and used for the local subtotal and the
     * submitted price.
     */
    private double unitPrice;
    /**
     * Payable amount from the latest response 139. It is 0 until that response arrives and is what
     * the pay screen receives.
     */
    private double payMoney;
    private String[] monthNames;

    /**
     * -1 means no month chosen yet. The month count sent and shown is always this index plus one,
     * so index 0 is one month.
     */
    private int selectedMonthIndex = -1;

    @Override
    public void onServerMessage(int methodCode, ServerMessage message) {
        // The map is read once, before the switch, for both response codes.
        Map<?, ?> dataMap = message.getObjectAsMap();

        switch (methodCode) {
            case 131: {
                Intent intent = new Intent();

                // The amount comes from the field set by the last response 139, not from response
                // 131.
                intent.putExtra("user_renewals_pay_money", payMoney);
                intent.putExtra("user_renewals_orderno",
                        String.valueOf(dataMap.get("user_renewals_orderno")));
                intent.putExtra("user_renewals_order_name",
                        String.valueOf(dataMap.get("user_renewals_order_name")));
                intent.putExtra("alpay_order_url",
                        String.valueOf(dataMap.get("alpay_order_url")));
                intent.setClass(this, RenewOrderPayActivity.class);
                startActivity(intent);

                // Finishing removes this form from the back stack, so leaving the pay screen does
                // not return to it.
                finish();
                break;
            }
            case 139: {
                // Submit is enabled only after pricing, so the months sent on submit match the
                // amount held in payMoney.
                submitButton.setEnabled(true);
                submitButton.requestFocus();

                discountView.setText(getResources().getString(
                        ResourceIds2.getStringId("renew_discount_content"),
                        dataMap.get("cdkey_renewals_discount")));
                // A missing key becomes the text "null" through String.valueOf, and
                // Double.parseDouble throws on it.
                payMoney = Double.parseDouble(String.valueOf(dataMap
                        .get("user_renewals_pay_money")));
                totalView.setText(getResources().getString(
                        ResourceIds2.getStringId("renew_total_content"),
                        (selectedMonthIndex + 1), payMoney));
                break;
            }
        }

        // Progress is hidden after either response.
        hideProgress();
    }

    @Override
    public int[][] getMethodCodes() {
        return new int[][] {
                {
                        139, 0, 0
                },
                {
                        131, 0, 0
                },
        };
    }

    @Override
    protected void initViews() {
        setContentView(ResourceIds2.getLayoutId("os_renew_submit_order_activity"));

        // The extra must be numeric text; a null extra or the text "null" makes Double.valueOf
        // throw and stops initViews.
        unitPrice = Double.valueOf(getIntent().getStringExtra("cdkey_renewals_price"));

        titleView4 = (TextView)findViewById(ResourceIds2.getIdId("tv1"));
        titleView4.setText(getResources().getString(
                ResourceIds2.getStringId("renew_price_content"), unitPrice));
        monthView = (TextView) findViewById(ResourceIds2.getIdId("tv2"));
        subtotalView = (TextView) findViewById(ResourceIds2.getIdId("tv3"));
        discountView = (TextView) findViewById(ResourceIds2.getIdId("tv4"));
        totalView = (TextView) findViewById(ResourceIds2.getIdId("tv5"));
        submitButton = (Button) findViewById(ResourceIds2.getIdId("submit_order"));
        submitButton.setOnClickListener(this);
        monthView.setOnClickListener(this);

        // Focus starts on the month view because submit is disabled until a month is priced.
        monthView.setFocusable(true);
        monthView.requestFocus();
        submitButton.setEnabled(false);
        // Array order defines the month count: item i stands for i + 1 months.
        monthNames = getResources().getStringArray(
                ResourceIds2.getArrayId("renew_mouths"));
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds2.getStringId("renew_submit_orders");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == ResourceIds2.getIdId("submit_order")) {
            Map<String, Object> params = new HashMap<String, Object>();

            // For index 5 this sends "6".
            params.put("user_renewals_months",
                    String.valueOf((selectedMonthIndex + 1)));
            params.put("cdkey_renewals_price",String.valueOf(unitPrice));

            ServerMessageDispatcher.sendMessage(131,
                    params);

            showProgress();
            // loadingText is inherited and is retitled after showProgress so the order submission
            // shows its own label.
            loadingText.setText(ResourceIds2.getStringId("renew_submit_orders"));
        } else if (viewId == ResourceIds2.getIdId("tv2")) {
            dialog = new CustomAlertDialog.Builder(this)
                    .setTitle(ResourceIds2.getStringId("please_select"))
                    .setCustomViewResource(ResourceIds2.getLayoutId("os_list_dialog"))
                    .setSingleChoiceItems(monthNames,
                            selectedMonthIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    selectedMonthIndex = which;

                                    monthView.setText(monthNames[which]);

                                    int months = (selectedMonthIndex + 1);

                                    // Subtotal is local: unitPrice 30.0 with index 2 gives months
                                    // 3 and 3 × 30.0 = 90.0, while the discounted total waits for
                                    // the server.
                                    subtotalView.setText(getResources().getString(
                                            ResourceIds2.getStringId("renew_subtotal_content"),
                                            months * unitPrice));

                                    Map<String, Object> params = new HashMap<String, Object>();

                                    params.put("user_renewals_months",
                                            String.valueOf(months));

                                    // Every choice sends a new request 139, including a repeat of
                                    // the same month.
                                    ServerMessageDispatcher.sendMessage(139,
                                            params);

                                    // Submit is disabled until the new response 139 so a stale
                                    // payMoney cannot be submitted.
                                    submitButton.setEnabled(false);
                                    showProgress();
                                    dialogInterface.dismiss();
                                }
                            }).show();
        }
    }
}
