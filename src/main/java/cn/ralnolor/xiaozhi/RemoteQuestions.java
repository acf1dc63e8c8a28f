/*
 * Keeps remote questions for one server connection in step with the server and turns user answers
 * into network calls. Pages of questions are pulled by a long-running watch, by manual refresh or
 * replay, and by single-question checks. Each page is fed through ingest into the store, which
 * then posts or cancels notices and wakes the receipt tracker. User actions (check, submit,
 * supplement, reconcile) run one at a time on a small executor, each under a fresh deadline token.
 * The busy, sending and refreshing fields are guarded by this object's lock; close cancels all of
 * them.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Every UI callback goes through the main-thread handler, while network and store work runs on the
 * action executor, the watch or the receipt tracker; shared sets and flags are read and written
 * under this instance's lock.
 */
final class RemoteQuestions implements AutoCloseable {
    /**
     * Earliest elapsedRealtime at which check may run again for each question id.
     */
    private final Map<String, Long> nextCheck = new HashMap<>();

    /**
     * Posts and cancels user-visible notices. A false result from post means the question is not
     * marked as noticed, so a later notifyAvailable tries again.
     */
    interface Notices {
        boolean post(RemoteQuestionProtocol.Question question) throws Exception;

        void cancel(String id);
    }

    /**
     * Body of one queued action; it receives the deadline token created when the action starts.
     */
    interface Action {
        void run(RemoteReportPoll.Token token) throws Exception;
    }

    final RemoteQuestionStore store;
    final RemoteQuestionHttp http;
    final RemoteWorkClient reports;
    private final Notices notices;
    private final Runnable changed;
    private final RemoteQuestionReceipts receipts;
    private RemoteQuestionWatch watch;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread and a queue of two, so at most three actions exist at once; a fourth
     * execute is rejected and handled in run.
     */
    private final ExecutorService actions = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2));
    /**
     * Ids whose answer submit is currently sending; presentation shows these as submitting and
     * reconcilePending skips them.
     */
    private final Set<String> sending = new HashSet<>();
    /**
     * Screens currently showing questions; the watch stays alive while any owner remains or
     * backgroundWatch is set.
     */
    private final Set<Object> foregroundOwners = new HashSet<>();
    private boolean backgroundWatch;
    /**
     * Token of the action now running, kept so close can cancel it mid-flight.
     */
    private RemoteReportPoll.Token actionToken;
    /**
     * Shared by refresh and replay so only one paging run happens at a time; it is reset in the
     * task's finally block or when the task could not be queued.
     */
    private boolean refreshing;
    /**
     * elapsedRealtime before which autoRefresh does nothing.
     */
    private long autoAfter;
    volatile String status = "等待同步电脑问题";
    private final Set<String> busy = new HashSet<>();
    private volatile boolean closed;
    private RemoteMessages messages;

    void messages(RemoteMessages messages) {
        this.messages = messages;
    }

    RemoteQuestions(RemoteQuestionStore store, RemoteQuestionHttp http, RemoteWorkClient reports,
                    Notices notices, Runnable changed) {
        this.store = store;
        this.http = http;
        this.reports = reports;
        this.notices = notices;
        // Wraps the caller's callback so each notification runs on the main thread, whichever
        // thread triggers it.
        this.changed = () -> ui.post(changed);
        // The receipt tracker reuses the main handler for timers and gets its own executor (at
        // most one thread, one queued task); its work callback is reconcilePending.
        receipts = new RemoteQuestionReceipts(SystemClock::elapsedRealtime,
                (task, delay) -> {
                    ui.postDelayed(task, delay);
                    return () -> ui.removeCallbacks(task);
                }, new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1)), this::reconcilePending);
        receipts.wake();
    }

    static RemoteQuestions create(Context context, RemoteWorkConnection connection,
                                  RemoteWorkClient client, Runnable changed) throws Exception {
        // Preferences are named from a hash of the server base and installation id, so each server
        // and installation pair keeps separate question state.
        SharedPreferences prefs = context.getSharedPreferences("remote_questions_v1_" + WifiProtocol.sha((connection.base.toString() + "/" + connection.installationId).getBytes(StandardCharsets.UTF_8)), Context.MODE_PRIVATE);
        RemoteQuestionStore store = new RemoteQuestionStore(connection.installationId, new RemoteQuestionStore.Disk() {
            public String load() {
                return prefs.getString("state", "");
            }

            public void save(String value) throws Exception {
                // commit writes synchronously; a false result is turned into an exception so the
                // store learns that the save failed.
                if (!prefs.edit().putString("state", value).commit()) {
                    throw new IllegalStateException("问题记录无法保存");
                }
            }
        });
        return new RemoteQuestions(store, new RemoteQuestionHttp(connection), client,
                new Notices() {
                    public boolean post(RemoteQuestionProtocol.Question question) throws Exception {
                        return RemoteQuestionNotice.post(context, question);
                    }

                    public void cancel(String id) {
                        RemoteQuestionNotice.cancel(context, id);
                    }
                }, changed);
    }

    /**
     * True only if the stored copy has the same revision, is still answerable at the current epoch
     * second, and the task still receives reports; submit uses it to decide whether sending is
     * still valid.
     */
    boolean current(RemoteQuestionProtocol.Question question) throws Exception {
        RemoteQuestionProtocol.Question saved = store.get(question.id);
        return !closed && saved != null && saved.revision == question.revision
                && saved.answerable(System.currentTimeMillis() / 1000)
                && reports.receives(question.taskId);
    }

    synchronized boolean busy(RemoteQuestionProtocol.Question question) {
        return busy.contains(question.key());
    }

    /**
     * The sending check is done under the lock, but the store call happens outside it.
     */
    RemoteQuestionPresentation presentation(RemoteQuestionProtocol.Question question) throws Exception {
        boolean submitting;
        synchronized (this) {
            submitting = sending.contains(question.id);
        }
        return store.presentation(question, submitting);
    }

    synchronized void startWatch() {
        backgroundWatch = true;
        ensureWatch();
    }

    synchronized void enterForeground(Object owner) {
        if (!closed && owner != null) {
            foregroundOwners.add(owner);
            ensureWatch();
            refresh();
        }
    }

    synchronized void leaveForeground(Object owner) {
        foregroundOwners.remove(owner);
        releaseWatchIfUnused();
    }

    /**
     * Creates the watch at most once; its timers use the main handler and can be cancelled through
     * the returned callback.
     */
    private synchronized void ensureWatch() {
        if (closed || watch != null) {
            return;
        }
        watch = new RemoteQuestionWatch(SystemClock::elapsedRealtime,
                (task, delay) -> {
                    ui.postDelayed(task, delay);
                    return () -> ui.removeCallbacks(task);
                }, token -> {
            // The pull starts from the stored cursor. The watch's work callback returns true when
            // there is more to fetch, meaning the server reported more pages or the cursor moved
            // forward.
            long before = store.cursor();
            RemoteQuestionProtocol.Page page = http.pull(before, true, token);
            if (closed || !token.live()) {
                return false;
            }
            ingest(page, token);
            return page.more || page.cursor > before;
        }, failure -> {
            status = failure instanceof RemoteWorkCoordinator.Problem
                    && ((RemoteWorkCoordinator.Problem) failure).httpStatus == 404
                    ? "此服务器尚未启用远程问答（稍后自动重试）"
                    : "问题同步暂不可用：" + RemoteWorkCoordinator.describe(failure);
            changed.run();
        });
    }

    synchronized void stopWatch() {
        backgroundWatch = false;
        releaseWatchIfUnused();
    }

    /**
     * Once closed, the watch is always released, whatever the owners and background flag say.
     */
    private synchronized void releaseWatchIfUnused() {
        if (!closed && (backgroundWatch || !foregroundOwners.isEmpty())) {
            return;
        }
        if (watch != null) {
            watch.close();
        }
        watch = null;
    }

    /**
     * Pages that arrive after close, or under a cancelled or expired token, are dropped, so a
     * stale action cannot overwrite newer state.
     */
    synchronized void ingest(RemoteQuestionProtocol.Page page, RemoteReportPoll.Token token) throws Exception {
        if (closed || !token.live()) {
            return;
        }
        store.ingest(page);
        status = "电脑问题已同步 · 游标 " + store.cursor();
        changed.run();
        notifyAvailable();
        receipts.wake();
    }

    /**
     * For each stored question, a notice is posted once if its section is pending and its task
     * still receives reports; otherwise any notice is cancelled. The noticed flag is committed
     * only after a successful post.
     */
    synchronized void notifyAvailable() throws Exception {
        if (closed) {
            return;
        }
        for (RemoteQuestionProtocol.Question question : store.all()) {
            if (presentation(question).section.equals("pending")
                    && reports.receives(question.taskId)) {
                if (!store.noticed(question.id) && notices.post(question)) {
                    store.noticedCommit(question.id);
                }
            } else {
                notices.cancel(question.id);
            }
        }
    }

    /**
     * Pulls at most 8 pages forward from the stored cursor; if the server still reports more after
     * the eighth, the run fails and the next refresh continues from the saved cursor.
     */
    private void refresh(RemoteReportPoll.Token token) throws Exception {
        for (int i = 0; i < 8; i++) {
            if (closed || !token.live()) {
                throw new IllegalStateException("问题操作已取消");
            }
            RemoteQuestionProtocol.Page page = http.pull(store.cursor(), false, token);
            ingest(page, token);
            if (!page.more) {
                return;
            }
        }
        throw new IllegalStateException("问题尚未同步完整，请稍后重试");
    }

    /**
     * Rate-limited entry point. Example: a refresh started at 50000 ms sets autoAfter to 60000, so
     * calls before then are ignored.
     */
    synchronized void autoRefresh() {
        if (SystemClock.elapsedRealtime() >= autoAfter) {
            refresh();
        }
    }

    synchronized boolean refresh() {
        if (closed || refreshing) {
            return false;
        }
        refreshing = true;
        // The next automatic refresh is held off 10 s. On failure this becomes 5 min after a 404
        // and 1 min otherwise, e.g. a 500 at 70000 ms sets autoAfter to 130000.
        autoAfter = SystemClock.elapsedRealtime() + 10000L;
        boolean started = run(null, token -> {
            try {
                refresh(token);
            } catch (Exception e) {
                long backoff = e instanceof RemoteWorkCoordinator.Problem
                        && ((RemoteWorkCoordinator.Problem) e).httpStatus == 404
                        ? 300000L : 60000L;
                synchronized (this) {
                    autoAfter = SystemClock.elapsedRealtime() + backoff;
                }
                throw e;
            } finally {
                synchronized (this) {
                    refreshing = false;
                }
            }
        });
        // If the task was never queued, its finally block will not run, so the flag is cleared
        // here.
        if (!started) {
            refreshing = false;
        }
        return started;
    }

    /**
     * Re-reads the whole history from cursor 0, following each page's cursor, for up to 32 pages;
     * it shares the refreshing flag with refresh.
     */
    synchronized boolean replay() {
        if (closed || refreshing) {
            return false;
        }
        refreshing = true;
        boolean started = run(null, token -> {
            try {
                long base = 0L;
                for (int i = 0; i < 32; i++) {
                    if (closed || !token.live()) {
                        throw new IllegalStateException("问题核对已取消");
                    }
                    RemoteQuestionProtocol.Page page = http.pull(base, false, token);
                    ingest(page, token);
                    if (!page.more) {
                        return;
                    }
                    base = page.cursor;
                }
                throw new IllegalStateException("问题历史较多，尚未核对完整；请重试");
            } finally {
                synchronized (this) {
                    refreshing = false;
                }
            }
        });
        if (!started) {
            refreshing = false;
        }
        return started;
    }

    /**
     * A non-null question is marked busy by its key until its action ends, so double taps are
     * refused. Actions with a null question are only limited by the queue.
     */
    private synchronized boolean run(RemoteQuestionProtocol.Question question, Action action) {
        if (closed || question != null && busy.contains(question.key())) {
            return false;
        }
        if (question != null) {
            busy.add(question.key());
        }
        try {
            actions.execute(() -> {
                // The 20 s deadline is measured from when the action starts running, not from when
                // it was queued.
                RemoteReportPoll.Token token = new RemoteReportPoll.Token(SystemClock::elapsedRealtime,
                        SystemClock.elapsedRealtime() + 20000L);
                synchronized (RemoteQuestions.this) {
                    // close may have happened while the action waited in the queue; the busy mark
                    // is cleared and nothing runs.
                    if (closed) {
                        if (question != null) {
                            busy.remove(question.key());
                        }
                        return;
                    }
                    this.actionToken = token;
                }
                changed.run();
                try {
                    action.run(token);
                } catch (Exception e) {
                    // An action failure is not rethrown; it only becomes the status text shown to
                    // the user.
                    status = RemoteWorkCoordinator.describe(e);
                } finally {
                    // Cancelling the token makes any later live() check in code holding it fail.
                    // The actionToken field is only cleared if no newer action replaced it.
                    token.cancel();
                    synchronized (RemoteQuestions.this) {
                        if (this.actionToken == token) {
                            this.actionToken = null;
                        }
                        if (question != null) {
                            busy.remove(question.key());
                        }
                    }
                    changed.run();
                }
            });
        } catch (RejectedExecutionException e) {
            if (question != null) {
                busy.remove(question.key());
            }
            status = "问题操作队列暂忙，请稍后重试";
            changed.run();
            return false;
        }
        changed.run();
        return true;
    }

    /**
     * Throttles checks to one per question per 5 s. The time slot is stored before run is called,
     * so a check rejected by a full queue still blocks retries for those 5 s.
     */
    boolean check(RemoteQuestionProtocol.Question item) {
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            if (closed || busy(item) || now < nextCheck.getOrDefault(item.id, 0L)) {
                return false;
            }
            nextCheck.put(item.id, now + 5000L);
        }
        return run(null, token -> latest(item, token));
    }

    /**
     * Fetches one question and rejects it unless both id and taskId match the requested item. The
     * result is stored only while the token is live.
     */
    private void latest(RemoteQuestionProtocol.Question item, RemoteReportPoll.Token token) throws Exception {
        try {
            RemoteQuestionProtocol.Question latest = http.get(item.id, token);
            if (!latest.id.equals(item.id) || !latest.taskId.equals(item.taskId)) {
                throw new IllegalArgumentException("问题归属不一致");
            }
            if (closed || !token.live()) {
                return;
            }
            store.ingestOne(latest);
            status = latest.answerable(System.currentTimeMillis() / 1000)
                    ? "问题状态已核对"
                    : "问题已回答或已结束，草稿已保留；可明确选择作为补充发送";
            notifyAvailable();
            changed.run();
        } catch (RemoteWorkCoordinator.Problem e) {
            if (e.httpStatus != 404) {
                throw e;
            }
            // The single question is gone on the server; resync the list instead.
            refresh(token);
        }
    }

    /**
     * Sends an answer to an already finished question as a follow-up message. The answer list is
     * copied first, so later changes by the caller do not reach the queued action.
     */
    boolean supplement(RemoteQuestionProtocol.Question item, List<String> answer) {
        List<String> copy = new ArrayList<>(answer);
        return run(item, token -> {
            latest(item, token);
            RemoteQuestionProtocol.Question current = store.get(item.id);
            long now = System.currentTimeMillis() / 1000;
            // Allowed only when the fresh copy is answered, closed or expired, i.e. its expiry in
            // epoch seconds is at or before now.
            if (current == null || !(current.state.equals("answered") || current.state.equals("closed")
                    || current.expires <= now)) {
                throw new IllegalStateException("问题尚未结束，请核对原题状态");
            }
            // A conversation qualifies only if it belongs to the same task and can take a reply.
            boolean available = false;
            for (RemoteWorkDirectory.Conversation conversation : reports.conversations()) {
                if (conversation.taskId.equals(current.taskId) && conversation.canReply) {
                    available = true;
                }
            }
            if (messages == null || !available) {
                throw new IllegalStateException("原对话暂不可回复，草稿已保留");
            }
            RemoteMessageProtocol.Request request = messages.prepareSupplement(
                    current, copy, System.currentTimeMillis() / 1000);
            messages.send(request, System.currentTimeMillis() / 1000);
            status = "补充发送状态：" + RemoteMessages.label(messages.latestSupplement(current.id));
            changed.run();
        });
    }

    /**
     * Sends an answer once. A question with an existing stored request is refused, and the
     * question is re-fetched just before sending so a stale revision is not answered.
     */
    boolean submit(RemoteQuestionProtocol.Question item, List<String> answer) {
        List<String> copy = new ArrayList<>(answer);
        return run(item, token -> {
            synchronized (this) {
                sending.add(item.id);
            }
            changed.run();
            try {
                // Any earlier request, whatever its outcome, blocks a resend; its receipt is
                // reconciled instead.
                if (store.request(item) != null) {
                    throw new IllegalStateException("已有发送记录，请核对回执");
                }
                RemoteQuestionProtocol.answer(item, copy, UUID.randomUUID().toString(),
                        System.currentTimeMillis() / 1000);
                latest(item, token);
                if (!current(item) || !token.live()) {
                    status = "问题已被电脑处理、版本变化或已结束；未发送，草稿已保留。需要追加时请用‘作为补充发给此对话’。";
                    return;
                }
                JSONObject body = RemoteQuestionProtocol.answer(item, copy,
                        UUID.randomUUID().toString(), System.currentTimeMillis() / 1000);
                // The request is stored before the network call; reconcile and reconcilePending
                // later read it back through store.request.
                store.begin(item, body);
                changed.run();
                try {
                    if (closed || !token.live()) {
                        throw new IllegalStateException("回答已取消，接收待核实");
                    }
                    JSONObject receipt = http.send(body, token);
                    if (closed || !token.live()) {
                        throw new IllegalStateException("接收结果待确认");
                    }
                    store.result(item, receipt.getString("status"), receipt);
                    notices.cancel(item.id);
                } catch (Exception e) {
                    // Status codes 400, 401, 403, 404, 409 and 410 mark the answer as failed.
                    // Anything else, such as a timeout or a 500, is recorded as unknown because
                    // the server may have accepted it.
                    boolean terminal = e instanceof RemoteWorkCoordinator.Problem
                            && Arrays.asList(400, 401, 403, 404, 409, 410)
                            .contains(((RemoteWorkCoordinator.Problem) e).httpStatus);
                    store.result(item, terminal ? "failed" : "unknown", null);
                    // For 409 and 410 the question changed on the server; it is re-fetched and the
                    // action ends quietly with a status message instead of an error.
                    if (e instanceof RemoteWorkCoordinator.Problem
                            && Arrays.asList(409, 410).contains(
                            ((RemoteWorkCoordinator.Problem) e).httpStatus)) {
                        latest(item, token);
                        status = "问题已被电脑处理或已结束；未重发回答，草稿已保留。需要追加时请用‘作为补充发给此对话’。";
                        return;
                    }
                    throw e;
                }
            } finally {
                synchronized (this) {
                    sending.remove(item.id);
                }
                receipts.wake();
                changed.run();
            }
        });
    }

    /**
     * Manually asks the server for the receipt of an answer already stored for this question; it
     * fails when no request is stored.
     */
    boolean reconcile(RemoteQuestionProtocol.Question item) {
        return run(item, token -> {
            JSONObject body = store.request(item);
            if (body == null) {
                throw new IllegalStateException("尚未发送回答");
            }
            JSONObject receipt = http.receipt(body.getJSONObject("answer"), token);
            if (closed || !token.live()) {
                return;
            }
            store.result(item, receipt.getString("status"), receipt);
            receipts.wake();
        });
    }

    /**
     * Receipt tracker callback. Each stored pending receipt is queried unless a submit for that id
     * is still sending, and the method returns whether any pending receipts remain.
     */
    private boolean reconcilePending(RemoteReportPoll.Token token) throws Exception {
        for (RemoteQuestionProtocol.Question item : store.pendingReceipts(
                System.currentTimeMillis() / 1000)) {
            if (closed || !token.live()) {
                return false;
            }
            synchronized (this) {
                if (sending.contains(item.id)) {
                    continue;
                }
            }
            JSONObject body = store.request(item);
            if (body == null) {
                continue;
            }
            JSONObject receipt = http.receipt(body.getJSONObject("answer"), token);
            if (closed || !token.live()) {
                return false;
            }
            store.result(item, receipt.getString("status"), receipt);
            changed.run();
        }
        // Pending receipts are checked again after the loop, since results just stored may have
        // cleared some of them.
        return !closed && !store.pendingReceipts(System.currentTimeMillis() / 1000).isEmpty();
    }

    @Override
    public synchronized void close() {
        closed = true;
        stopWatch();
        receipts.close();
        if (actionToken != null) {
            actionToken.cancel();
        }
        http.close();
        // shutdownNow also drops queued actions that have not started and interrupts the running
        // one.
        actions.shutdownNow();
        // Removes every pending main-thread post, including queued change notifications and timers
        // scheduled by the watch and the receipt tracker.
        ui.removeCallbacksAndMessages(null);
    }
}
