/*
 * Exercises the relay features end to end against MockWebServer relays made by RelayJson.relay.
 * Each relay answers through a lambda that receives the method, a path without a leading slash,
 * and the JSON body. UI tests drive RemoteWorkActivity and MobileAccountActivity under Robolectric
 * and poll with RelayJson.await, while the other tests call RemoteWorkRuntime, RemoteQuestions,
 * RemoteMessages and RemoteWorkHttp directly. Some routes keep state across calls, such as the
 * question that turns answered or the map of sent messages, so later polls see what earlier posts
 * changed. After each test, stop() resets the runtime and shuts the relay down.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The relay features through RemoteWorkRuntime and RemoteWorkHttp against a relay on relay.example. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWorkHttpTest {
    /**
     * This is the full report text the detail route returns, along with its hex digest as
     * text_sha256.
     */
    private static final String FULL = "# 发布说明\n\n1. 变更列表已整理\n2. 测试全部通过";
    /**
     * Four lines, each a section label followed by its text. It is passed to RelayJson.reports and
     * expected back as the report's analysis.
     */
    private static final String ANALYSIS = "结论：发布说明已整理。\n已完成：变更列表。\n待处理：无。\n下一步：发布。";
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        // The runtime is cleared before the relay stops. server is still null if a test failed
        // before creating one.
        RemoteWorkRuntime.configure(app, null);
        if (server != null) server.shutdown();
    }

    @Test
    public void syncShowsReportAndReaderGetsFullTextAndAnalysis() throws Exception {
        JSONObject report = RelayJson.report("e1", RelayJson.INSTALLATION, "发布说明已整理完毕");
        // The detail path is built from the report's event_id. Every other path falls through to
        // the ordinary reports route.
        String detail = "events/" + report.getString("event_id") + "/detail";
        RelayJson.Route reports = RelayJson.reports(report, ANALYSIS);
        server = RelayJson.relay((method, path, body) -> !path.equals(detail) ? reports.answer(method, path, body)
                : new JSONObject().put("protocol_version", 1).put("installation_id", RelayJson.INSTALLATION)
                .put("task_id", RelayJson.TASK).put("event_id", report.getString("event_id")).put("text", FULL)
                .put("complete", true).put("text_sha256", RelayJson.hex(FULL)));
        RemoteWorkRuntime runtime = RelayJson.runtime();
        RemoteWorkActivity page = Robolectric.buildActivity(RemoteWorkActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        RelayJson.await(() -> RelayJson.texts(root).contains("发布说明已整理完毕"));

        // The history icon at the top scrolls the page to the history list, as far as the page goes.
        View history = (View) RelayJson.find(root, "历史报告（0）").getParent();
        // The section's grandparent is the ScrollView, so the section sits inside the scroll's
        // content child. This cast depends on that nesting.
        ScrollView scroll = (ScrollView) history.getParent().getParent();
        ArrayList<View> icon = new ArrayList<>();
        // The icon is found by its content description, not by its text.
        root.findViewsWithText(icon, "历史报告", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icon.get(0).performClick();
        // One second of main-looper time lets the smooth scroll run to its end.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        scroll.computeScroll(); // the frame that draws the scroll
        // The expected position is capped at the farthest the content can scroll. With the
        // section's top at 1200, content 1500 tall and a viewport of 800, the target is min(1200,
        // 700) = 700.
        assertEquals(Math.min(history.getTop(), scroll.getChildAt(0).getHeight() - scroll.getHeight()), scroll.getScrollY());

        // Opening the reader loads the full text and asks for the analysis (生成重点).
        root.findViewWithTag("open-report-details").performClick();
        // The reader dialog has to show the full text from the detail route.
        RelayJson.await(() -> RelayJson.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(FULL));
        // The analysis arrives separately from the text and lands on the client's newest report.
        RelayJson.await(() -> runtime.coordinator.client.newest().analysis != null);
        assertEquals(ANALYSIS, runtime.coordinator.client.newest().analysis.text);
    }

    @Test
    public void backgroundReminderNotifiesNewReport() throws Exception {
        JSONObject report = RelayJson.report("e2", RelayJson.INSTALLATION, "测试全部通过");
        server = RelayJson.relay(RelayJson.reports(report, null));
        RelayJson.runtime();
        // The permission is granted before the service starts, so the reminder can be posted.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildService(RemoteWorkService.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Matches on the title across all posted notifications, so other notifications don't
        // affect the result.
        RelayJson.await(() -> Shadows.shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "语麦 · 有新报告".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void questionAnswered() throws Exception {
        // Relay timestamps are in seconds.
        long now = System.currentTimeMillis() / 1000;
        // A pending question at revision 1, answerable for an hour, with one part q0 that offers
        // two options. The route below changes this same object in place.
        JSONObject question = new JSONObject().put("protocol_version", 1).put("installation_id", RelayJson.INSTALLATION)
                .put("task_id", RelayJson.TASK).put("question_id", RelayJson.hex("q")).put("revision", 1)
                .put("state", "pending").put("created_at", now).put("updated_at", now).put("expires_at", now + 3600)
                .put("can_answer", true).put("questions", new JSONArray().put(new JSONObject().put("id", "q0")
                        .put("title", "发布到哪个渠道？").put("options", new JSONArray().put("测试").put("正式"))));
        server = RelayJson.relay((method, path, body) -> {
            if (path.equals("conversations")) return RelayJson.directory();
            // Only the page after cursor 0 carries the question. Any later page is empty with
            // has_more false, so paging stops.
            if (path.startsWith("questions?after=")) {
                boolean first = path.startsWith("questions?after=0&");
                return new JSONObject().put("protocol_version", 1).put("next_cursor", 1).put("has_more", false)
                        .put("questions", first ? new JSONArray().put(new JSONObject().put("cursor", 1)
                                .put("question", question)) : new JSONArray());
            }
            // Reads of the question return the shared object, so they reflect the answer once it
            // has been posted.
            if (path.equals("questions/" + RelayJson.hex("q"))) return question;
            if (!path.equals("question-answers")) return null;
            // Posting an answer closes the question and moves updated_at forward, so later reads
            // see it as answered.
            question.put("state", "answered").put("can_answer", false).put("updated_at", now + 1);
            JSONObject receipt = new JSONObject().put("protocol_version", 1);
            // The receipt echoes the five identifying fields from the posted body, so it matches
            // the request the phone made.
            for (String key : new String[]{"installation_id", "task_id", "question_id", "revision", "request_id"})
                receipt.put(key, body.get(key));
            return receipt.put("status", "delivered").put("code", "").put("updated_at", now + 1);
        });
        RemoteWorkRuntime runtime = RelayJson.runtime();
        runtime.coordinator.refreshConversations(null, true);
        RemoteQuestions questions = runtime.questions(app);
        questions.refresh();
        RelayJson.await(() -> {
            // The store may throw while the first refresh is still running; that counts as not
            // ready yet.
            try { return questions.store.get(RelayJson.hex("q")) != null; } catch (Exception e) { return false; }
        });
        RemoteQuestionProtocol.Question pending = questions.store.get(RelayJson.hex("q"));
        assertTrue(questions.submit(pending, Collections.singletonList("测试")));
        // Waits until the stored request holds the relay's receipt.
        RelayJson.await(() -> {
            try { return questions.store.request(pending) != null && questions.store.request(pending).has("receipt"); }
            catch (Exception e) { return false; }
        });
        // If this fails, the message shows questions.status.
        assertEquals(questions.status, "已交给原对话（不表示 AI 已完成回答）", questions.store.status(pending));
    }

    @Test
    public void messageDeliveredWithReply() throws Exception {
        JSONObject reply = RelayJson.report("reply", RelayJson.INSTALLATION, "变更列表已补充");
        // Synchronized because requests are handled on the server's thread while the map persists
        // across requests.
        Map<String, JSONObject> sent = Collections.synchronizedMap(new HashMap<>());
        RelayJson.Route reports = RelayJson.reports(reply, null);
        server = RelayJson.relay((method, path, body) -> {
            // For example, messages has one part, messages/<id> has two, and any deeper path under
            // an id has three or more.
            String[] parts = path.split("/");
            // A POST to messages uses its own body. A path under messages/<id> finds the body
            // stored for that id. Anything else, including an unknown id, goes to the reports
            // route.
            JSONObject request = method.equals("POST") && path.equals("messages") ? body
                    : parts[0].equals("messages") && parts.length > 1 ? sent.get(parts[1]) : null;
            if (request == null) return reports.answer(method, path, body);
            sent.put(request.getString("request_id"), request);
            // updated_at copies the request's created_at.
            JSONObject out = new JSONObject().put("protocol_version", 1).put("installation_id", RelayJson.INSTALLATION)
                    .put("task_id", request.getString("task_id")).put("request_id", request.getString("request_id"))
                    .put("updated_at", request.getLong("created_at"));
            // The post and messages/<id> report delivery. A deeper path reports the turn as
            // completed, with the reply report's event_id.
            if (parts.length < 3) return out.put("status", "delivered").put("code", "desktop_turn_accepted");
            return out.put("state", "completed").put("code", "reply_available").put("event_id", reply.getString("event_id"));
        });
        RemoteWorkRuntime runtime = RelayJson.runtime();
        RemoteMessages messages = runtime.messages(app);
        messages.bind(RelayJson.TASK, "整理发布说明");
        long now = System.currentTimeMillis() / 1000;
        // prepare builds the message for the task at time now, and send posts it.
        messages.send(messages.prepare(RelayJson.TASK, "请补充变更列表", now), now);
        // The delivered label must already be in place when send returns.
        assertTrue(RemoteMessages.label(messages.latest(RelayJson.TASK)).startsWith("电脑对话已收到"));

        // The reply label and the reply report are expected only after this sync.
        runtime.sync();
        RelayJson.await(() -> {
            try {
                return RemoteMessages.label(messages.latest(RelayJson.TASK)).startsWith("此消息已有新回复")
                        && runtime.coordinator.client.newest() != null;
            } catch (Exception e) { return false; }
        });
        assertEquals(reply.getString("event_id"), runtime.coordinator.client.newest().report.eventId);
    }

    @Test
    public void accountRefusedLoginQrImagePairingAndLogout() throws Exception {
        // The token starts with Acct; the pairing code is the first 43 characters of its hex
        // string.
        String token = "Acct" + RelayJson.hex("session"), code = RelayJson.hex("pair").substring(0, 43);
        server = RelayJson.relay((method, path, body) -> {
            // Any password other than 正确密码 gets 401 invalid_credentials.
            if (path.equals("mobile/login") && !body.getString("password").equals("正确密码"))
                return RelayJson.json(401, new JSONObject().put("protocol_version", 1).put("error", "invalid_credentials"));
            // Successful answers wrap data in a protocol_version envelope. Login returns the phone
            // and the account token, a pair path with the right code returns a computer and a
            // connection, and revoke and logout return empty data.
            JSONObject data = path.equals("mobile/login") ? new JSONObject().put("phone", body.getString("phone")).put("account_token", token)
                    : path.startsWith("mobile/pair/") && body.getString("code").equals(code)
                    ? new JSONObject().put("computer", "工作站").put("connection", RelayJson.connection())
                    : path.equals("mobile/device/revoke") || path.equals("mobile/logout") ? new JSONObject() : null;
            if (data != null) return new JSONObject().put("protocol_version", 1).put("data", data);
            // Except for conversations, paths that match none of these branches are answered with
            // null.
            return path.equals("conversations") ? RelayJson.directory() : null;
        });
        AndroidKeyStoreHost.install();
        MobileAccountActivity page = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        // The wrong password goes first, so the failed attempt is checked before any session
        // exists.
        for (String password : new String[]{"错误密码", "正确密码"}) {
            ((EditText) root.findViewWithTag("account-phone")).setText("13800000000");
            ((EditText) root.findViewWithTag("account-password")).setText(password);
            RelayJson.find(root, "登录").performClick();
            // The 正在登录… text going away marks the end of either attempt.
            RelayJson.await(() -> !RelayJson.texts(root).contains("正在登录…"));
            if (password.equals("错误密码")) {
                // A failed login must show the error text and store no account.
                assertTrue(RelayJson.texts(root).contains("手机号或密码错误，或登录已过期"));
                assertNull(new MobileAccountStore(app).read());
            }
        }

        // 从图片识别二维码: the picked picture's QR is decoded, previewed and redeemed.
        BitMatrix matrix = new QRCodeWriter().encode(MobileAccountClient.BASE + "pair#" + code, BarcodeFormat.QR_CODE, 300, 300);
        // The QR code encodes MobileAccountClient.BASE, then pair#, then the code, in a 300 by 300
        // matrix.
        BufferedImage picture = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // Set modules are painted black (0) and clear ones white (0xffffff).
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) picture.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        Uri image = Uri.parse("content://media/pair.png");
        // The content resolver serves the PNG bytes for this URI each time it is opened.
        Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        RelayJson.find(root, "从图片识别二维码").performClick();
        ShadowActivity shadow = Shadows.shadowOf(page);
        // Delivers RESULT_OK, with the image URI, to the activity the button started for a result.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        // A confirmation dialog previews the decoded pairing before it is redeemed.
        RelayJson.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Redeeming stores the connection JSON under remote_work_connection/config.
        RelayJson.await(() -> !app.getSharedPreferences("remote_work_connection", 0).getString("config", "").isEmpty());
        // The stored connection must carry the relay's phone bearer.
        assertEquals(RelayJson.BEARER, new RemoteWorkConnection(new JSONObject(app.getSharedPreferences(
                "remote_work_connection", 0).getString("config", ""))).phoneBearer);

        // 退出登录 revokes the phone's bearer, ends the session, and clears the connection and the login.
        RelayJson.find(root, "退出登录").performClick();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RelayJson.await(() -> app.getSharedPreferences("remote_work_connection", 0).getString("config", "").isEmpty());
        assertNull(new MobileAccountStore(app).read());
        Map<String, String> auth = new HashMap<>();
        // takeRequest with a zero timeout returns null once no request is queued, which ends the
        // loop. If a path appears twice, its last header wins.
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; )
            auth.put(request.getPath(), request.getHeader("Authorization"));
        // Revoke must be authorized by the phone bearer, and logout by the account token.
        assertEquals("Bearer " + RelayJson.BEARER, auth.get("/remote-work/v1/mobile/device/revoke"));
        assertEquals("Bearer " + token, auth.get("/remote-work/v1/mobile/logout"));
    }

    @Test
    public void relayErrors() throws Exception {
        // An installation id other than RelayJson.INSTALLATION. It also serves as an unknown
        // message id.
        String missing = "6f1c2d3e-4a5b-4c6d-8e7f-9a0b1c2d3e4f";
        server = RelayJson.relay((method, path, body) -> {
            // Every events page carries a report from that other installation.
            if (path.startsWith("events?")) return RelayJson.page(0, RelayJson.report("e1", missing, "别的电脑"));
            if (path.equals("conversations"))
                return new MockResponse().setBody("{\"pad\":\"" + new String(new char[1048576]).replace('\0', 'x') + "\"}");
            // The unknown message answers 404 request_not_found with a server_time.
            if (path.equals("messages/" + missing))
                return RelayJson.json(404, new JSONObject().put("protocol_version", 1).put("error", "request_not_found")
                        .put("server_time", 1_900_000_000L));
            return null;
        });
        RemoteWorkHttp http = new RemoteWorkHttp(new RemoteWorkConnection(RelayJson.connection()));
        // Same connection, but with a different phone bearer.
        RemoteWorkHttp stranger = new RemoteWorkHttp(new RemoteWorkConnection(
                RelayJson.connection().put("phone_bearer", "mob1_" + "WrongBearerWrongBearer")));
        // The wrong bearer is expected to be refused and reported as Failure.AUTH.
        assertEquals(RemoteWorkCoordinator.Failure.AUTH, problem(() -> stranger.pull("0")).reason);
        // With the right bearer the page arrives, but its report names another installation, so
        // pull throws IllegalArgumentException.
        try { http.pull("0"); fail(); } catch (IllegalArgumentException refused) { assertEquals("任务与已认证电脑不符", refused.getMessage()); }
        // The oversized directory fails as LIMIT.
        assertEquals(RemoteWorkCoordinator.Failure.LIMIT, problem(() -> http.conversations(null)).reason);
        try {
            // A 404 request_not_found on messages/<id> surfaces as MissingMessageReceipt, carrying
            // the relay's server_time.
            http.exchange(http.connection.base.newBuilder().addPathSegment("messages").addPathSegment(missing).build(),
                    null, null, 16384, http.http);
            fail();
        } catch (RemoteWorkHttp.MissingMessageReceipt receipt) { assertEquals(1_900_000_000L, receipt.serverTime); }
        // A questions path the route answers with null yields a Problem with HTTP status 404.
        assertEquals(404, problem(() -> http.exchange(http.connection.base.newBuilder().addPathSegment("questions")
                .addPathSegment(missing).build(), null, null, 16384, http.http)).httpStatus);
        http.close();
        stranger.close();
    }

    /**
     * Lets the lambdas passed to problem throw checked exceptions.
     */
    interface Call { void run() throws Exception; }

    /**
     * Returns the Problem the call throws. Any other exception propagates, and finishing without a
     * Problem fails.
     */
    private static RemoteWorkCoordinator.Problem problem(Call call) throws Exception {
        try { call.run(); } catch (RemoteWorkCoordinator.Problem problem) { return problem; }
        throw new AssertionError("no problem");
    }
}
