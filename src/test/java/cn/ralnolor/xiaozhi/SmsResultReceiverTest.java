/*
 * Checks that self.sms.send splits a long message into parts, each with its own sent
 * PendingIntent, and that firing those intents with result codes drives what self.sms.status
 * reports. Only each part's first receipt counts, the status settles once every part has reported,
 * and a receipt for an unknown request records nothing.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** self.sms.send hands each part's receipt to SmsResultReceiver; self.sms.status shows the outcome. */
@RunWith(RobolectricTestRunner.class)
public class SmsResultReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PhoneTools tools = new PhoneTools(app, new PhoneTools.Actions() {
        @Override public void prepare(String action, Intent intent) {}
        @Override public void report(String line) {}
    });

    @Test public void eachPartCountsOnceAndAllDecideTheStatus() throws Exception {
        // The permission and a default SMS subscription of 1 let the send go through; send() reads
        // its intents from that subscription's manager.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // Four copies of the sentence are long enough to go out as two parts.
        String body = "明天上午九点在公司门口集合，请带好身份证和会议材料。".repeat(4);
        List<PendingIntent> first = send("request-0001", body);
        assertEquals(2, first.size());
        report(first.get(0), Activity.RESULT_OK);
        // A second receipt for part 0 is ignored, and with part 1 still out the status stays
        // submitting.
        report(first.get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("submitting", status("request-0001").getString("status"));
        report(first.get(1), Activity.RESULT_OK);
        JSONObject sent = status("request-0001");
        assertEquals("sent", sent.getString("status"));
        // Once both parts report OK the record is sent, with a 64-character fingerprint.
        assertEquals(64, sent.getString("fingerprint").length());
        // A final record stays final.
        report(first.get(1), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("sent", status("request-0001").getString("status"));
        // One failed part of two.
        List<PendingIntent> second = send("request-0002", body);
        // Receipts may arrive in any order; one failure among two parts gives failed_or_partial.
        report(second.get(1), SmsManager.RESULT_ERROR_RADIO_OFF);
        report(second.get(0), Activity.RESULT_OK);
        assertEquals("failed_or_partial", status("request-0002").getString("status"));
        // A receipt for a request with no record leaves none behind.
        app.sendBroadcast(new Intent(app, SmsResultReceiver.class).putExtra("request", "request-0003").putExtra("part", 0));
        // Idling the main looper delivers the broadcast before the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("sms_results", 0).contains("request-0003"));
    }

    private List<PendingIntent> send(String request, String body) throws Exception {
        JSONObject result = tools.execute("self.sms.send", new JSONObject()
                .put("request_id", request).put("phone", "138-0013-8000").put("body", body));
        assertEquals("submitting", result.getString("status"));
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getSentIntents();
    }

    private void report(PendingIntent part, int code) throws Exception {
        // Fires the intent with the given result code, then idles the looper so the receiver runs.
        part.send(app, code, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject status(String request) throws Exception {
        return tools.execute("self.sms.status", new JSONObject().put("request_id", request));
    }
}
