/*
 * Keeps a persisted JSON state for remote questions: a sync cursor, questions by id, answer
 * drafts, answer requests with their receipts, and ids already noticed. Every write goes through
 * commit, which saves a modified copy before swapping it in. Reads and writes are synchronized on
 * the store. Requests are looked up through requestKey, so begin, result, presentation,
 * pendingReceipts and status all see the same record for a question.
 */
package cn.ralnolor.xiaozhi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteQuestionStore {
    interface Disk { String load(); void save(String value) throws Exception; }
    interface Change { void apply(JSONObject data) throws Exception; }
    final String installation;
    private final Disk disk;
    private JSONObject data;

    RemoteQuestionStore(String installation, Disk disk) throws Exception {
        this.installation = installation; this.disk = disk;
        // An empty load starts a fresh state. Otherwise each stored question is rebuilt as a
        // Question, so any exception that rebuild throws aborts construction.
        String raw = disk.load();
        data = raw.isEmpty()
            ? new JSONObject().put("cursor", 0).put("questions", new JSONObject())
                .put("drafts", new JSONObject()).put("requests", new JSONObject()).put("noticed", new JSONArray())
            : new JSONObject(raw);
        for (String id : keys(data.getJSONObject("questions"))) new RemoteQuestionProtocol.Question(data.getJSONObject("questions").getJSONObject(id), installation);
    }
    static List<String> keys(JSONObject object) {
        List<String> out = new ArrayList<>();
        Iterator<String> i = object.keys();
        while (i.hasNext()) out.add(i.next());
        return out;
    }
    /**
     * Applies the change to a deep copy made by a string round trip, saves it, and only then swaps
     * it in. An exception from the change or from save therefore leaves the in-memory state
     * untouched.
     */
    private void commit(Change change) throws Exception {
        JSONObject next = new JSONObject(data.toString());
        change.apply(next); disk.save(next.toString()); data = next;
    }
    synchronized long cursor() throws Exception { return data.getLong("cursor"); }
    synchronized RemoteQuestionProtocol.Question get(String id) throws Exception {
        JSONObject value = data.getJSONObject("questions").optJSONObject(id); return value == null ? null : new RemoteQuestionProtocol.Question(value, installation);
    }
    synchronized List<RemoteQuestionProtocol.Question> all() throws Exception {
        List<RemoteQuestionProtocol.Question> out = new ArrayList<>();
        for (String id : keys(data.getJSONObject("questions"))) out.add(get(id));
        Collections.sort(out, (a, b) -> Long.compare(b.created, a.created)); return out;
    }
    synchronized void ingest(RemoteQuestionProtocol.Page page) throws Exception {
        // The page commits whole or not at all. A stored question whose taskId differs aborts the
        // commit, and a revision not above the stored one is skipped. The cursor only moves
        // forward: with a cursor of 50, a page carrying 40 leaves it at 50.
        commit(state -> {
            JSONObject saved = state.getJSONObject("questions");
            for (RemoteQuestionProtocol.Question question : page.questions) {
                JSONObject old = saved.optJSONObject(question.id);
                if (old != null) {
                    RemoteQuestionProtocol.Question current = new RemoteQuestionProtocol.Question(old, installation);
                    if (!current.taskId.equals(question.taskId)) throw new IllegalArgumentException("问题归属已改变");
                    if (question.revision <= current.revision) continue;
                }
                saved.put(question.id, question.json());
            }
            state.put("cursor", Math.max(state.getLong("cursor"), page.cursor));
        });
    }
    /**
     * Uses the same merge rules for a single question after checking its installation; the cursor
     * is left alone.
     */
    synchronized void ingestOne(RemoteQuestionProtocol.Question question) throws Exception {
        if (!question.installationId.equals(installation)) throw new IllegalArgumentException("问题归属不一致");
        commit(state -> {
            JSONObject saved = state.getJSONObject("questions");
            JSONObject old = saved.optJSONObject(question.id);
            if (old != null) {
                RemoteQuestionProtocol.Question current = new RemoteQuestionProtocol.Question(old, installation);
                if (!current.taskId.equals(question.taskId)) throw new IllegalArgumentException("问题归属已改变");
                if (question.revision <= current.revision) return;
            }
            saved.put(question.id, question.json());
        });
    }
    synchronized List<String> draft(RemoteQuestionProtocol.Question question) throws Exception {
        JSONArray saved = data.getJSONObject("drafts").optJSONArray(question.key());
        List<String> out = new ArrayList<>();
        // With no saved draft, each item gets an empty string, so the list has one entry per item.
        for (int i = 0; i < question.items.size(); i++) out.add(saved == null ? "" : saved.getString(i));
        return out;
    }
    synchronized void draft(RemoteQuestionProtocol.Question question, List<String> values) throws Exception {
        commit(state -> state.getJSONObject("drafts").put(question.key(), new JSONArray(values)));
    }
    synchronized boolean noticed(String question) throws Exception {
        JSONArray values = data.getJSONArray("noticed");
        for (int i = 0; i < values.length(); i++) if (question.equals(values.getString(i))) return true;
        return false;
    }
    synchronized void noticedCommit(String question) throws Exception {
        // Appends only when absent, so repeated calls store the id once.
        if (!noticed(question)) commit(state -> state.getJSONArray("noticed").put(question));
    }
    /**
     * Uses the question's own key if a record exists for it. Otherwise it picks the id-prefixed
     * record with the highest answer revision, falling back to the own key, which has no record. A
     * record whose local and receipt status are both failed is skipped when the question is
     * pending at a newer revision, so a confirmed failure does not block answering it.
     */
    private String requestKey(RemoteQuestionProtocol.Question question) throws Exception {
        JSONObject saved = data.getJSONObject("requests");
        if (saved.has(question.key())) return question.key();
        String selected = question.key();
        long revision = -1;
        for (String key : keys(saved)) {
            // The colon keeps id 1 from matching records of id 12.
            if (!key.startsWith(question.id + ":")) continue;
            JSONObject candidate = saved.getJSONObject(key);
            long value = candidate.getJSONObject("answer").getLong("revision");
            JSONObject receipt = candidate.optJSONObject("receipt");
            boolean confirmedFailed = candidate.getString("status").equals("failed") && receipt != null && receipt.getString("status").equals("failed");
            if (question.state.equals("pending") && question.revision > value && confirmedFailed) continue;
            if (value > revision) { selected = key; revision = value; }
        }
        return selected;
    }
    synchronized JSONObject request(RemoteQuestionProtocol.Question question) throws Exception {
        JSONObject value = data.getJSONObject("requests").optJSONObject(requestKey(question));
        // Returns a copy so callers cannot alter stored state.
        return value == null ? null : new JSONObject(value.toString());
    }
    synchronized void begin(RemoteQuestionProtocol.Question question, JSONObject answer) throws Exception {
        // Any record requestKey selects blocks a new send, not only one stored under this exact
        // key.
        if (request(question) != null) throw new IllegalStateException("此版本已有发送记录，请核对回执");
        commit(state -> state.getJSONObject("requests").put(question.key(), new JSONObject().put("answer", answer).put("status", "sending")));
    }
    synchronized void result(RemoteQuestionProtocol.Question question, String status, JSONObject receipt) throws Exception {
        JSONObject requests = data.getJSONObject("requests");
        String key;
        // Without a receipt, the record is found the way request finds it. With a receipt, it is
        // found by the revision the receipt names, and getJSONObject throws if that record is
        // missing.
        if (receipt == null) key = requests.has(question.key()) ? question.key() : requestKey(question);
        else key = question.id + ":" + receipt.getLong("revision");
        JSONObject request = requests.getJSONObject(key);
        if (receipt != null) {
            RemoteQuestionProtocol.receipt(receipt, request.getJSONObject("answer"));
            if (!status.equals(receipt.getString("status"))) throw new IllegalArgumentException("回答状态不一致");
        }
        String target = key;
        commit(state -> {
            JSONObject saved = state.getJSONObject("requests").getJSONObject(target);
            JSONObject old = saved.optJSONObject("receipt");
            // Drops receipts older than the stored one and any receipt once the stored one is
            // delivered or failed. For example, with a delivered receipt at updated_at 100, an
            // accepted one at 120 is ignored. Calls without a receipt always overwrite the status.
            if (receipt != null && old != null && (receipt.getLong("updated_at") < old.getLong("updated_at") || Arrays.asList("delivered", "failed").contains(old.getString("status")))) return;
            saved.put("status", status); if (receipt != null) saved.put("receipt", receipt);
        });
    }
    synchronized RemoteQuestionPresentation presentation(RemoteQuestionProtocol.Question question, boolean sending) throws Exception {
        // The stored copy takes precedence over the caller's, and the time is passed in seconds.
        RemoteQuestionProtocol.Question current = get(question.id); if (current != null) question = current;
        return RemoteQuestionPresentation.of(question, request(question), sending, System.currentTimeMillis() / 1000);
    }
    synchronized List<RemoteQuestionProtocol.Question> pendingReceipts(long now) throws Exception {
        List<RemoteQuestionProtocol.Question> out = new ArrayList<>();
        for (RemoteQuestionProtocol.Question question : all()) {
            if (question.state.equals("answered") || question.state.equals("closed") || question.expires <= now) continue;
            JSONObject request = request(question); if (request == null) continue;
            String status = request.getString("status"); JSONObject answer = request.getJSONObject("answer"); JSONObject receipt = request.optJSONObject("receipt");
            // Keeps only answers younger than 120 that are still in flight, or unknown without a
            // receipt. An answer with created_at 1000 qualifies at now 1100 but not at 1120.
            if (now - answer.getLong("created_at") < 120 && (status.equals("accepted") || status.equals("claimed") || status.equals("sending") || (status.equals("unknown") && receipt == null))) out.add(question);
        }
        return out;
    }
    synchronized String status(RemoteQuestionProtocol.Question question) throws Exception {
        RemoteQuestionProtocol.Question current = get(question.id);
        if (current != null) {
            if (current.state.equals("answered")) return "已回答，原对话已收到";
            if (current.state.equals("closed")) return "问题已结束";
        }
        JSONObject request = request(question);
        // Stored answered or closed state comes first. With no request, the text follows the
        // question's own state and expiry; a request still sending shows as unknown.
        String status = request == null ? (question.state.equals("pending") ? (question.pending(System.currentTimeMillis() / 1000) ? (question.canAnswer ? "待你回答" : "请在电脑回答") : "问题已过期") : question.state) : request.getString("status").equals("sending") ? "unknown" : request.getString("status");
        return RemoteQuestionProtocol.label(status);
    }
}
