/*
 * Walks the renewal flow through three screens, feeding each one server answers by calling
 * onServerMessage with a message number and a JSON object wrapped by answer(). RenewActivity shows
 * the deadline and remaining days and passes the price on. RenewOrderSubmitActivity turns a month
 * choice into a subtotal, takes the discounted total from message 139 and submits the order.
 * RenewOrderPayActivity shows the order number and ends with the payment-failed toast. The buttons
 * start disabled and are enabled only by the matching answer, so the order of these calls matters.
 */
package com.pelverel.nvideo.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Renew: the price, the order form and the payment, which the payment stand-in leaves unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RenewTest {

    /** An answer of the server as the dispatcher hands it to the screen. */
    private static ServerMessage answer(String object) {
        // Places object as the object field of a reply with code 1 and message OK, so object must
        // already be valid JSON: a quoted string, a number or an object.
        return ServerMessage.fromJson("{\"code\":1,\"message\":\"OK\",\"object\":" + object + "}",
                ServerMessage.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void renewOrdersAndEndsUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RenewActivity renew = Robolectric.buildActivity(RenewActivity.class).setup().get();
        Button renewButton = (Button) renew.findViewById(R.id.renew);
        // Renew stays disabled until the price arrives in message 134.
        assertFalse(renewButton.isEnabled());
        renew.onServerMessage(134, answer("{\"user_user_cdkey_date\":\"2024-01-01\","
                + "\"user_cdkey_deadline_date\":\"2024-12-31\",\"user_cdkey_deadline_date_count\":30,"
                + "\"cdkey_renewals_price\":30}"));
        assertEquals("2024-12-31", text(renew, R.id.tv2));
        // The count 30 is formatted into renew_usable_days_content as the string "30".
        assertEquals(renew.getString(R.string.renew_usable_days_content, "30"), text(renew, R.id.tv3));
        renewButton.performClick();
        Intent order = shadowOf(app).getNextStartedActivity();
        // The price travels to the order screen as the string "30", not as a number.
        assertEquals("30", order.getStringExtra("cdkey_renewals_price"));

        RenewOrderSubmitActivity submit = Robolectric.buildActivity(RenewOrderSubmitActivity.class, order)
                .setup().get();
        Button submitButton = (Button) submit.findViewById(R.id.submit_order);
        submit.findViewById(R.id.tv2).performClick();
        CustomAlertDialog months = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = (ListView) months.findViewById(R.id.list_dialog_view);
        // Position 2 picks the third choice: at a price of 30 per month that gives 3 × 30 = 90.0,
        // matching the 3 months shown in the total below.
        choices.performItemClick(null, 2, 2);
        assertEquals(submit.getString(R.string.renew_subtotal_content, 90.0), text(submit, R.id.tv3));
        // Submitting needs the server's total, so the button stays disabled until message 139
        // arrives.
        assertFalse(submitButton.isEnabled());
        submit.onServerMessage(139, answer("{\"cdkey_renewals_discount\":\"10%\",\"user_renewals_pay_money\":81}"));
        assertTrue(submitButton.isEnabled());
        // The total line shows 3 months and 81.0, the server's user_renewals_pay_money, which also
        // equals 90 less 10%.
        assertEquals(submit.getString(R.string.renew_total_content, 3, 81.0), text(submit, R.id.tv5));
        submitButton.performClick();
        // Message 131 carries the created order; the submit screen finishes and starts the payment
        // screen with the amount as a double.
        submit.onServerMessage(131, answer("{\"user_renewals_orderno\":\"R1\","
                + "\"user_renewals_order_name\":\"3 months\",\"alpay_order_url\":\"order=R1\"}"));
        assertTrue(submit.isFinishing());
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(81.0, pay.getDoubleExtra("user_renewals_pay_money", 0), 0.001);

        RenewOrderPayActivity payment = Robolectric.buildActivity(RenewOrderPayActivity.class, pay)
                .setup().get();
        assertEquals("R1", text(payment, R.id.tv1));
        ListView ways = (ListView) payment.findViewById(R.id.pay_type);
        // Picks the first payment way; the toast is polled for because the result arrives
        // asynchronously.
        ways.performItemClick(null, 0, 0);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(payment.getString(R.string.renew_pay_fail), ShadowToast.getTextOfLatestToast());
    }
}
