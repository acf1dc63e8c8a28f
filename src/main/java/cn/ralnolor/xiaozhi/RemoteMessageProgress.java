/*
 * Validates a progress record for a message sent to an existing task and formats progress text for
 * display. The constructor rejects new-chat requests, records with any other key set, and records
 * whose installation, task or request ids differ from the request. A completed state must carry an
 * event id and a reply code, and other states must carry none. label reads an optional progress
 * object with lenient opt getters and does no validation.
 */
package cn.ralnolor.xiaozhi;

import java.util.Arrays;

import org.json.JSONObject;

final class RemoteMessageProgress {
    final String state;
    final String code;
    final long updatedAt;
    final String eventId;

    RemoteMessageProgress(JSONObject value, RemoteMessageProtocol.Request request) throws Exception {
        if (request.start) throw new IllegalArgumentException("新聊天首条尚不支持消息进度");
        RemoteMessageProtocol.fields(value,
                "protocol_version", "installation_id", "task_id", "request_id",
                "state", "code", "updated_at", "event_id");
        for (String field : Arrays.asList("installation_id", "task_id", "request_id")) {
            // Ids are compared against the request's own JSON, so they must match exactly what was
            // sent.
            if (!request.json().getString(field).equals(RemoteWorkProtocol.string(value, field, 64))) {
                throw new IllegalArgumentException("消息进度目标不一致");
            }
        }
        state = RemoteWorkProtocol.string(value, "state", 16);
        code = RemoteWorkProtocol.string(value, "code", 256);
        if (!Arrays.asList("accepted", "delivered", "completed", "failed", "unknown").contains(state)) {
            throw new IllegalArgumentException("消息进度状态无效");
        }
        updatedAt = RemoteWorkProtocol.seconds(value, "updated_at");
        // A null event_id yields an empty id, which the checks below treat as no linked report.
        eventId = value.isNull("event_id") ? ""
                : RemoteWorkProtocol.hashId(RemoteWorkProtocol.string(value, "event_id", 64));
        if (state.equals("completed")) {
            if (eventId.isEmpty() || !Arrays.asList(
                    "reply_available", "reply_failed").contains(code)) {
                throw new IllegalArgumentException("对应回复尚未确认");
            }
        } else if (!eventId.isEmpty()) {
            throw new IllegalArgumentException("未回复的消息不能关联报告");
        }
    }

    static String label(JSONObject status) {
        JSONObject progress = status.optJSONObject("progress");
        if (progress == null) return "";
        String state = progress.optString("state");
        // Any state not listed, including a missing one, falls through to the unknown-result text.
        String text = state.equals("accepted") ? "服务器已收到，等待电脑接收"
                : state.equals("delivered") ? "电脑对话已收到，等待 AI 回复"
                : state.equals("completed")
                ? progress.optString("code").equals("reply_failed")
                ? "此消息有错误报告，请查看原因（任务未确认成功）" : "此消息已有新回复"
                : state.equals("failed") ? "这条消息未送达，请查看原因"
                : "送达结果未知；正在核对，不会自动重发";
        // The code is always appended; the event id is added only for completed progress.
        return text + "\n" + progress.optString("code") + (state.equals("completed")
                ? "\n对应报告：" + progress.optString("event_id") : "");
    }
}
