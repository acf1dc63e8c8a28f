/*
 * Parses, validates and serializes the JSON messages for remote AI tasks: a Report of a finished
 * task, the Detail text for that report, a Command sent against a report, and the Receipt,
 * optionally with an Analysis, that answers a command. Each inbound constructor checks the version
 * field with version(), reads every field through string() or seconds() with a length cap, then
 * narrows it with id(), hashId(), uuid() or text(). Any mismatch throws IllegalArgumentException.
 * Detail and Command take an already validated Report and inherit its identifiers, and
 * Command.from builds a synthetic Report to reuse those checks.
 */
package cn.ralnolor.xiaozhi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class RemoteWorkProtocol {
    /**
     * Written into every outgoing JSON object, and the only value version() accepts on input.
     */
    static final int VERSION = 1;

    static final class Report {
        final String eventId, installationId, adapterId, taskId, state, summaryState, summaryText;
        final long finishedAt;
        Report(JSONObject object) throws Exception {
            version(object, "protocol_version");
            // Event and task IDs must be 64 lowercase hex characters, installation IDs a canonical
            // UUID and adapter IDs a short token; the string cap applies first, so oversized
            // values fail before the pattern check.
            eventId = hashId(string(object, "event_id", 64));
            installationId = uuid(string(object, "installation_id", 36));
            adapterId = id(string(object, "adapter_id", 128));
            taskId = hashId(string(object, "task_id", 64));
            // The format check alone admits any token, so this list limits adapters to three, each
            // of which has a named case in providerLabel.
            if (!java.util.Arrays.asList("codex", "workbuddy", "kimi").contains(adapterId))
                throw new IllegalArgumentException("该任务适配器尚未验证");
            state = string(object, "state", 32);
            if (!java.util.Arrays.asList("success", "error").contains(state)) throw new IllegalArgumentException("未知任务状态");
            finishedAt = seconds(object, "finished_at");
            summaryState = string(object, "summary_state", 32);
            if (!java.util.Arrays.asList("preview", "incomplete", "unavailable").contains(summaryState))
                throw new IllegalArgumentException("未知汇报状态");
            // An empty summary is allowed; target() then shows a generic second line instead of a
            // preview.
            summaryText = string(object, "summary_text", 2_000);
        }
        boolean terminal() { return true; }
        /**
         * The constructor admits only three summary states, so the default branch serves
         * unavailable.
         */
        String analysisLabel() { switch (summaryState) {
            case "preview": return "预览（尚未分析）";
            case "incomplete": return "资料不完整（尚未分析）";
            default: return "汇报不可用"; } }
        /**
         * key() identifies one completion event; taskKey() leaves out the event ID, so successive
         * events of the same task share it.
         */
        String key() { return installationId + "/" + adapterId + "/" + taskId + "/" + eventId; }
        String taskKey() { return installationId + "/" + adapterId + "/" + taskId; }
        String sourceLabel() { return providerLabel(adapterId); }
        String target() { return target(sourceLabel()); }
        /**
         * Seconds become milliseconds only up to Long.MAX_VALUE / 1000 (9223372036854775), so the
         * multiplication cannot overflow; seconds() allows 18 digits, so 999999999999999999 falls
         * back to epoch 0. Formatting uses the default time zone, and any failure yields the
         * fallback label.
         */
        String finishedLabel() { try {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                    .format(new Date(finishedAt <= 9_223_372_036_854_775L ? finishedAt * 1000L : 0L));
        } catch (Exception ignored) { return "完成时间待核对"; } }
        String target(String source) {
            String finished = finishedLabel();
            // Line breaks become spaces so the preview stays on the second line of the two-line
            // label.
            String summary = summaryText.replace('\n', ' ').replace('\r', ' ').trim();
            // Length is counted in code points and cut with offsetByCodePoints, so a surrogate
            // pair is never split; a 31-code-point summary keeps its first 30 and gains an
            // ellipsis, while exactly 30 stays whole.
            if (summary.codePointCount(0, summary.length()) > 30)
                summary = summary.substring(0, summary.offsetByCodePoints(0, 30)) + "…";
            return source + " · " + finished + "\n"
                    + (summary.isEmpty() ? "本次所选任务" : "预览：" + summary);
        }
        /**
         * Writes VERSION, not the received value; the constructor already required that to be 1,
         * so a round trip yields the same fields.
         */
        JSONObject json() throws Exception { return new JSONObject()
                .put("protocol_version", VERSION).put("event_id", eventId).put("installation_id", installationId)
                .put("adapter_id", adapterId).put("task_id", taskId).put("state", state)
                .put("finished_at", finishedAt).put("summary_state", summaryState).put("summary_text", summaryText); }
    }

    static final class Detail {
        final String text, key; final boolean complete;
        /**
         * The report must already be validated; a detail naming a different installation, task or
         * event is rejected.
         */
        Detail(JSONObject object, Report report) throws Exception {
            version(object, "protocol_version");
            if (!uuid(string(object, "installation_id", 36)).equals(report.installationId)
                    || !hashId(string(object, "task_id", 64)).equals(report.taskId)
                    || !hashId(string(object, "event_id", 64)).equals(report.eventId))
                throw new IllegalArgumentException("任务详情目标不一致");
            text = string(object, "text", 100_000);
            // JSONObject.get throws when the key is absent, so a missing flag fails just like a
            // non-boolean one.
            Object flag = object.get("complete");
            // Grouped as not-a-Boolean OR (complete AND empty): a detail marked complete must
            // carry text, while an incomplete one may be empty.
            if (!(flag instanceof Boolean) || (Boolean) flag && text.isEmpty())
                throw new IllegalArgumentException("任务详情完整性无效");
            complete = (Boolean) flag;
            // The declared text_sha256 must equal the SHA-256 of the text's UTF-8 bytes written as
            // lowercase hex, the only form hashId() admits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder actual = new StringBuilder();
            // Masking turns each signed byte into 0 to 255 so it prints as exactly two hex digits,
            // e.g. byte -1 becomes ff.
            for (byte value : digest) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!hashId(string(object, "text_sha256", 64)).equals(actual.toString()))
                throw new IllegalArgumentException("任务详情校验失败");
            // The key is copied from the report, so a detail can be matched to the Report.key() it
            // belongs to.
            key = report.key();
        }
        String label() { return complete ? "任务报告原文 · 已完整加载（可向下滚动）"
                : text.isEmpty() ? "电脑尚无报告原文" : "仅有已采集的部分原文，不能视为完整报告"; }
    }

    static final class Command {
        final String requestId, eventId, installationId, adapterId, taskId, action, text;
        final long createdAt, expiresAt;
        /**
         * Target identifiers come from an already validated report, so only requestId needs its
         * own UUID check here.
         */
        Command(String requestId, Report report, String action, String text, long created, long expires) {
            this.requestId = uuid(requestId); eventId = report.eventId; installationId = report.installationId;
            adapterId = report.adapterId; taskId = report.taskId;
            if (!java.util.Arrays.asList("read_report", "submit_followup").contains(action))
                throw new IllegalArgumentException("未知任务操作");
            // Follow-up replies are limited to the codex adapter; reading a report works for any
            // accepted adapter.
            if (action.equals("submit_followup") && !adapterId.equals("codex"))
                throw new IllegalArgumentException("此AI尚未接入原对话回复");
            this.action = action; this.text = text(text, 8_000);
            // Grouped as (follow-up with blank text) OR (read with any text): a follow-up needs
            // non-blank text and a read must send an empty string.
            if ("submit_followup".equals(action) && text.trim().isEmpty()
                    || "read_report".equals(action) && !text.isEmpty())
                throw new IllegalArgumentException("任务指令内容无效");
            // Times are in seconds and the lifetime must be 1 to 300 seconds: created 1000 with
            // expires 1300 passes, while 1301 or 1000 is rejected.
            if (created < 0 || expires <= created || expires - created > 300)
                throw new IllegalArgumentException("任务有效期无效");
            createdAt = created; expiresAt = expires;
        }
        /**
         * Unlike Report.json no adapter_id is written, which is why from() takes the adapter as a
         * parameter.
         */
        JSONObject json() throws Exception { return new JSONObject()
                .put("protocol_version", VERSION).put("request_id", requestId).put("installation_id", installationId)
                .put("task_id", taskId).put("event_id", eventId).put("action", action).put("text", text)
                .put("created_at", createdAt).put("expires_at", expiresAt); }
        /**
         * Without an adapter argument the command is parsed as targeting codex.
         */
        static Command from(JSONObject object) throws Exception { return from(object, "codex"); }
        /**
         * Fields are read with a loose 8192 cap and then narrowed by the Report and Command
         * constructors; the filler state, time and summary values only satisfy Report's checks and
         * are dropped.
         */
        static Command from(JSONObject object, String adapterId) throws Exception { version(object, "protocol_version");
            /* A synthetic report carries the command's target identifiers through the usual validation. */
            return new Command(string(object, "request_id", 8192), new Report(new JSONObject()
                    .put("protocol_version", VERSION).put("installation_id", string(object, "installation_id", 8192))
                    .put("adapter_id", adapterId).put("task_id", string(object, "task_id", 8192))
                    .put("event_id", string(object, "event_id", 8192)).put("state", "error").put("finished_at", 0)
                    .put("summary_state", "unavailable").put("summary_text", "")),
                    string(object, "action", 8192), string(object, "text", 8192),
                    seconds(object, "created_at"), seconds(object, "expires_at")); }
    }

    static final class Receipt {
        final String requestId, installationId, taskId, eventId, status;
        final Analysis analysis;
        final String code;
        Receipt(String requestId, String installationId, String taskId, String eventId, String status) {
            this(requestId, installationId, taskId, eventId, status, null); }
        Receipt(String requestId, String installationId, String taskId, String eventId, String status, Analysis analysis) {
            this(requestId, installationId, taskId, eventId, status, analysis, ""); }
        /**
         * The code is capped at 128 code points; the shorter constructors pass the empty string.
         */
        Receipt(String requestId, String installationId, String taskId, String eventId, String status, Analysis analysis, String code) {
            this.code = text(code, 128);
            this.requestId = uuid(requestId); this.installationId = uuid(installationId); this.taskId = hashId(taskId); this.eventId = hashId(eventId);
            if (!java.util.Arrays.asList("accepted", "delivered", "failed", "unknown").contains(status))
                throw new IllegalArgumentException("回执状态无效"); this.status = status;
            // An attached analysis must describe the same event as the receipt; a null analysis is
            // allowed.
            this.analysis = analysis; if (analysis != null && !analysis.eventId.equals(eventId)) throw new IllegalArgumentException("分析结果与任务事件不符"); }
        Receipt(Command command, String status) { this(command.requestId, command.installationId, command.taskId, command.eventId, status); }
        static Receipt from(JSONObject object) throws Exception { version(object, "protocol_version");
            // code and updated_at are validated here although updated_at is not stored, so a
            // receipt without a valid timestamp is rejected.
            text(string(object, "code", 8_192), 128); seconds(object, "updated_at");
            return new Receipt(string(object, "request_id", 8192), string(object, "installation_id", 8192),
                    string(object, "task_id", 8192), string(object, "event_id", 8192), string(object, "status", 8192),
                    object.has("analysis") ? new Analysis(object.getJSONObject("analysis")) : null, string(object, "code", 128)); }
        /**
         * Only the four statuses checked in the constructor occur, so the default branch serves
         * unknown.
         */
        String label() { switch (status) {
            case "accepted": return "服务已接收，尚未确认送达电脑";
            case "delivered": return "已送达电脑，尚未确认 AI 已执行或完成";
            case "failed": return "发送失败，未自动重发";
            default: return "回执未知，等待核对；未重复发送"; } }
    }

    static final class Analysis {
        final String eventId;
        final String state;
        final String text;
        Analysis(JSONObject object) throws Exception {
            // The revision field goes through version(), so it must also be exactly 1.
            eventId = hashId(string(object, "event_id", 8_192)); version(object, "revision");
            state = string(object, "state", 8_192); if (!java.util.Arrays.asList("ready", "unavailable", "failed").contains(state)) throw new IllegalArgumentException("分析状态无效");
            text = text(string(object, "text", 8_192), 4_000);
            // A ready analysis needs non-blank text, while unavailable or failed ones must carry
            // empty text.
            if (state.equals("ready") && text.trim().isEmpty() || !state.equals("ready") && !text.isEmpty()) throw new IllegalArgumentException("分析结果不可用，不能用预览替代");
        }
        JSONObject json() throws Exception { return new JSONObject().put("event_id", eventId).put("revision", VERSION)
                .put("state", state).put("text", text); }
    }

    static void version(JSONObject object, String name) throws Exception { Object value = object.get(name);
        /* Only the exact integer 1 is accepted; forms such as 1.0 are rejected. */
        if (!(value instanceof Number) || !value.toString().equals("1")) throw new IllegalArgumentException("任务协议版本不兼容"); }
    /**
     * No coercion is done: a number or JSON null in a text field is rejected, and a missing key
     * makes JSONObject.get throw.
     */
    static String string(JSONObject object, String name, int max) throws Exception { Object value = object.get(name);
        if (!(value instanceof String)) throw new IllegalArgumentException("任务字段必须是字符串"); return text((String) value, max); }
    /**
     * Adapter tokens are 1 to 128 letters, digits, dots, underscores, colons or hyphens.
     */
    static String id(String value) { if (value == null || !value.matches("[A-Za-z0-9._:-]{1,128}")) throw new IllegalArgumentException("任务标识无效"); return value; }
    /**
     * Only lowercase hex passes, so an uppercase digest is rejected.
     */
    static String hashId(String value) { if (value == null || !value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("任务摘要标识无效"); return value; }
    /**
     * UUID.fromString throws on malformed input, and the round-trip comparison admits only the
     * canonical lowercase 36-character form, so an uppercase UUID is rejected.
     */
    static String uuid(String value) { if (value == null || !UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException("设备或请求标识无效"); return value; }
    static long seconds(JSONObject object, String name) throws Exception { Object value = object.get(name);
        // The textual form must be 1 to 18 digits, which rules out negatives, fractions such as
        // 1.5 or 5.0, exponents and values beyond the range of long.
        if (!(value instanceof Number) || !value.toString().matches("[0-9]{1,18}")) throw new IllegalArgumentException("任务时间无效");
        return ((Number) value).longValue(); }
    /* Rejects over-long text, NUL characters and unpaired surrogates. */
    static String text(String value, int max) { if (value == null || value.codePointCount(0, value.length()) > max || value.indexOf(0) >= 0) throw new IllegalArgumentException("任务文本无效或过长");
        // Each high surrogate must be directly followed by a low one, and the index is advanced
        // past that pair; a lone low surrogate is rejected.
        for (int i = 0; i < value.length(); i++) { char c = value.charAt(i); if (Character.isHighSurrogate(c)) { if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i)))
            throw new IllegalArgumentException("任务文本编码无效"); } else if (Character.isLowSurrogate(c)) throw new IllegalArgumentException("任务文本编码无效"); } return value; }

    /* Every acceptable adapter ID maps to a fixed, human-readable provider name. */
    static String providerLabel(String adapterId) {
        switch (adapterId) {
            case "codex": return "Codex";
            case "workbuddy": return "WorkBuddy";
            case "kimi": return "Kimi";
            default: return "未验证 AI";
        }
    }
}
