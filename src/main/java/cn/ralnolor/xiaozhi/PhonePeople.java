/*
 * Looks up contacts, adds contacts and sends SMS for the assistant, returning JSON or throwing
 * IllegalArgumentException with a message for the user. Each entry point first checks its runtime
 * permission through permission, and phone input goes through number before use. An SMS is keyed
 * by a caller-supplied request id, and its record in the "sms_results" preferences is written
 * before the message is submitted. So repeating a call with the same id and content returns that
 * record instead of sending again, and status reads the same record.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhonePeople {
    /**
     * Removes spaces and hyphens, then allows an optional leading plus and 3 to 20 digits. For
     * example "138-0013 8000" becomes "13800138000", while parentheses, "#" or extension marks are
     * rejected.
     */
    static String number(String input) {
        String value = input.replace(" ", "").replace("-", "");
        if (!value.matches("\\+?[0-9]{3,20}")) throw new IllegalArgumentException("请提供准确电话号码，不支持短号指令或分机符号");
        return value;
    }

    /**
     * Fails early with the settings path and the given title in the message, rather than letting
     * the provider call fail later.
     */
    static void permission(Context context, String permission, String title) {
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalArgumentException("请先在语麦「设置 → 短信、联系人、相机」中允许" + title);
        }
    }
    /**
     * Matches the display name exactly, so a partial name returns an empty array rather than an
     * error.
     */
    static JSONArray find(Context context, String name) throws Exception {
        permission(context, Manifest.permission.READ_CONTACTS, "读取联系人");
        if (name.trim().isEmpty()) throw new IllegalArgumentException("请说明联系人准确姓名");
        JSONArray result = new JSONArray();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            // Stops after 20 rows to keep the reply bounded; a null cursor gives an empty array.
            while (cursor != null && cursor.moveToNext() && result.length() < 20) {
                result.put(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1)));
            }
        }
        return result;
    }
    /**
     * Refuses to add a contact whose number is already known, and never updates an existing
     * contact.
     */
    static JSONObject add(Context context, String name, String phone) throws Exception {
        permission(context, Manifest.permission.WRITE_CONTACTS, "新增联系人");
        // Read access is needed for the duplicate lookup below, not for the insert itself.
        permission(context, Manifest.permission.READ_CONTACTS, "读取联系人以避免重复新增");
        String normalized = number(phone);

        if (name.trim().isEmpty() || name.length() > 80) throw new IllegalArgumentException("联系人姓名无效");
        // Looks up the normalized number through PhoneLookup; any match ends the call with
        // already_exists and nothing is written.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalized));
        try (Cursor existing = context.getContentResolver().query(lookup,
            new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (existing != null && existing.moveToFirst()) {
                return new JSONObject().put("status", "already_exists").put("name", existing.getString(1))
                    .put("message", "这个号码已经在通讯录中，未重复添加或覆盖");
            }
        }
        // The three inserts go in one applyBatch so the name and number rows attach to the raw
        // contact created first.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // A null account type and name create the contact without a sync account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // Back reference 0 puts the id produced by operation 0 into RAW_CONTACT_ID, so reordering
        // the list would link the rows to the wrong result.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, normalized)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        // results[0] belongs to the raw contact insert, so its URI identifies the new contact.
        return new JSONObject().put("status", "saved").put("name", name)
            .put("phone", normalized).put("raw_contact", results[0].uri.toString());
    }

    /**
     * A repeat with the same id, number and body returns the stored record without sending; the
     * same id with a different number or body is rejected.
     */
    static JSONObject sms(Context context, String requestId, String phone, String body) throws Exception {
        permission(context, Manifest.permission.SEND_SMS, "发送短信");
        String target = number(phone);
        // The id must be 8 to 64 letters, digits, underscores or hyphens. The body must be 1 to
        // 1000 characters and not only whitespace.
        if (!requestId.matches("[A-Za-z0-9_-]{8,64}") || body.trim().isEmpty() || body.length() > 1000) throw new IllegalArgumentException("需要唯一request_id、准确号码和1到1000字短信正文");
        SharedPreferences records = context.getSharedPreferences("sms_results", Context.MODE_PRIVATE);
        // Hashes the normalized number and the body joined by a newline, so "138 0013 8000" and
        // "13800138000" with the same text count as the same request.
        String fingerprint = hex(MessageDigest.getInstance("SHA-256")
            .digest((target + "\n" + body).getBytes(StandardCharsets.UTF_8)));
        if (records.contains(requestId)) {
            JSONObject old = status(context, requestId);
            if (!fingerprint.equals(old.optString("fingerprint")))
                throw new IllegalArgumentException("request_id已用于另一条短信，不能更改其号码或正文");
            return old;
        }
        // Reject a missing or invalid default SMS subscription.
        int subscription = Build.VERSION.SDK_INT >= 24
            ? SubscriptionManager.getDefaultSmsSubscriptionId()
            : SmsManager.getDefault().getSubscriptionId();
        // Sending stops here before any record is reserved, so a later call with the same id can
        // still go ahead.
        if (subscription < 0 || subscription == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("没有可用的默认短信SIM卡。请插卡并在系统设置选定默认短信卡；也可先创建短信草稿");
        }
        SmsManager sender = SmsManager.getSmsManagerForSubscriptionId(subscription);
        // divideMessage splits a long body into parts, and the part count is stored with the
        // record.
        ArrayList<String> parts = sender.divideMessage(body);
        JSONObject reserved = new JSONObject().put("status", "submitting").put("parts", parts.size())
            .put("time", System.currentTimeMillis()).put("fingerprint", fingerprint);
        // The reservation is committed synchronously before sending. If it cannot be stored,
        // nothing is sent, so a retry never meets an earlier send that has no record.
        if (!records.edit().putString(requestId, reserved.toString()).commit())
            throw new IllegalArgumentException("无法保存短信请求记录，本次未提交发送");
        ArrayList<PendingIntent> sentReports = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            // Each part gets its own data URI built from the request id and index. This keeps the
            // PendingIntents distinct even though they share request code 0; equal intents would
            // be merged under FLAG_UPDATE_CURRENT.
            sentReports.add(PendingIntent.getBroadcast(context, 0, new Intent(context, SmsResultReceiver.class)
                .setData(Uri.parse("ralnolor-sms:" + requestId + ":" + i))
                .putExtra("request", requestId).putExtra("part", i),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            sender.sendMultipartTextMessage(target, null, parts, sentReports, null);
        } catch (Exception e) {
            // The outcome is unknown after a failed submission; never retry
            // automatically, so the user is not billed twice.
            reserved.put("status", "failed_or_unknown")
                .put("message", "系统提交异常，不自动重发，避免重复扣费");
            records.edit().putString(requestId, reserved.toString()).commit();
            return reserved;
        }
        // Rereads the record instead of returning reserved, so the reply also carries request_id
        // and meaning, plus any update already written for this id.
        return status(context, requestId);
    }

    static JSONObject status(Context context, String requestId) throws Exception {
        String value = context.getSharedPreferences("sms_results", Context.MODE_PRIVATE).getString(requestId, null);
        if (value == null) throw new IllegalArgumentException("未找到这个短信请求");
        // The object is freshly parsed, so request_id and meaning are added to the reply only and
        // not written back.
        return new JSONObject(value).put("request_id", requestId)
            .put("meaning", "submitting表示等待系统发送回执；sent表示所有分段发送成功，不代表对方已收到或已读；不要因等待而换ID重发");
    }
    /**
     * Turns each byte into two lowercase hex digits, so a 32-byte SHA-256 digest gives 64
     * characters.
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }
}
