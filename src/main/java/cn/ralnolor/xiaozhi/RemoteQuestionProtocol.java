/*
 * Parses server JSON for question pages, question details and answer receipts, and builds answer
 * request bodies. Each object must carry exactly its listed keys, and any violation throws
 * `IllegalArgumentException`, so no partly valid object is ever built. `Page` builds `Question`
 * objects, which build `Item` objects. `answer` needs a validated `Question`, and `receipt` checks
 * a response against the request body it answers.
 */
package cn.ralnolor.xiaozhi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates question pages, details, answers and receipts. */
final class RemoteQuestionProtocol {
    static final class Page {
        final List<Question> questions = new ArrayList<>();
        final long cursor; final boolean more;
        Page(JSONObject j, String installation, long after) throws Exception {
            fields(j, "protocol_version", "questions", "next_cursor", "has_more");
            RemoteWorkProtocol.version(j, "protocol_version"); cursor = number(j, "next_cursor");
            more = flag(j, "has_more"); JSONArray entryArray = j.getJSONArray("questions");
            // Up to 25 entries are allowed, matching the limit `pull` sends, and the page's cursor
            // may not move backwards.
            if (entryArray.length() > 25 || cursor < after) throw new IllegalArgumentException("问题页游标无效");
            // Entry cursors must rise strictly above `after` and stay at or below `next_cursor`.
            // For example, with after 10 and next 13, entries 11 and 13 pass; 11 then 11 fails,
            // and 14 fails.
            long previous = after;
            for (int i = 0; i < entryArray.length(); i++) {
                JSONObject entry = entryArray.getJSONObject(i);
                fields(entry, "cursor", "question");
                long entryCursor = number(entry, "cursor");
                if (entryCursor <= previous || entryCursor > cursor) throw new IllegalArgumentException("问题游标顺序无效");
                previous = entryCursor; questions.add(new Question(entry.getJSONObject("question"), installation));
            }
            // `has_more` must come with progress, so a caller looping on `more` cannot spin. After
            // 10 with next 10 and has_more true is rejected, as is an empty page with has_more.
            if (more && (entryArray.length() == 0 || cursor <= after)) throw new IllegalArgumentException("问题分页未推进");
        }
    }

    static final class Question {
        final String installationId, taskId, id, state; final long revision, created, updated, expires;
        final boolean canAnswer; final List<Item> items; private final String raw;
        Question(JSONObject j, String installation) throws Exception {
            fields(j, "protocol_version", "installation_id", "task_id", "question_id", "revision",
                    "state", "created_at", "updated_at", "expires_at", "can_answer", "questions");
            RemoteWorkProtocol.version(j, "protocol_version");
            installationId = RemoteWorkProtocol.uuid(str(j, "installation_id", 36));
            // A question for any other installation than this connection's is rejected.
            if (!installationId.equals(installation)) throw new IllegalArgumentException("问题安装身份不符");
            taskId = RemoteWorkProtocol.hashId(str(j, "task_id", 64));
            id = RemoteWorkProtocol.hashId(str(j, "question_id", 64));
            revision = number(j, "revision"); if (revision < 1) throw new IllegalArgumentException("问题版本无效");
            state = str(j, "state", 16);
            if (!Arrays.asList("pending", "submitted", "answered", "closed").contains(state))
                throw new IllegalArgumentException("问题状态无效");
            created = number(j, "created_at"); updated = number(j, "updated_at");
            expires = number(j, "expires_at");
            // The lifetime must be positive and at most 86400 seconds. For example, created 1000
            // allows expires up to 87400, and 87401 fails. `updated` may not precede `created`.
            if (expires <= created || expires - created > 24 * 60 * 60 || updated < created)
                throw new IllegalArgumentException("问题时间无效");
            // Only a pending question may claim to be answerable.
            canAnswer = flag(j, "can_answer"); if (canAnswer && !state.equals("pending"))
                throw new IllegalArgumentException("问题不可回答");
            JSONArray itemArray = j.getJSONArray("questions");
            // Each question holds one to three items.
            if (itemArray.length() < 1 || itemArray.length() > 3) throw new IllegalArgumentException("问题数量无效");
            ArrayList<Item> out = new ArrayList<>();
            for (int i = 0; i < itemArray.length(); i++) out.add(new Item(itemArray.getJSONObject(i), i));
            // `raw` keeps the validated JSON as text, and `json()` parses a fresh copy on each
            // call.
            items = Collections.unmodifiableList(out); raw = j.toString();
        }
        JSONObject json() throws Exception { return new JSONObject(raw); }
        boolean answerable(long now) { return canAnswer && state.equals("pending") && expires > now; }
        /**
         * Unlike `answerable`, this ignores `canAnswer`, so questions that must be answered on the
         * computer still count as pending.
         */
        boolean pending(long now) { return state.equals("pending") && expires > now; }
        /**
         * Including the revision gives a new revision of the same question a different key.
         */
        String key() { return id + ":" + revision; }
    }

    static final class Item {
        final String id, title; final List<String> options;
        Item(JSONObject j, int index) throws Exception {
            fields(j, "id", "title", "options"); id = str(j, "id", 2);
            // Item ids must run q0, q1, q2 in array order; with at most three items they fit the
            // 2-character limit.
            if (!id.equals("q" + index)) throw new IllegalArgumentException("问题题号不连续");
            title = nonempty(str(j, "title", 4_000));
            // Zero options is allowed; at most eight are accepted.
            JSONArray optionArray = j.getJSONArray("options"); if (optionArray.length() > 8)
                throw new IllegalArgumentException("问题选项过多");
            ArrayList<String> out = new ArrayList<>();
            for (int i = 0; i < optionArray.length(); i++) {
                Object value = optionArray.get(i);
                // Non-string options are rejected rather than converted.
                if (!(value instanceof String)) throw new IllegalArgumentException("选项无效");
                out.add(nonempty(RemoteWorkProtocol.text((String) value, 1_000)));
            }
            options = Collections.unmodifiableList(out);
        }
    }

    /** Builds an answer-submission request body. */
    static JSONObject answer(Question q, List<String> values, String requestId, long now) throws Exception {
        // One answer per item is required, matched by position.
        if (!q.answerable(now) || values.size() != q.items.size())
            throw new IllegalArgumentException("问题已处理或已过期");
        JSONArray answers = new JSONArray(); int total = 0;
        for (int i = 0; i < values.size(); i++) {
            String text = nonempty(RemoteWorkProtocol.text(values.get(i), 4_000));
            // Counts code points rather than UTF-16 units, so a surrogate pair counts once. Each
            // answer passes the 4000 limit, but two answers of 3500 make 7000 and are rejected
            // here.
            total += text.codePointCount(0, text.length());
            answers.put(new JSONObject().put("id", q.items.get(i).id).put("text", text));
        }
        if (total > 6_000) throw new IllegalArgumentException("回答合计最多6000字");
        // The request is stamped `now` and expires five minutes later.
        return new JSONObject().put("protocol_version", RemoteWorkProtocol.VERSION).put("installation_id", q.installationId)
                .put("task_id", q.taskId).put("question_id", q.id).put("revision", q.revision)
                .put("request_id", RemoteWorkProtocol.uuid(requestId)).put("answers", answers)
                .put("created_at", now).put("expires_at", now + 5 * 60);
    }

    static JSONObject receipt(JSONObject j, JSONObject request) throws Exception {
        fields(j, "protocol_version", "installation_id", "task_id", "question_id", "revision",
                "request_id", "status", "code", "updated_at");
        RemoteWorkProtocol.version(j, "protocol_version");
        // All four identifiers must equal the request's. The 64-character bound is applied to
        // each, including the request id.
        for (String field : Arrays.asList("installation_id", "task_id", "question_id", "request_id"))
            if (!str(j, field, 64).equals(request.getString(field)))
                throw new IllegalArgumentException("回答回执目标不符");
        if (number(j, "revision") != request.getLong("revision"))
            throw new IllegalArgumentException("回答回执版本不符");
        // "sending" is not accepted here; it appears only as a local status elsewhere.
        if (!Arrays.asList("accepted", "claimed", "delivered", "failed", "unknown")
                .contains(str(j, "status", 16))) throw new IllegalArgumentException("回答回执状态无效");
        // `code` and `updated_at` are only checked for shape. Their values are not used, and `j`
        // itself is returned.
        str(j, "code", 128); number(j, "updated_at"); return j;
    }

    static String label(String status) {
        switch (status) {
            case "sending": return "发送中…";
            case "accepted": return "服务已接收，等待交给原对话";
            case "claimed": return "电脑已领取，等待原对话回执";
            case "delivered": return "已交给原对话（不表示 AI 已完成回答）";
            case "failed": return "发送失败；未自动重发";
            // These server states share one label; any other status, including "unknown", gets the
            // default.
            case "answered": case "closed": case "submitted": return "已处理，不能再次提交";
            default: return "接收待核实；请核对回执，未自动重发";
        }
    }

    /**
     * The keys must match `required` exactly: each unknown key and each missing key throws.
     * Repeated names in `required` count once.
     */
    static void fields(JSONObject j, String... required) throws Exception {
        Set<String> all = new HashSet<>(Arrays.asList(required));
        Iterator<String> names = j.keys(); while (names.hasNext()) if (!all.remove(names.next()))
            throw new IllegalArgumentException("问题协议存在未知字段");
        if (!all.isEmpty()) throw new IllegalArgumentException("问题协议缺少字段");
    }
    static long number(JSONObject j, String name) throws Exception { return RemoteWorkProtocol.seconds(j, name); }
    static String str(JSONObject j, String name, int maximum) throws Exception { return RemoteWorkProtocol.string(j, name, maximum); }
    static boolean flag(JSONObject j, String name) throws Exception {
        // Only a real JSON boolean passes, so the string "true" is rejected. `JSONObject.get`
        // throws if the key is absent.
        Object value = j.get(name); if (!(value instanceof Boolean)) throw new IllegalArgumentException("问题布尔字段无效");
        return (Boolean) value;
    }
    static String nonempty(String value) {
        // Rejects whitespace-only text but returns the value untrimmed.
        if (value.trim().isEmpty()) throw new IllegalArgumentException("问题或回答不能为空"); return value;
    }
}
