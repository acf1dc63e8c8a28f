package cn.ralnolor.xiaozhi;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relay client for one RemoteWorkConnection. Every request carries "Authorization: Bearer
 * phone_bearer"; a body is a JSON POST, no body a GET. Replies are one JSON object in strict UTF-8.
 * Paths below base (https://relay.example/remote-work/v1/) and the JSON their callers parse:
 *
 * GET conversations -> {"protocol_version":1,"installation_id":I,"conversations":[{"task_id":H,
 *     "title":S,"can_reply":B,"default_receive":B}]}  (RemoteWorkDirectory; at most one default)
 * GET events?after=N&limit=100[&wait=10] -> {"protocol_version":1,"next_cursor":N,"has_more":B,
 *     "events":[{"cursor":N,"report":REPORT}]}  (RemoteWorkWire.page; cursors rise, > after,
 *     <= next_cursor; every report of installation I; wait=10 holds the reply up to 10 s)
 *   REPORT = {"protocol_version":1,"event_id":H,"installation_id":I,"adapter_id":"codex"|
 *     "workbuddy"|"kimi","task_id":H,"state":"success"|"error","finished_at":N,
 *     "summary_state":"preview"|"incomplete"|"unavailable","summary_text":S}
 * GET events/{event_id} -> {"protocol_version":1,"cursor":N,"report":REPORT}  (404: none)
 * GET events/{event_id}/detail -> {"protocol_version":1,"installation_id":I,"task_id":H,
 *     "event_id":H,"text":S,"complete":B,"text_sha256":lowercase hex SHA-256 of text's UTF-8}
 *     (404: not synced yet)
 * POST commands  body {"protocol_version":1,"request_id":U,"installation_id":I,"task_id":H,
 *     "event_id":H,"action":"read_report"|"submit_followup","text":S,"created_at":N,
 *     "expires_at":N} -> RECEIPT
 * GET commands/{request_id} -> RECEIPT  (404: no receipt yet)
 *   RECEIPT = {"protocol_version":1,"request_id":U,"installation_id":I,"task_id":H,"event_id":H,
 *     "status":"accepted"|"delivered"|"failed"|"unknown","code":S,"updated_at":N
 *     [,"analysis":{"event_id":H,"revision":1,"state":"ready"|"unavailable"|"failed","text":S}]}
 *     (RemoteWorkProtocol.Receipt; a delivered read_report carries a ready analysis whose text
 *     has the headings 结论/已完成/待处理/下一步; other analysis states come with "failed")
 * POST messages  body {"protocol_version":1,"installation_id":I,"task_id":H,"request_id":U,
 *     "text":S,"created_at":N,"expires_at":N} -> exactly {"protocol_version":1,
 *     "installation_id":I,"task_id":H,"request_id":U,"status":ST,"code":S,"updated_at":N}
 * POST conversation-starts  body as messages with "profile_task_id" in place of "task_id" ->
 *     exactly {"protocol_version":1,"installation_id":I,"profile_task_id":H,"request_id":U,
 *     "status":ST,"code":S,"updated_at":N,"task_id":H|null}  (delivered needs code
 *     "conversation_started" and the created task_id)
 * GET messages/{request_id}, GET conversation-starts/{request_id} -> the same receipt; 404
 *     {"protocol_version":1,"error":"request_not_found","server_time":N} -> MissingMessageReceipt
 * GET messages/{request_id}/progress -> exactly {"protocol_version":1,"installation_id":I,
 *     "task_id":H,"request_id":U,"state":"accepted"|"delivered"|"completed"|"failed"|"unknown",
 *     "code":S,"updated_at":N,"event_id":H|null}  (completed: event_id of the reply report and
 *     code "reply_available"|"reply_failed"; otherwise event_id null; 404: unsupported)
 * GET questions?after=N&limit=25[&wait=10] -> exactly {"protocol_version":1,"next_cursor":N,
 *     "has_more":B,"questions":[{"cursor":N,"question":QUESTION}]}
 * GET questions/{question_id} -> QUESTION
 *   QUESTION = exactly {"protocol_version":1,"installation_id":I,"task_id":H,"question_id":H,
 *     "revision":N>=1,"state":"pending"|"submitted"|"answered"|"closed","created_at":N,
 *     "updated_at":N,"expires_at":N (<= created_at+86400),"can_answer":B (only when pending),
 *     "questions":[1..3 {"id":"q0".."q2","title":S,"options":[0..8 S]}]}
 * POST question-answers  body {"protocol_version":1,"installation_id":I,"task_id":H,
 *     "question_id":H,"revision":N,"request_id":U,"answers":[{"id":"q0","text":S}],
 *     "created_at":N,"expires_at":N} -> ANSWER_RECEIPT
 * GET question-answers/{request_id} -> ANSWER_RECEIPT
 *   ANSWER_RECEIPT = exactly {"protocol_version":1,"installation_id":I,"task_id":H,
 *     "question_id":H,"revision":N,"request_id":U,"status":"accepted"|"claimed"|"delivered"|
 *     "failed"|"unknown","code":S,"updated_at":N}
 * I = installation uuid, U = lowercase uuid, H = 64 lowercase hex, N = whole seconds/number,
 * ST = "accepted"|"delivered"|"failed"|"unknown". 401/403 wrong bearer; 404/409/410 missing or
 * stale. The account API under mobile/ is MobileAccountClient's.
 */
final class RemoteWorkHttp implements RemoteWorkCoordinator.Transport {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int PAGE_BYTES = 1048576;
    private static final int RECEIPT_BYTES = 65536;

    /** Thrown when the relay reports that it never stored a message or conversation start. */
    static final class MissingMessageReceipt extends Exception {
        final long serverTime;

        MissingMessageReceipt(long serverTime) {
            this.serverTime = serverTime;
        }
    }

    final RemoteWorkConnection connection;
    final OkHttpClient http;
    // Long polls ask the relay to hold for 10 s, so they read for up to 12 s.
    private final OkHttpClient watch;

    RemoteWorkHttp(RemoteWorkConnection connection) throws Exception {
        this.connection = connection;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS).followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false);
        RemoteWorkTrust.apply(builder, connection.base);
        http = builder.build();
        watch = http.newBuilder().readTimeout(12, TimeUnit.SECONDS).build();
    }

    /**
     * GET when body is null, otherwise a JSON POST. A live token cancels the call when it is
     * cancelled. Failures come out as Problem, except the missing message receipt.
     */
    JSONObject exchange(HttpUrl url, JSONObject body, RemoteReportPoll.Token token, int maxBytes,
                        OkHttpClient client) throws Exception {
        Request.Builder builder = new Request.Builder().url(url)
                .header("Authorization", "Bearer " + connection.phoneBearer);
        if (body != null) builder.post(RequestBody.create(JSON, body.toString()));
        Call call = client.newCall(builder.build());
        Runnable cancel = call::cancel;
        if (token != null) token.attach(cancel);
        try (Response response = call.execute()) {
            int status = response.code();
            if (!response.isSuccessful()) {
                if (status == 404 && body == null && receiptPath(url)) {
                    JSONObject missing = new JSONObject();
                    // Any other 404 body stays a STALE problem below.
                    try { missing = parse(read(response.body(), maxBytes)); }
                    catch (RemoteWorkCoordinator.Problem unreadable) { }
                    if ("request_not_found".equals(missing.optString("error"))) {
                        RemoteWorkProtocol.version(missing, "protocol_version");
                        throw new MissingMessageReceipt(RemoteWorkProtocol.seconds(missing, "server_time"));
                    }
                }
                throw new RemoteWorkCoordinator.Problem(status == 401 || status == 403
                        ? RemoteWorkCoordinator.Failure.AUTH
                        : status == 404 || status == 409 || status == 410
                        ? RemoteWorkCoordinator.Failure.STALE : RemoteWorkCoordinator.Failure.HTTP, status);
            }
            return parse(read(response.body(), maxBytes));
        } catch (IOException caught) {
            throw new RemoteWorkCoordinator.Problem(call.isCanceled() ? RemoteWorkCoordinator.Failure.TIMEOUT
                    : failure(caught));
        } finally {
            if (token != null) token.detach(cancel);
        }
    }

    /** A GET of messages/{id} or conversation-starts/{id}. */
    private static boolean receiptPath(HttpUrl url) {
        List<String> path = url.pathSegments();
        String kind = path.size() < 2 ? "" : path.get(path.size() - 2);
        return kind.equals("messages") || kind.equals("conversation-starts");
    }

    private static String read(ResponseBody body, int maxBytes) throws Exception {
        if (body == null) throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.JSON);
        if (body.contentLength() > maxBytes) throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.LIMIT);
        BufferedSource source = body.source();
        // Reads at most one byte past the limit.
        if (source.request(maxBytes + 1L)) throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.LIMIT);
        byte[] bytes = source.getBuffer().readByteArray();
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException invalid) {
            throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.UTF8);
        }
    }

    private static JSONObject parse(String text) throws Exception {
        try {
            return new JSONObject(text);
        } catch (JSONException invalid) {
            throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.JSON);
        }
    }

    private static RemoteWorkCoordinator.Failure failure(IOException caught) {
        if (caught instanceof UnknownHostException) return RemoteWorkCoordinator.Failure.DNS;
        if (caught instanceof SSLPeerUnverifiedException) return RemoteWorkCoordinator.Failure.TLS_CERT;
        if (caught instanceof SSLException) {
            for (Throwable cause = caught; cause != null; cause = cause.getCause())
                if (cause instanceof CertificateException) return RemoteWorkCoordinator.Failure.TLS_CERT;
            return RemoteWorkCoordinator.Failure.TLS;
        }
        if (caught instanceof InterruptedIOException) return RemoteWorkCoordinator.Failure.TIMEOUT;
        return RemoteWorkCoordinator.Failure.OFFLINE;
    }

    private HttpUrl.Builder path(String first) {
        return connection.base.newBuilder().addPathSegment(first);
    }

    /** A 404 becomes null; other problems propagate. */
    private JSONObject optional(HttpUrl url, RemoteReportPoll.Token token, int maxBytes) throws Exception {
        try {
            return exchange(url, null, token, maxBytes, http);
        } catch (RemoteWorkCoordinator.Problem problem) {
            if (problem.httpStatus != 404) throw problem;
            return null;
        }
    }

    @Override public boolean configured() { return true; }

    @Override public RemoteWorkCoordinator.Page pull(String cursor) throws Exception { return pull(cursor, null); }

    @Override
    public RemoteWorkCoordinator.Page pull(String cursor, RemoteReportPoll.Token token) throws Exception {
        return page(cursor, false, token);
    }

    @Override public boolean supportsWatch() { return true; }

    @Override
    public RemoteWorkCoordinator.Page watchPull(String cursor, RemoteReportPoll.Token token) throws Exception {
        return page(cursor, true, token);
    }

    private RemoteWorkCoordinator.Page page(String cursor, boolean wait,
                                            RemoteReportPoll.Token token) throws Exception {
        HttpUrl.Builder url = path("events").addQueryParameter("after", cursor)
                .addQueryParameter("limit", "100");
        if (wait) url.addQueryParameter("wait", "10");
        return RemoteWorkWire.page(exchange(url.build(), null, token, PAGE_BYTES, wait ? watch : http),
                cursor, connection.installationId);
    }

    @Override public RemoteWorkProtocol.Receipt send(RemoteWorkProtocol.Command command) throws Exception { return send(command, null); }

    @Override
    public RemoteWorkProtocol.Receipt send(RemoteWorkProtocol.Command command,
                                           RemoteReportPoll.Token token) throws Exception {
        return RemoteWorkProtocol.Receipt.from(exchange(path("commands").build(), command.json(),
                token, RECEIPT_BYTES, http));
    }

    @Override public RemoteWorkProtocol.Receipt reconcile(RemoteWorkProtocol.Command command) throws Exception { return reconcile(command, null); }

    @Override
    public RemoteWorkProtocol.Receipt reconcile(RemoteWorkProtocol.Command command,
                                                RemoteReportPoll.Token token) throws Exception {
        JSONObject receipt = optional(path("commands").addPathSegment(command.requestId).build(),
                token, RECEIPT_BYTES);
        return receipt == null ? null : RemoteWorkProtocol.Receipt.from(receipt);
    }

    @Override
    public RemoteWorkProtocol.Detail details(RemoteWorkProtocol.Report report,
                                             RemoteReportPoll.Token token) throws Exception {
        JSONObject detail = optional(path("events").addPathSegment(report.eventId)
                .addPathSegment("detail").build(), token, PAGE_BYTES);
        return detail == null ? null : new RemoteWorkProtocol.Detail(detail, report);
    }

    @Override
    public RemoteWorkDirectory conversations(RemoteReportPoll.Token token) throws Exception {
        return new RemoteWorkDirectory(exchange(path("conversations").build(), null, token,
                PAGE_BYTES, http), connection.installationId);
    }

    /** key is the full report key: installation/adapter/task/event. */
    @Override
    public RemoteWorkProtocol.Report exactReport(String key) throws Exception {
        JSONObject event = optional(path("events").addPathSegment(RemoteWorkProtocol.hashId(
                key.substring(key.lastIndexOf('/') + 1))).build(), null, RECEIPT_BYTES);
        if (event == null) return null;
        RemoteWorkProtocol.Report report = new RemoteWorkProtocol.Report(event.getJSONObject("report"));
        if (!report.key().equals(key)) throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.TARGET);
        return report;
    }

    @Override
    public boolean canFollowup(RemoteWorkProtocol.Report report) {
        return connection.codexFollowup && report.adapterId.equals("codex");
    }

    @Override public boolean repliesConfigured() { return connection.codexFollowup; }

    @Override
    public void close() {
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
    }
}
