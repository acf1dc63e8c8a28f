package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the system's sent report for each part of an SMS that PhonePeople.sms submitted and
 * updates its sms_results record.
 */
public final class SmsResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String request = intent.getStringExtra("request");
        int part = intent.getIntExtra("part", -1);
        SharedPreferences records = context.getSharedPreferences("sms_results", Context.MODE_PRIVATE);
        String value = request == null ? null : records.getString(request, null);
        if (value == null) return;
        try {
            JSONObject record = new JSONObject(value);
            // Only a record still waiting for receipts changes; sent or failed records are final.
            if (!"submitting".equals(record.optString("status"))) return;
            JSONArray done = record.optJSONArray("done");
            if (done == null) done = new JSONArray();
            // Each part counts once, even if its report arrives twice.
            for (int i = 0; i < done.length(); i++) if (done.getInt(i) == part) return;
            done.put(part);
            record.put("done", done);
            if (getResultCode() != Activity.RESULT_OK) record.put("failed", record.optInt("failed") + 1);
            if (done.length() >= record.optInt("parts")) {
                record.put("status", record.optInt("failed") == 0 ? "sent" : "failed_or_partial");
            }
            records.edit().putString(request, record.toString()).commit();
        } catch (Exception ignored) {
            // 记录损坏时保持原样，不猜测发送结果。
        }
    }
}
