/*
 * Parses a server's conversation directory for one expected installation into read-only rows and
 * can write them back with json. A directory for another installation throws a TARGET problem.
 * Entries are checked for count, titles, boolean flags, unique task ids and at most one default.
 * Rows keep the server's order because they are collected in a LinkedHashMap before being wrapped
 * as unmodifiable.
 */
package cn.ralnolor.xiaozhi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteWorkDirectory {
    static final int LIMIT = 512;

    final String installationId;
    final Map<String, Conversation> rows;

    RemoteWorkDirectory(JSONObject json, String expectedInstallation) throws Exception {
        RemoteWorkProtocol.version(json, "protocol_version");
        installationId = RemoteWorkProtocol.uuid(
                RemoteWorkProtocol.string(json, "installation_id", 36));
        if (!installationId.equals(expectedInstallation)) {
            throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.TARGET);
        }
        JSONArray source = json.getJSONArray("conversations");
        // More than LIMIT (512) entries rejects the whole directory before any row is parsed.
        if (source.length() > LIMIT) throw new IllegalArgumentException("对话目录长度无效");
        Map<String, Conversation> parsed = new LinkedHashMap<>();
        int defaults = 0;
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.getJSONObject(i);
            String taskId = RemoteWorkProtocol.hashId(RemoteWorkProtocol.string(row, "task_id", 64));
            // Control whitespace becomes spaces before trimming, so a title of only "\r\n\t" ends
            // up empty and is rejected below.
            String title = RemoteWorkProtocol.string(row, "title", 512).replace('\r', ' ')
                    .replace('\n', ' ').replace('\t', ' ').trim();
            // get throws for a missing key; the instanceof checks below reject values that are not
            // true JSON booleans, such as "true" as a string.
            Object reply = row.get("can_reply");
            Object receive = row.get("default_receive");
            if (title.isEmpty() || !(reply instanceof Boolean) || !(receive instanceof Boolean) ||
                    parsed.containsKey(taskId)) {
                throw new IllegalArgumentException("对话目录条目无效");
            }
            // The counter only rises for rows with default_receive true, so a second such row
            // fails while any number of false rows pass.
            if (Boolean.TRUE.equals(receive) && ++defaults > 1) {
                throw new IllegalArgumentException("对话目录默认项无效");
            }
            parsed.put(taskId, new Conversation(taskId, title, (Boolean) reply, (Boolean) receive));
        }
        rows = Collections.unmodifiableMap(parsed);
    }

    JSONObject json() throws Exception {
        JSONArray conversations = new JSONArray();
        for (Conversation row : rows.values()) {
            conversations.put(new JSONObject().put("task_id", row.taskId).put("title", row.title)
                    .put("can_reply", row.canReply).put("default_receive", row.defaultReceive));
        }
        return new JSONObject().put("protocol_version", RemoteWorkProtocol.VERSION)
                .put("installation_id", installationId).put("conversations", conversations);
    }

    static final class Conversation {
        final String taskId;
        final String title;
        final boolean canReply;
        final boolean defaultReceive;

        Conversation(String taskId, String title, boolean canReply, boolean defaultReceive) {
            this.taskId = taskId;
            this.title = title;
            this.canReply = canReply;
            this.defaultReceive = defaultReceive;
        }
    }
}
