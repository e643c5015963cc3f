/*
 * Shows a renewal order received from RenewOrderSubmitActivity and runs its Alipay payment.
 * initViews reads the order number, name, amount and Alipay order string from the intent and
 * builds a one-row payment type list. Clicking row 0 runs the payment call on a new thread, which
 * posts the result string to resultHandler as message code 1 on the main thread. The handler
 * parses it with PayResult, shows a toast by status and, for the success and failure branches,
 * reports the state to the server through request 133.
 */
package com.pelverel.nvideo.ui.more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenewOrderPayActivity extends AbstractStandardActivity implements
        AdapterView.OnItemClickListener {
    private TextView titleView3;
    private TextView nameView;
    private TextView priceView;
    private TextView totalView;

    private ListView payTypeList;

    /**
     * Order number from the launching intent. reportPayState sends it back, so initViews must set
     * it before any payment result arrives.
     */
    private String orderNo;
    private String alipayOrderUrl;

    /**
     * The three arrays are parallel: index i of images, names and contents forms list row i, and
     * the row position handled in onItemClick picks the payment method, so position 0 is Alipay.
     */
    private int[] payTypeImages = new int[] {
        ResourceIds2.getDrawableId("alipay")
    };
    private int[] payTypeNames = new int[] {
        ResourceIds2.getStringId("renew_pay_type_alipay")
    };
    private int[] payTypeContents = new int[] {
        ResourceIds2.getStringId("renew_pay_type_alipay_content")
    };

    /**
     * The Handler is created on the main thread with its looper, so handleMessage runs on the UI
     * thread and can show toasts for results produced on the payment thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // msg.obj holds the raw result string from the payment thread. parse must run
                    // before getResultStatus is read.
                    PayResult payResult = new PayResult((String) msg.obj);

                    payResult.parse();

                    String resultStatus = payResult.getResultStatus();

                    // TextUtils.equals accepts a null status without throwing, so a null or
                    // unrecognised status reaches the final branch and is reported as state 0.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        reportPayState(1);
                        ToastUtils.showToast(ResourceIds2.getStringId("renew_pay_success"));
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // This status only shows a toast; nothing is reported to the server.
                        ToastUtils.showToast(ResourceIds2.getStringId("renew_pay_on"));
                    } else {
                        ToastUtils.showToast(ResourceIds2.getStringId("renew_pay_fail"));
                        reportPayState(0);
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    /**
     * Sends request 133 with the order number and the state as text: "1" from the success branch,
     * "0" from the failure branch. onServerMessage ignores the response.
     */
    private void reportPayState(int state) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("user_renewals_orderno", orderNo);
        params.put("state", String.valueOf(state));

        ServerMessageDispatcher.sendMessage(133,
                params);
    }

    /**
     * Responses to request 133 arrive here but are not acted on.
     */
    @Override
    public void onServerMessage(int methodCode, ServerMessage message) {
    }

    @Override
    public int[][] getMethodCodes() {
        return new int[][] {
                {
                    133, 0, 0
                }
        };
    }

    @Override
    protected void initViews() {
        setContentView(ResourceIds2.getLayoutId("os_renew_pay_order_activity"));

        Intent intent = getIntent();
        // The amount defaults to 0 when the extra is missing. The same value fills both the price
        // view and the total view.
        double payMoney = intent.getDoubleExtra(
                "user_renewals_pay_money", 0);

        // The key spelled alpay_order_url must match the key RenewOrderSubmitActivity writes, or
        // the order string is null.
        alipayOrderUrl = intent
                .getStringExtra("alpay_order_url");
        titleView3 = (TextView) findViewById(ResourceIds2.getIdId("tv1"));
        nameView = (TextView) findViewById(ResourceIds2.getIdId("tv2"));
        priceView = (TextView) findViewById(ResourceIds2.getIdId("tv3"));
        totalView = (TextView) findViewById(ResourceIds2.getIdId("tv4"));
        payTypeList = (ListView) findViewById(ResourceIds2.getIdId("pay_type"));

        orderNo = intent.getStringExtra("user_renewals_orderno");
        titleView3.setText(orderNo);
        nameView.setText(intent.getStringExtra("user_renewals_order_name"));
        priceView.setText(getResources().getString(
                ResourceIds2.getStringId("renew_pay_price_content"),
                payMoney));
        totalView.setText(getResources().getString(
                ResourceIds2.getStringId("renew_pay_price_content"),
                payMoney));

        // Each row map uses the same three keys that SimpleAdapter maps, in order, onto the image,
        // pay type and content views of the item layout.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Resources res = getResources();
        // The loop runs over payTypeImages, so the name and content arrays must be at least as
        // long.
        for (int i = 0; i < payTypeImages.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();

            item.put("ItemImage", payTypeImages[i]);
            item.put("ItemPayType", res.getString(payTypeNames[i]));
            item.put("ItemPayTypesConent", res.getString(payTypeContents[i]));

            list.add(item);
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list,
                ResourceIds2.getLayoutId("os_renew_pay_order_item"),
                new String[] {
                    "ItemImage", "ItemPayType", "ItemPayTypesConent"
                },
                new int[] {
                    ResourceIds2.getIdId("pay_type_image"),
                    ResourceIds2.getIdId("pay_type"),
                    ResourceIds2.getIdId("pay_type_content")
                });

        payTypeList.setAdapter(simpleAdapter);
        payTypeList.setOnItemClickListener(this);
    }

    public void startAlipayPay() {
        // The call runs on a fresh thread so the UI thread is not held. Each click starts another
        // thread, and the result comes back only through resultHandler.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // Blocking Alipay SDK call; the result string is handled on the main thread
                com.alipay.sdk.app.b alipay = new com.alipay.sdk.app.b(RenewOrderPayActivity.this);
                String result = alipay.a(alipayOrderUrl);

                Message msg = new Message();
                // Code 1 is the only code resultHandler acts on.
                msg.what = 1;
                msg.obj = result;
                resultHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds2.getStringId("renew_pay_orders");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only position 0 maps to a payment method; other positions are ignored.
        switch (position) {
            case 0:
                startAlipayPay();
                break;
            default:
                break;
        }
    }
}
