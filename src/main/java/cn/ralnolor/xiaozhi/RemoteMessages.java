/*
 * Keeps a persisted ledger of outgoing chat messages for one installation and relay, along with
 * the current selection, drafts and review flag. Every mutation deep-copies the state, edits the
 * copy and commits it through Disk, and commits only while the object is open and Live reports
 * current. A message moves through prepare or prepareSupplement, which records it and its id in
 * the in-memory prepared set, then send, which dispatches it once over Wire. After that, receive,
 * reconcile and receiveProgress fold server receipts and progress back in. makeRoom caps the
 * ledger at 200 entries, and label turns an entry into user-facing text.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteMessages {
    /**
     * Code stored when the server reports no record of an expired, never-acknowledged request;
     * reconcile and needsProgress stop polling entries that carry it.
     */
    static final String MISSING_EXPIRED_RECEIPT = "relay_request_missing_after_expiry";

    /**
     * Disk.load returns an empty string when nothing is stored, which the constructor treats as a
     * fresh ledger; Wire.exchange posts the request when dispatch is true and fetches its receipt
     * otherwise; the default progress returns null, which reconcile treats as progress being
     * unsupported.
     */
    interface Disk { String load(); void save(String json) throws Exception; }
    interface Wire { JSONObject exchange(RemoteMessageProtocol.Request request, boolean dispatch) throws Exception;
        default JSONObject progress(RemoteMessageProtocol.Request request) throws Exception { return null; } }
    interface Live { boolean current(); }

    final String installationId; private final Disk disk; private final Wire wire; private final Live live;
    private final RemoteWorkClient directory;
    /**
     * state is the last committed ledger; prepared holds ids prepared by this instance and not yet
     * handed to send, so only they can be dispatched; closed blocks all later commits.
     */
    private JSONObject state; private final Set<String> prepared = new HashSet<>(); private boolean closed;

    RemoteMessages(String id, Disk disk, Wire wire, Live live) throws Exception { this(id, disk, wire, live, null); }
    RemoteMessages(String id, Disk disk, Wire wire, Live live, RemoteWorkClient directory) throws Exception {
        this.installationId = RemoteWorkProtocol.uuid(id); this.disk = disk; this.wire = wire; this.live = live;
        this.directory = directory; String stored = disk.load();
        // An empty stored string starts a ledger with no target, review off, no drafts and no
        // requests; otherwise the stored JSON is parsed as is.
        state = stored.isEmpty() ? new JSONObject().put("installation_id", id).put("target", "").put("review", false).put("drafts", new JSONObject()).put("requests", new JSONArray()) : new JSONObject(stored);
        // Both the ledger and every stored request must carry the id passed in, so a ledger
        // written for another installation is rejected rather than reused.
        if (!id.equals(state.getString("installation_id"))) throw new IllegalArgumentException("消息记录设备不一致");
        for (int i = 0; i < state.getJSONArray("requests").length(); i++)
            if (!id.equals(new RemoteMessageProtocol.Request(state.getJSONArray("requests").getJSONObject(i).getJSONObject("request")).installationId)) throw new IllegalArgumentException("消息记录设备不一致");
    }

    static RemoteMessages create(Context context, RemoteWorkHttp http, Live live) throws Exception { return create(context, http, live, null); }
    static RemoteMessages create(Context context, RemoteWorkHttp http, Live live, RemoteWorkClient directory) throws Exception {
        // One ledger per relay base and installation.
        SharedPreferences prefs = context.getSharedPreferences("remote_messages_v1_" + WifiProtocol.sha(
                (http.connection.base.toString() + "|" + http.connection.installationId).getBytes(StandardCharsets.UTF_8)), 0);
        // Disk writes synchronously with commit(); a false result throws, so commit never swaps in
        // state that was not saved and the caller does not send.
        Disk disk = new Disk() {
            @Override public String load() { return prefs.getString("state", ""); }
            @Override public void save(String json) throws Exception {
                if (!prefs.edit().putString("state", json).commit()) throw new IllegalStateException("消息记录无法保存，未发送");
            }
        };
        // Starts go to conversation-starts and ordinary messages to messages; dispatch posts the
        // request JSON to that collection, while a receipt lookup issues a bodiless request to the
        // request id below it.
        Wire wire = new Wire() {
            @Override public JSONObject exchange(RemoteMessageProtocol.Request request, boolean dispatch) throws Exception {
                HttpUrl.Builder url = http.connection.base.newBuilder().addPathSegment(request.start ? "conversation-starts" : "messages");
                if (!dispatch) url.addPathSegment(request.requestId);
                return http.exchange(url.build(), dispatch ? request.json() : null, null, 16384, http.http);
            }
            @Override public JSONObject progress(RemoteMessageProtocol.Request request) throws Exception {
                try {
                    return http.exchange(http.connection.base.newBuilder().addPathSegment("messages")
                            .addPathSegment(request.requestId).addPathSegment("progress").build(), null, null, 16384, http.http);
                } catch (RemoteWorkCoordinator.Problem problem) {
                    // Only a 404 means the server offers no progress for this request; any other
                    // problem propagates to the caller.
                    if (problem.httpStatus != 404) throw problem;
                    return null;
                }
            }
        };
        return new RemoteMessages(http.connection.installationId, disk, wire, live, directory);
    }

    synchronized boolean current() { return !closed && live.current(); }
    /**
     * Clearing prepared means a send already queued for a prepared request returns without
     * dispatching.
     */
    synchronized void close() { closed = true; prepared.clear(); }
    /**
     * Round-tripping through a string gives a deep copy, so edits to next stay invisible until
     * commit succeeds.
     */
    private JSONObject copy() throws Exception { return new JSONObject(state.toString()); }
    /**
     * Saves before assigning state, so a failed save or a closed instance leaves the in-memory
     * ledger unchanged.
     */
    private void commit(JSONObject next) throws Exception {
        if (!current()) throw new IllegalStateException("连接已切换，请重新打开页面");
        disk.save(next.toString()); state = next;
    }

    synchronized boolean newChat() { return state.optBoolean("new_chat"); }
    /**
     * In new-chat mode the target is the chosen profile, falling back to the stored target when no
     * profile is set.
     */
    synchronized String target() { return newChat() ? state.optString("profile", state.optString("target")) : state.optString("target"); }
    /**
     * The "new:" prefix keeps drafts and requests for starting a chat from a profile apart from
     * those of that conversation itself; target "abc" in new-chat mode gives "new:abc".
     */
    synchronized String selectionKey() { return (newChat() ? "new:" : "") + target(); }
    synchronized String profileTitle() { return currentTitle(state.optString("profile", state.optString("target")), state.optString("profile_title", state.optString("title", "未选择工作目录模板"))); }
    /**
     * True only while viewing an existing conversation that pin switched to.
     */
    synchronized boolean createdPin() { return !newChat() && !target().isEmpty() && state.optString("created_pin").equals(target()); }
    synchronized void existingConversation() throws Exception { commit(copy().put("new_chat", false)); }
    /**
     * Seeds the profile from the current target and title the first time, so a later new chat
     * keeps its template.
     */
    synchronized void newConversation() throws Exception { JSONObject next = copy().put("new_chat", true); if (!next.has("profile")) next.put("profile", target()).put("profile_title", title()); commit(next); }
    /**
     * RemoteWorkProtocol.hashId is called on the id before the commit and its result is discarded.
     */
    synchronized void profile(String id, String title) throws Exception { RemoteWorkProtocol.hashId(id); commit(copy().put("profile", id).put("profile_title", title));
    }
    synchronized void useCreated() throws Exception {
        // Needs the latest request for the target to have a created conversation id; otherwise
        // there is nothing to switch to.
        JSONObject record = latest(target()); if (record == null || record.optString("created_task_id").isEmpty()) throw new IllegalStateException("尚无已创建的对话");
        JSONObject next = copy(); pin(next, record); commit(next);
    }
    /**
     * Moves the selection to the conversation a start request created; created_pin lets createdPin
     * hold, and pin_request_id keeps that record from being pruned by makeRoom.
     */
    private void pin(JSONObject next, JSONObject record) throws Exception {
        next.put("new_chat", false).put("target", record.getString("created_task_id"))
                .put("created_pin", record.getString("created_task_id"))
                .put("title", "新对话 · " + next.optString("profile_title", "Codex"))
                .put("pin_request_id", record.getJSONObject("request").getString("request_id"));
    }
    /**
     * Without a directory the stored fallback title is used unchanged.
     */
    private String currentTitle(String id, String fallback) { return directory != null ? directory.conversationTitle(id, fallback) : fallback;
    }
    synchronized String title() { return newChat() ? "新对话 · " + profileTitle() : currentTitle(target(), state.optString("title", "未选择对话")); }
    /**
     * Binding sets target and profile to the same task, so a later newConversation starts from it.
     */
    synchronized void bind(String taskId, String title) throws Exception {
        RemoteWorkProtocol.hashId(taskId); commit(copy().put("new_chat", false).put("target", taskId).put("title", title).put("profile", taskId).put("profile_title", title));
    }
    /**
     * Reads the draft stored under the current selectionKey, defaulting to empty.
     */
    synchronized String draft() { return state.optJSONObject("drafts").optString(selectionKey(), ""); }
    /**
     * An empty id is silently ignored. In new-chat mode a draft for the current target goes under
     * the "new:" key, so it does not overwrite the existing conversation's draft.
     */
    synchronized void draft(String id, String value) throws Exception {
        if (id.isEmpty()) return;
        RemoteWorkProtocol.hashId(id); RemoteWorkProtocol.text(value, 8000);
        JSONObject next = copy(); JSONObject drafts = next.getJSONObject("drafts");
        drafts.put(newChat() && id.equals(target()) ? selectionKey() : id, value); commit(next);
    }
    synchronized String saveVoiceDraft(String key, String transcript) throws Exception {
        // A "new:" key is validated without its prefix but stored with it.
        RemoteWorkProtocol.hashId(key.startsWith("new:") ? key.substring(4) : key);
        JSONObject next = copy(); JSONObject drafts = next.getJSONObject("drafts");
        // A blank existing draft is replaced by the transcript; otherwise the transcript is
        // appended on a new line, so "hi" plus "there" gives "hi\nthere".
        String text = drafts.optString(key); text = text.trim().isEmpty() ? transcript : text + "\n" + transcript;
        drafts.put(key, RemoteWorkProtocol.text(text, 8000)); commit(next); return text;
    }
    synchronized boolean review() { return state.optBoolean("review"); }
    synchronized void review(boolean value) throws Exception { commit(copy().put("review", value)); }
    /**
     * Walks the ledger newest first, so the first entry seen for each key wins. Start requests are
     * keyed by the conversation they created, and are skipped until one exists; other requests are
     * keyed by task_id.
     */
    synchronized Map<String, JSONObject> latestInboxRequests() {
        Map<String, JSONObject> latest = new HashMap<>();
        JSONArray ledger = state.optJSONArray("requests"); if (ledger == null) return latest;
        for (int index = ledger.length() - 1; index >= 0; index--) {
            JSONObject entry = ledger.optJSONObject(index);
            JSONObject request = entry == null ? null : entry.optJSONObject("request");
            if (request == null) continue;
            String key = request.has("profile_task_id") ? entry.optString("created_task_id")
                    : request.optString("task_id");
            if (!key.isEmpty() && !latest.containsKey(key)) latest.put(key, request);
        }
        return latest;
    }
    synchronized JSONObject latest(String taskId) throws Exception {
        List<JSONObject> recent = recent(taskId, 1); return recent.isEmpty() ? null : recent.get(0); }
    /**
     * Collects up to limit deep copies newest first, then reverses them so the list runs oldest to
     * newest. An empty taskId returns an empty list.
     */
    synchronized List<JSONObject> recent(String taskId, int limit) throws Exception {
        List<JSONObject> out = new ArrayList<>(); if (taskId.isEmpty()) return out;
        boolean start = newChat() && taskId.equals(target());
        JSONArray requests = state.getJSONArray("requests");
        for (int i = requests.length() - 1; i >= 0 && out.size() < limit; i--) {
            JSONObject item = requests.getJSONObject(i);
            RemoteMessageProtocol.Request request = new RemoteMessageProtocol.Request(item.getJSONObject("request"));
            // Viewing an existing conversation "t1" also matches a start request whose
            // created_task_id is "t1", so the first message of a created chat appears in its
            // history.
            boolean matches = (request.start == start && taskId.equals(request.taskId)) || (!start && request.start && taskId.equals(item.optString("created_task_id")));
            if (matches) out.add(new JSONObject(item.toString()));
        }
        Collections.reverse(out);
        return out;
    }
    synchronized boolean unresolved(String taskId) throws Exception { return unresolved(latest(taskId), newChat(), System.currentTimeMillis() / 1000); }
    /**
     * An expired desktop-queue wait, or progress already delivered, completed or failed, counts as
     * resolved. Otherwise a non-terminal status is unresolved, and in new-chat mode so is a start
     * that created a chat but was never delivered.
     */
    private static boolean unresolved(JSONObject item, boolean start, long now) throws Exception {
        if (item == null || expiredDesktopQueue(item, now)) return false;
        JSONObject progress = item.optJSONObject("progress");
        if (progress != null && Arrays.asList("delivered", "completed", "failed").contains(progress.optString("state"))) return false;
        String status = item.optString("status");
        return !terminal(status) || (start && !item.optString("created_task_id").isEmpty() && !status.equals("delivered"));
    }
    /**
     * All three must hold: no receipt yet, the desktop-queue wait code, and now at or past
     * expires_at.
     */
    static boolean expiredDesktopQueue(JSONObject item, long now) throws Exception {
        return "unknown".equals(item.optString("receipt_status"))
                && "desktop_queue_waiting".equals(item.optString("code"))
                && now >= item.getJSONObject("request").getLong("expires_at");
    }
    static boolean terminal(String status) { return "delivered".equals(status) || "failed".equals(status);
    }

    static final class HistoryFull extends IllegalStateException {
        HistoryFull() { super("本机消息记录已达200条，现有记录均需保留。请切换到对应对话查询回执、处理待确认的新聊天后再试；本次未发送，草稿已保留。"); }
    }
    /**
     * Leaves room for one more entry within 200: with 205 stored, excess is 6, and up to six of
     * the oldest prunable entries are dropped. Prepared requests, the target's latest request, the
     * pinned request and supplement requests are protected. If too few can go, HistoryFull is
     * thrown before next is altered, so nothing is committed.
     */
    private JSONArray makeRoom(JSONObject next) throws Exception {
        JSONArray ledger = next.getJSONArray("requests");
        int excess = ledger.length() - 199;
        if (excess <= 0) return ledger;
        Set<String> protectedIds = new HashSet<>(prepared);
        JSONObject latestForTarget = latest(target());
        if (latestForTarget != null) protectedIds.add(latestForTarget.getJSONObject("request").getString("request_id"));
        protectedIds.add(next.optString("pin_request_id"));
        JSONObject supplements = next.optJSONObject("supplement_ids");
        if (supplements != null) for (String questionId : RemoteQuestionStore.keys(supplements)) protectedIds.add(supplements.getString(questionId));
        Set<String> pending = new HashSet<>(Arrays.asList("prepared_not_confirmed", "dispatch_started",
                "not_dispatched_target_changed_or_expired", "conversation_not_replyable",
                "worker_not_started"));
        JSONArray retained = new JSONArray();
        for (int index = 0; index < ledger.length(); index++) {
            JSONObject item = ledger.getJSONObject(index);
            RemoteMessageProtocol.Request request = new RemoteMessageProtocol.Request(item.getJSONObject("request"));
            String status = item.optString("status"); String code = item.optString("code");
            // With receipt_status present it must equal status; localFailure writes "local", so
            // locally failed entries never count as settled and are kept. Without it, a receipt
            // time above zero and a non-pending code are required.
            boolean receiptSettled = item.has("receipt_status")
                    ? status.equals(item.optString("receipt_status"))
                    : item.optLong("updated_at", 0) > 0 && !pending.contains(code);
            boolean pendingProgress = "native_queue_accepted".equals(code)
                    || (item.has("progress") && needsProgress(item));
            // A start that created a chat stays until it is both delivered and coded
            // conversation_started.
            boolean pendingPin = request.start && !item.optString("created_task_id").isEmpty()
                    && (!status.equals("delivered") || !code.equals("conversation_started"));
            if (excess > 0 && terminal(status) && receiptSettled && !pendingProgress && !pendingPin
                    && !protectedIds.contains(request.requestId)) excess--;
            else retained.put(item);
        }
        if (excess > 0) throw new HistoryFull();
        next.put("requests", retained);
        return retained;
    }
    synchronized RemoteMessageProtocol.Request prepare(String target, String text, long now) throws Exception {
        // Refuses when the selection changed since the caller read it, or when the previous
        // message to this target is still unresolved.
        if (!target.equals(target()) || unresolved(latest(target), newChat(), now)) throw new IllegalStateException("目标已变化或上一条待核对，请先查询回执");
        RemoteMessageProtocol.Request request = new RemoteMessageProtocol.Request(new JSONObject()
                .put("protocol_version", RemoteWorkProtocol.VERSION).put("installation_id", installationId).put(newChat() ? "profile_task_id" : "task_id", target)
                .put("request_id", UUID.randomUUID().toString()).put("text", text).put("created_at", now).put("expires_at", now + 300L));
        JSONObject next = copy(); JSONArray ledger = makeRoom(next);
        // updated_at 0 marks an entry with no server receipt yet; settleExpiredMissingReceipt
        // relies on that.
        ledger.put(new JSONObject().put("request", request.json()).put("target_title", title()).put("draft_key", selectionKey())
                .put("status", "unknown").put("code", "prepared_not_confirmed").put("updated_at", 0));
        // The draft is cleared in the same commit that records the message, and the id joins
        // prepared only after the commit succeeds.
        next.getJSONObject("drafts").put(selectionKey(), ""); commit(next); prepared.add(request.requestId); return request;
    }
    /**
     * The check and the dispatch_started commit happen under the lock, but the network exchange
     * runs outside it, so other calls are not blocked during the request.
     */
    void send(RemoteMessageProtocol.Request request, long now) throws Exception {
        synchronized (this) {
            // Removing the id from prepared makes each prepare dispatch at most once; a request
            // this instance did not prepare, or any after close, is dropped.
            if (!current() || !prepared.remove(request.requestId)) return;
            JSONObject item = find(state, request.requestId); if (terminal(item.getString("status"))) return;
            // A supplement keeps its original target regardless of the current selection.
            if (item.has("supplement_question")
                    || ((request.start ? "new:" : "") + request.taskId).equals(selectionKey())) {
                // dispatch_started is persisted before the network call, so a crash mid-send
                // leaves the entry unknown rather than looking unsent. An expired request, or one
                // whose selection has changed, fails locally without contacting the server.
                if (now < request.expiresAt) { localFailure(request, "unknown", "dispatch_started"); }
                else { localFailure(request, "failed", "not_dispatched_target_changed_or_expired"); return; }
            } else { localFailure(request, "failed", "not_dispatched_target_changed_or_expired"); return; }
        }
        receive(request, wire.exchange(request, true));
    }

    void reconcile(RemoteMessageProtocol.Request request) throws Exception {
        // An entry already settled as missing after expiry is not queried again.
        synchronized (this) { if (!current() || MISSING_EXPIRED_RECEIPT.equals(find(state, request.requestId).optString("code"))) return; }
        try { receive(request, wire.exchange(request, false)); }
        catch (RemoteWorkHttp.MissingMessageReceipt missing) {
            // When the missing receipt cannot be settled as an expired failure, the caller gets a
            // STALE problem with status 404.
            if (!settleExpiredMissingReceipt(request, missing.serverTime))
                throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.STALE, 404);
            return;
        }
        // Only messages to existing conversations are polled for progress; when the
        // server has no progress for one, it is marked as unsupported.
        if (!request.start) {
            JSONObject progress = wire.progress(request);
            if (progress != null) receiveProgress(request, progress);
            else {
                synchronized (this) {
                    JSONObject next = copy();
                    find(next, request.requestId).put("progress_unsupported", true);
                    commit(next);
                }
            }
        }
    }

    // Marks an expired request as failed once the server reports it missing,
    // provided it never got a receipt, progress or created conversation.
    private synchronized boolean settleExpiredMissingReceipt(RemoteMessageProtocol.Request request,
                                                           long serverTime) throws Exception {
        // The server's clock must be at or past expiry, so a request that could still arrive is
        // not failed.
        if (!current() || serverTime < request.expiresAt) return false;
        JSONObject next = copy(); JSONObject item = find(next, request.requestId);
        String code = item.optString("code");
        // Only entries that never got a receipt, progress or created conversation and are still in
        // a dispatch or prepared code qualify.
        if (!"unknown".equals(item.optString("status"))
                || !Arrays.asList("dispatch_started", "prepared_not_confirmed").contains(code)
                || item.optLong("updated_at") != 0 || item.has("progress")
                || !item.optString("created_task_id").isEmpty()) return false;
        item.put("status", "failed").put("code", MISSING_EXPIRED_RECEIPT)
                .put("receipt_status", "failed").put("updated_at", serverTime);
        // Dropping the id from prepared stops it from being protected in makeRoom.
        commit(next); prepared.remove(request.requestId); return true;
    }

    synchronized void receiveProgress(RemoteMessageProtocol.Request request, JSONObject raw) throws Exception {
        // RemoteMessageProgress is built from the raw progress and the request before anything is
        // stored.
        RemoteMessageProgress observed = new RemoteMessageProgress(raw, request);
        JSONObject next = copy(); JSONObject item = find(next, request.requestId);
        JSONObject old = item.optJSONObject("progress");
        if (old != null) {
            String prior = old.getString("state");
            // Keeps progress monotonic: older reports, anything after completed or failed, and
            // accepted after delivered are ignored.
            if (observed.updatedAt < old.getLong("updated_at") || prior.equals("completed")
                    || prior.equals("failed") || (prior.equals("delivered") && observed.state.equals("accepted"))) return;
        }
        // Fresh progress clears progress_unsupported, so the label stops claiming it is
        // unsupported.
        item.put("progress", raw).remove("progress_unsupported"); commit(next);
        if (Arrays.asList("delivered", "completed").contains(observed.state)) prepared.remove(request.requestId);
    }

    static boolean needsProgress(JSONObject item) throws Exception {
        // Checks run in order: missing-after-expiry and finished progress stop polling, and any
        // non-terminal status keeps it going.
        if (item == null || MISSING_EXPIRED_RECEIPT.equals(item.optString("code"))) return false;
        JSONObject progress = item.optJSONObject("progress");
        if (progress != null && Arrays.asList("completed", "failed").contains(progress.optString("state")))
            return false;
        if (!terminal(item.optString("status"))) return true;
        // Terminal start requests and entries whose server lacks progress are not polled further.
        if (item.getJSONObject("request").has("profile_task_id") || item.optBoolean("progress_unsupported"))
            return false;
        progress = item.optJSONObject("progress");
        return progress == null || !Arrays.asList("completed", "failed").contains(progress.optString("state"));
    }

    synchronized List<RemoteMessageProtocol.Request> pendingProgress() throws Exception {
        List<RemoteMessageProtocol.Request> out = new ArrayList<>();
        JSONArray requests = state.getJSONArray("requests");
        // Scans newest first and stops at eight requests, so older pending entries wait for a
        // later pass.
        for (int index = requests.length() - 1; index >= 0 && out.size() < 8; index--) {
            JSONObject item = requests.getJSONObject(index);
            if (needsProgress(item)) out.add(new RemoteMessageProtocol.Request(item.getJSONObject("request")));
        }
        return out;
    }

    synchronized JSONObject latestSupplement(String questionId) throws Exception {
        JSONObject ids = state.optJSONObject("supplement_ids");
        // Returns a copy of the entry mapped to the question, or null when none was recorded.
        return ids == null || !ids.has(questionId)
                ? null : new JSONObject(find(state, ids.getString(questionId)).toString());
    }

    synchronized RemoteMessageProtocol.Request prepareSupplement(RemoteQuestionProtocol.Question question,
                                                                List<String> submitted, long now) throws Exception {
        // Allowed only once the question is answered, closed or expired, belongs to this
        // installation and every item has an answer.
        if ((!question.state.equals("answered") && !question.state.equals("closed") && question.expires > now)
                || !question.installationId.equals(installationId) || submitted.size() != question.items.size())
            throw new IllegalArgumentException("问题尚未结束或归属不一致");
        JSONObject ids = state.optJSONObject("supplement_ids");
        // Idempotent: a question already supplemented returns its recorded request instead of
        // creating another.
        if (ids != null && ids.has(question.id))
            return new RemoteMessageProtocol.Request(find(state, ids.getString(question.id)).getJSONObject("request"));
        StringBuilder text = new StringBuilder("关于已结束问题的补充（普通消息，不重复回答旧问题）：");
        int total = 0; boolean any = false;
        for (int index = 0; index < submitted.size(); index++) {
            String clean = RemoteWorkProtocol.text(submitted.get(index), 4000);
            // Counts code points after RemoteWorkProtocol.text with limit 4000, and notes whether
            // any answer is non-blank.
            total += clean.codePointCount(0, clean.length()); any |= !clean.trim().isEmpty();
            String title = question.items.get(index).title;
            // Titles over 350 code points keep the first 350, cut with offsetByCodePoints so
            // surrogate pairs are not split, plus a notice suffix.
            if (title.codePointCount(0, title.length()) > 350)
                title = title.substring(0, title.offsetByCodePoints(0, 350)) + "…（问题上下文节选；原题和草稿完整保留在手机）";
            text.append("\n原问题：").append(title).append("\n我的补充：").append(clean);
        }
        // The 6000 limit applies to the answers' combined code points, not the titles or fixed
        // text, and the request is refused rather than cut.
        if (total > 6000) throw new IllegalArgumentException("补充回答合计最多6000字，原文未截断、尚未发送");
        if (!any) throw new IllegalArgumentException("请先填写补充内容");
        RemoteMessageProtocol.Request request = new RemoteMessageProtocol.Request(new JSONObject()
                .put("protocol_version", RemoteWorkProtocol.VERSION).put("installation_id", installationId).put("task_id", question.taskId)
                .put("request_id", UUID.randomUUID().toString()).put("text", text.toString())
                .put("created_at", now).put("expires_at", now + 300));
        JSONObject next = copy(); JSONArray ledger = makeRoom(next);
        // Supplements carry no draft_key, so receive never pins them, and send lets them through
        // whatever the selection.
        ledger.put(new JSONObject().put("request", request.json()).put("target_title", "原问题所属对话")
                .put("supplement_question", question.id).put("status", "unknown").put("code", "prepared_not_confirmed").put("updated_at", 0));
        if (!next.has("supplement_ids")) next.put("supplement_ids", new JSONObject());
        // The question-to-request mapping protects the entry in makeRoom and lets the idempotency
        // check find it.
        next.getJSONObject("supplement_ids").put(question.id, request.requestId); commit(next); prepared.add(request.requestId); return request;
    }

    /**
     * A terminal entry is never overwritten; receipt_status "local" marks the result as decided on
     * the device rather than by the server.
     */
    synchronized void localFailure(RemoteMessageProtocol.Request request, String status, String code) throws Exception {
        JSONObject next = copy(); JSONObject item = find(next, request.requestId);
        if (terminal(item.optString("status"))) return;
        item.put("status", status).put("code", code).put("receipt_status", "local"); commit(next);
    }
    /**
     * Linear search by request id; an id absent from the ledger throws rather than returning null.
     */
    private JSONObject find(JSONObject source, String requestId) throws Exception {
        JSONArray requests = source.getJSONArray("requests");
        for (int i=0;i<requests.length();i++) if (requests.getJSONObject(i).getJSONObject("request").getString("request_id").equals(requestId)) return requests.getJSONObject(i);
        throw new IllegalArgumentException("请求未保存");
    }
    synchronized void receive(RemoteMessageProtocol.Request request, JSONObject raw) throws Exception {
        RemoteMessageProtocol.Receipt receipt = new RemoteMessageProtocol.Receipt(raw, request);
        JSONObject next = copy(); JSONObject item = find(next, request.requestId);
        // Receipts are ignored once the entry is terminal, or when older than the last one
        // applied.
        if (terminal(item.optString("status")) || receipt.updatedAt < item.optLong("updated_at")) return;
        String oldChat = item.optString("created_task_id");
        // A later receipt may not name a different created conversation than one already recorded.
        if (!oldChat.isEmpty() && !receipt.createdTaskId.isEmpty() && !oldChat.equals(receipt.createdTaskId)) throw new IllegalArgumentException("新对话回执目标发生变化");
        item.put("status", receipt.status).put("code", receipt.code).put("updated_at", receipt.updatedAt)
                .put("receipt_status", receipt.status);
        if (request.start && !receipt.createdTaskId.isEmpty()) item.put("created_task_id", receipt.createdTaskId);
        // Switches to the created chat only when it was delivered and the user is still on the
        // new-chat selection the message was sent from.
        if (request.start && receipt.status.equals("delivered") && newChat() && item.optString("draft_key").equals(selectionKey())) pin(next, item);
        commit(next);
    }
    /**
     * Without an entry, returns the general hint. Otherwise progress text, when present, takes
     * precedence over receipt details.
     */
    static String label(JSONObject item) throws Exception {
        if (item == null) return "可直接发送普通指令；系统授权和安全确认请在原界面处理。";
        String status = item.getString("status"); String code = item.optString("code");
        String phase = RemoteMessageProgress.label(item);
        if (!phase.isEmpty()) return phase + "\n" + item.getString("target_title")
                + "\n原文：" + item.getJSONObject("request").getString("text");
        boolean start = item.getJSONObject("request").has("profile_task_id");
        // Start requests get a first line saying whether the chat creation is still being checked,
        // fully delivered, or created without a confirmed first message.
        String created = start ? (item.optString("created_task_id").isEmpty()
                ? "正在核对新对话创建结果\n" : status.equals("delivered")
                      ? "新对话已创建，首条指令已送达\n" : "已建聊天，首条发送未确认；不会自动重建或重发\n")
                        : "";
        String detail = "native_queue_accepted".equals(code) ? "已排入原对话队列，等待 AI 接收"
                : "desktop_turn_accepted".equals(code) || "owned_turn_accepted".equals(code)
                      ? "电脑对话已收到，等待 AI 回复" : "已送达此对话，等待 AI 回复";
        StringBuilder out = new StringBuilder().append(created);
        // The status overrides the code-based detail: accepted, failed or unknown each get their
        // own text.
        if ("accepted".equals(status)) detail = "已接收，等待送达";
        else if (!"delivered".equals(status)) detail = "failed".equals(status) ? "未送达"
                : "结果未知，请查询回执；不会自动重发";
        if (MISSING_EXPIRED_RECEIPT.equals(code)) code = "服务器未收到这条已过期的消息，原文已保留。";
        // These channel codes share one readable message instead of the raw code.
        if ("native_queue_binding_invalid".equals(code)
                || "native_queue_version_unsupported".equals(code)
                || "desktop_owner_unavailable".equals(code))
            code = "电脑上的 Codex 通道尚未就绪，原消息已保留。";
        // The code line is shown only when not delivered; the request id is always appended so the
        // entry can be identified.
        out.append(detail).append(!code.isEmpty() && !status.equals("delivered") ? "\n" + code : "")
                .append("\n").append(item.getString("target_title"))
                .append(" · ").append(item.getJSONObject("request").getString("request_id"))
                .append(item.optBoolean("progress_unsupported")
                        ? "\n服务器暂不支持对应回复进度，未将最新报告当作此消息结果" : "")
                .append("\n原文：").append(item.getJSONObject("request").getString("text"));
        return out.toString();
    }
}
