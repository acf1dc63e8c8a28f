/*
 * Defines the message request and receipt formats and checks them strictly. Request treats a
 * profile_task_id key as the start of a new conversation, otherwise a message to an existing task.
 * It validates ids, non-blank text and a lifetime of at most 300 seconds, and json writes those
 * keys back. Receipt accepts only a reply naming the same installation, task and request, and for
 * a start also reads the created task id. fields demands an exact key set and is shared with
 * RemoteMessageProgress.
 */
package cn.ralnolor.xiaozhi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

final class RemoteMessageProtocol {
    static final class Request {
        final boolean start;
        final String installationId;
        final String taskId;
        final String requestId;
        final String text;
        final long createdAt;
        final long expiresAt;

        Request(JSONObject value) throws Exception {
            // Presence alone decides the mode, even when the value is null.
            start = value.has("profile_task_id");
            fields(value, "protocol_version", "installation_id",
                    start ? "profile_task_id" : "task_id", "request_id",
                    "text", "created_at", "expires_at");
            installationId = RemoteWorkProtocol.uuid(RemoteWorkProtocol.string(
                    value, "installation_id", 36));
            taskId = RemoteWorkProtocol.hashId(RemoteWorkProtocol.string(
                    value, start ? "profile_task_id" : "task_id", 64));
            requestId = RemoteWorkProtocol.uuid(RemoteWorkProtocol.string(
                    value, "request_id", 36));
            text = RemoteWorkProtocol.string(value, "text", 8_000);
            if (text.trim().isEmpty()) throw new IllegalArgumentException("请先输入内容");
            createdAt = RemoteWorkProtocol.seconds(value, "created_at");
            expiresAt = RemoteWorkProtocol.seconds(value, "expires_at");
            // With createdAt 1000, expiresAt 1300 passes, while 1000 or 1301 is rejected.
            if (expiresAt <= createdAt || expiresAt - createdAt > 300) {
                throw new IllegalArgumentException("消息有效期无效");
            }
        }

        /**
         * Writes the same seven keys the constructor requires, under the same mode-dependent task
         * key.
         */
        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("protocol_version", RemoteWorkProtocol.VERSION)
                    .put("installation_id", installationId)
                    .put(start ? "profile_task_id" : "task_id", taskId)
                    .put("request_id", requestId)
                    .put("text", text)
                    .put("created_at", createdAt)
                    .put("expires_at", expiresAt);
        }
    }

    static final class Receipt {
        final String status;
        final String code;
        final long updatedAt;
        final String createdTaskId;

        Receipt(JSONObject value, Request request) throws Exception {
            // A start receipt has one extra key, task_id, which may be null until a conversation
            // exists.
            if (request.start) fields(value, "protocol_version", "installation_id",
                    "profile_task_id", "request_id", "status", "code", "updated_at",
                    "task_id");
            else fields(value, "protocol_version", "installation_id", "task_id",
                    "request_id", "status", "code", "updated_at");
            // Receipt strings are compared as read, without the uuid or hashId normalization the
            // request ids went through.
            if (!request.installationId.equals(RemoteWorkProtocol.string(
                    value, "installation_id", 36))
                    || !request.taskId.equals(RemoteWorkProtocol.string(
                            value, request.start ? "profile_task_id" : "task_id", 64))
                    || !request.requestId.equals(RemoteWorkProtocol.string(
                            value, "request_id", 36))) {
                throw new IllegalArgumentException("消息回执目标不一致");
            }
            status = RemoteWorkProtocol.string(value, "status", 16);
            if (!Arrays.asList("accepted", "delivered", "failed", "unknown").contains(status)) {
                throw new IllegalArgumentException("消息回执状态无效");
            }
            code = RemoteWorkProtocol.string(value, "code", 256);
            updatedAt = RemoteWorkProtocol.seconds(value, "updated_at");
            // Empty unless this is a start and the receipt names a task.
            createdTaskId = request.start && !value.isNull("task_id")
                    ? RemoteWorkProtocol.hashId(RemoteWorkProtocol.string(
                            value, "task_id", 64)) : "";
            // A delivered start must report conversation_started and a created task id; other
            // statuses may leave it empty.
            if (request.start && status.equals("delivered")
                    && (!code.equals("conversation_started")
                    || createdTaskId.isEmpty())) {
                throw new IllegalArgumentException("新对话尚未确认创建并收到首条指令");
            }
        }
    }

    // Requires exactly the given keys and a supported protocol version.
    static void fields(JSONObject value, String... allowed) throws Exception {
        Set<String> names = new HashSet<>(Arrays.asList(allowed));
        // With the membership check below, this means every allowed key appears: a missing key
        // fails the count and an unknown key fails membership.
        if (value.length() != names.size()) {
            throw new IllegalArgumentException("消息字段不兼容");
        }
        Iterator<String> iterator = value.keys();
        while (iterator.hasNext()) {
            if (!names.contains(iterator.next())) {
                throw new IllegalArgumentException("消息字段不兼容");
            }
        }
        // The version is checked only after the key set is known to be exact.
        RemoteWorkProtocol.version(value, "protocol_version");
    }
}
