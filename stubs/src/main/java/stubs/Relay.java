// Stand-in for the remote-work relay and the mobile account API at relay.example.
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the remote-work relay at https://relay.example: the relay of one computer
 * installation under /remote-work/v1/ (conversation directory, report events and their detail,
 * read_report / submit_followup commands and receipts, messages and conversation starts with
 * receipts and progress, questions and answers) and the account API under
 * /remote-work/v1/mobile/ (login for the one account given at start, session, pairing, device
 * revoke, logout). What the computer's AI would write (conversations, reports, replies,
 * questions) comes from the operator on standard input; type "help" for the commands.
 *
 * Start (in stubs/): mvn -q compile exec:exec -Dexec.executable=java
 *   "-Dexec.args=-Djdk.net.hosts.file=hosts -cp %classpath stubs.Relay PHONE PASSWORD [COMPUTER]"
 */
public final class Relay extends Dispatcher {
    static final String BASE = "https://relay.example/remote-work/v1/";
    static final String[] TITLES = {"结论", "已完成", "待处理", "下一步"};
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Conversation { int number; String taskId, adapter, title; boolean defaultReceive; }
    static final class Event { long cursor; JSONObject report; String text; }
    /** A follow-up, message or conversation start the operator may answer with a reply report. */
    static final class Incoming { int number; String kind, taskId; JSONObject receipt, progress; }
    static final class Question { int number; long cursor; JSONObject json; }

    final String installationId = UUID.randomUUID().toString();
    final String phone, password, computer;
    final List<Conversation> conversations = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, JSONObject> commands = new HashMap<>(); // request_id -> {command, receipt}
    final Map<String, Incoming> messages = new HashMap<>(), starts = new HashMap<>();
    final List<Incoming> incoming = new ArrayList<>();
    final List<Question> questions = new ArrayList<>();
    final Map<String, JSONObject> answers = new HashMap<>(); // request_id -> {request, receipt}
    final Set<String> accountTokens = new HashSet<>(), bearers = new HashSet<>();
    final Map<String, Long> pairCodes = new LinkedHashMap<>(); // unused code -> expiry
    long eventCursor, questionCursor;

    Relay(String phone, String password, String computer) {
        this.phone = phone; this.password = password; this.computer = computer;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: stubs.Relay PHONE PASSWORD [COMPUTER]");
            System.exit(2);
        }
        Relay relay = new Relay(args[0], args[1], args.length > 2 ? args[2]
                // The machine's name as the kernel has it (getLocalHost would look it up in stubs/hosts and fail).
                : java.nio.file.Files.readString(java.nio.file.Path.of("/proc/sys/kernel/hostname")).trim());
        MockWebServer server = new MockWebServer();
        server.useHttps(StubTls.server("relay.example").sslSocketFactory(), false);
        server.setDispatcher(relay);
        server.start(InetAddress.getByName("relay.example"), 443);
        System.out.println("relay.example 在 " + server.getHostName() + ":443；电脑安装 " + relay.installationId
                + "；账号 " + relay.phone + "。输入 help 查看命令。");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try { System.out.println(relay.operator(line.trim())); }
            catch (Exception e) { System.out.println("错误：" + e.getMessage()); }
        }
        server.shutdown();
    }

    // ---- operator (standard input) ----

    synchronized String operator(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        String result;
        switch (words[0]) {
            case "": return "";
            case "conv": { // conv ADAPTER TITLE
                if (!List.of("codex", "workbuddy", "kimi").contains(words[1]) || rest.isBlank())
                    throw new IllegalArgumentException("conv codex|workbuddy|kimi 标题");
                Conversation c = conversation(words[1], rest);
                c.defaultReceive = conversations.stream().noneMatch(other -> other.defaultReceive);
                conversations.add(c);
                result = "对话 " + c.number + " " + c.taskId + (c.defaultReceive ? "（默认接收）" : "");
                break;
            }
            case "report": { // report CONV success|error 结论 | 已完成 | 待处理 | 下一步 (or free text)
                if (!List.of("success", "error").contains(words.length > 1 ? words[1] : ""))
                    throw new IllegalArgumentException("report success|error 对话号 结论 | 已完成 | 待处理 | 下一步（或一段文字）");
                String[] more = rest.split("\\s+", 2);
                Event e = report(conversation(Integer.parseInt(more[0])).taskId, words[1], more.length > 1 ? more[1] : "");
                result = "汇报 " + e.cursor + " " + e.report.getString("event_id");
                break;
            }
            case "reply": { // reply N success|error 结论 | 已完成 | 待处理 | 下一步
                Incoming item = incoming.get(Integer.parseInt(words[1]) - 1);
                String[] more = rest.split("\\s+", 2);
                if (!List.of("success", "error").contains(more[0]))
                    throw new IllegalArgumentException("reply 编号 success|error 结论 | 已完成 | 待处理 | 下一步");
                Event e = report(item.taskId, more[0], more.length > 1 ? more[1] : "");
                if (item.progress != null) item.progress.put("state", "completed")
                        .put("code", more[0].equals("success") ? "reply_available" : "reply_failed")
                        .put("updated_at", now()).put("event_id", e.report.getString("event_id"));
                result = "回复汇报 " + e.cursor + " " + e.report.getString("event_id");
                break;
            }
            case "ask": { // ask CONV 问题 | 选项 | 选项 || 问题2 ...
                String[] more = (words.length > 1 ? words[1] + " " + rest : "").split("\\s+", 2);
                Question q = ask(conversation(Integer.parseInt(more[0])).taskId, more.length > 1 ? more[1] : "");
                result = "问题 " + q.number + " " + q.json.getString("question_id");
                break;
            }
            case "pair": result = pair(); break;
            case "list": result = list(); break;
            case "help": result = "conv codex|workbuddy|kimi 标题 — 新增对话（第一个默认接收）\n"
                    + "report success|error 对话号 结论 | 已完成 | 待处理 | 下一步（或一段文字）— 新汇报\n"
                    + "reply 编号 success|error 结论 | 已完成 | 待处理 | 下一步 — 回复收到的指令/消息/新对话\n"
                    + "ask 对话号 问题 | 选项 | 选项 || 第二问 — 电脑提问（最多三问，八个选项）\n"
                    + "pair — 新配对码和二维码 target/pair.png\nlist — 当前状态";
                break;
            default: throw new IllegalArgumentException("未知命令，输入 help");
        }
        notifyAll();
        return result;
    }

    Conversation conversation(String adapter, String title) throws Exception {
        Conversation c = new Conversation();
        c.number = conversations.size() + 1; c.adapter = adapter; c.title = title;
        c.taskId = sha256(installationId + "/" + adapter + "/" + UUID.randomUUID());
        return c;
    }

    Conversation conversation(int number) { return conversations.get(number - 1); }

    Conversation conversation(String taskId) {
        for (Conversation c : conversations) if (c.taskId.equals(taskId)) return c;
        return null;
    }

    /**
     * A report event on a task: four parts go under the four headings, any other text is stored
     * as it is (an old-style report); the first section, or the text, is the preview.
     */
    Event report(String taskId, String state, String parts) throws Exception {
        if (parts.isBlank()) throw new IllegalArgumentException("汇报不能为空：结论 | 已完成 | 待处理 | 下一步，或一段文字");
        String[] sections = parts.split("\\s*\\|\\s*");
        boolean four = sections.length == 4 && List.of(sections).stream().noneMatch(String::isBlank);
        StringBuilder text = new StringBuilder();
        if (four) for (int i = 0; i < 4; i++) text.append(i == 0 ? "" : "\n").append(TITLES[i]).append("：").append(sections[i].trim());
        else text.append(parts.trim());
        Event e = new Event();
        e.cursor = ++eventCursor; e.text = text.toString();
        e.report = new JSONObject().put("protocol_version", 1)
                .put("event_id", sha256(taskId + "/" + e.cursor + "/" + UUID.randomUUID()))
                .put("installation_id", installationId).put("adapter_id", conversation(taskId).adapter)
                .put("task_id", taskId).put("state", state).put("finished_at", now())
                .put("summary_state", "preview").put("summary_text", cut((four ? sections[0] : parts).trim(), 2000));
        events.add(e);
        return e;
    }

    Question ask(String taskId, String spec) throws Exception {
        JSONArray items = new JSONArray();
        for (String part : spec.split("\\s*\\|\\|\\s*")) {
            String[] fields = part.split("\\s*\\|\\s*");
            JSONArray options = new JSONArray();
            for (int i = 1; i < fields.length; i++) options.put(fields[i].trim());
            if (List.of(fields).stream().anyMatch(String::isBlank) || options.length() > 8)
                throw new IllegalArgumentException("问题和选项不能为空，最多八个选项");
            items.put(new JSONObject().put("id", "q" + items.length()).put("title", fields[0].trim()).put("options", options));
        }
        if (spec.isBlank() || items.length() > 3) throw new IllegalArgumentException("ask 对话号 问题 | 选项 || 第二问（最多三问）");
        long now = now();
        Question q = new Question();
        q.number = questions.size() + 1; q.cursor = ++questionCursor;
        q.json = new JSONObject().put("protocol_version", 1).put("installation_id", installationId)
                .put("task_id", taskId).put("question_id", sha256(taskId + "/question/" + UUID.randomUUID()))
                .put("revision", 1).put("state", "pending").put("created_at", now).put("updated_at", now)
                .put("expires_at", now + 24 * 60 * 60).put("can_answer", true).put("questions", items);
        questions.add(q);
        return q;
    }

    String pair() throws Exception {
        String code = token(32);
        pairCodes.put(code, now() + 600);
        String text = BASE + "mobile/pair#" + code;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        File png = new File(StubTls.DIR, "pair.png");
        StubTls.DIR.mkdirs();
        ImageIO.write(image, "png", png);
        return "配对码（10 分钟内一次有效）：" + text + "\n二维码：" + png.getAbsolutePath();
    }

    String list() throws Exception {
        StringBuilder out = new StringBuilder("电脑安装 " + installationId + "，已配对手机 " + bearers.size());
        for (Conversation c : conversations) out.append("\n对话 ").append(c.number).append(" ").append(c.adapter)
                .append(" ").append(c.title).append(c.defaultReceive ? "（默认接收）" : "");
        for (Event e : events) out.append("\n汇报 ").append(e.cursor).append(" 对话 ").append(conversation(e.report.getString("task_id")).number)
                .append(" ").append(e.report.getString("state")).append(" ").append(e.report.getString("summary_text"));
        for (Incoming i : incoming) out.append("\n收到 ").append(i.number).append(" ").append(i.kind).append(" 对话 ")
                .append(conversation(i.taskId).number).append(i.progress == null ? "" : " " + i.progress.getString("state"));
        for (Question q : questions) out.append("\n问题 ").append(q.number).append(" ").append(q.json.getString("state"));
        return out.toString();
    }

    // ---- HTTP ----

    @Override public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath();
            if (!path.startsWith("/remote-work/v1/")) return error(404, "not_found");
            List<String> segments = url.pathSegments().subList(2, url.pathSize());
            String body = request.getBody().readUtf8();
            String auth = request.getHeader("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (segments.get(0).equals("mobile")) {
                if (!request.getMethod().equals("POST")) return error(405, "method_not_allowed");
                return account(String.join("/", segments.subList(1, segments.size())), bearer, new JSONObject(body));
            }
            if (!bearers.contains(bearer)) return error(401, "unauthorized");
            JSONObject json = body.isEmpty() ? null : new JSONObject(body);
            String first = segments.get(0), second = segments.size() > 1 ? segments.get(1) : null;
            String third = segments.size() > 2 ? segments.get(2) : null;
            boolean post = request.getMethod().equals("POST");
            if (post == (json == null)) return error(400, "bad_request");
            if (first.equals("conversations") && second == null && !post) return ok(directory());
            if (first.equals("events") && second == null && !post) return ok(events(url));
            if (first.equals("events") && third == null && !post) { Event e = event(second); return e == null ? error(404, "event_not_found")
                    : ok(new JSONObject().put("protocol_version", 1).put("cursor", e.cursor).put("report", e.report)); }
            if (first.equals("events") && "detail".equals(third) && !post) { Event e = event(second); return e == null ? error(404, "event_not_found") : ok(detail(e)); }
            if (first.equals("commands") && second == null && post) return command(json);
            if (first.equals("commands") && third == null && !post) return commandReceipt(second);
            if ((first.equals("messages") || first.equals("conversation-starts")) && second == null && post) return message(json, first.equals("conversation-starts"));
            if ((first.equals("messages") || first.equals("conversation-starts")) && third == null && !post) {
                Incoming item = (first.equals("messages") ? messages : starts).get(second);
                return item == null ? missing() : ok(item.receipt);
            }
            if (first.equals("messages") && "progress".equals(third) && segments.size() == 3 && !post) {
                Incoming item = messages.get(second);
                return item == null ? error(404, "request_not_found") : ok(item.progress);
            }
            if (first.equals("questions") && second == null && !post) return ok(questions(url));
            if (first.equals("questions") && third == null && !post) {
                for (Question q : questions) if (q.json.getString("question_id").equals(second)) return ok(q.json);
                return error(404, "question_not_found");
            }
            if (first.equals("question-answers") && second == null && post) return answer(json);
            if (first.equals("question-answers") && third == null && !post) {
                JSONObject stored = answers.get(second);
                return stored == null ? error(404, "request_not_found") : ok(stored.getJSONObject("receipt"));
            }
            return error(404, "not_found");
        } catch (Exception e) {
            return error(400, "bad_request");
        }
    }

    MockResponse account(String action, String token, JSONObject body) throws Exception {
        JSONObject data = new JSONObject();
        switch (action) {
            case "login":
                if (!phone.equals(body.optString("phone")) || !password.equals(body.optString("password")))
                    return envelope(401, "invalid_credentials", null);
                String issued = token(32);
                accountTokens.add(issued);
                System.out.println("手机已登录 " + phone);
                return envelope(200, null, data.put("phone", phone).put("account_token", issued));
            case "device/revoke":
                if (!bearers.remove(token)) return envelope(401, "unauthorized", null);
                System.out.println("手机连接已撤销");
                return envelope(200, null, data.put("revoked", true));
        }
        if (!accountTokens.contains(token)) return envelope(401, "session_expired", null);
        switch (action) {
            case "session": return envelope(200, null, data.put("phone", phone));
            case "logout": accountTokens.remove(token); return envelope(200, null, data);
            case "pair/preview": case "pair/redeem": {
                String code = body.optString("code");
                Long expires = pairCodes.get(code);
                if (expires == null || expires <= now()) return envelope(410, "pair_code_invalid", null);
                if (action.equals("pair/preview")) return envelope(200, null, data.put("computer", computer));
                pairCodes.remove(code);
                String bearer = "mob1_" + token(32);
                bearers.add(bearer);
                System.out.println("手机已配对「" + computer + "」");
                return envelope(200, null, data.put("connection", new JSONObject().put("protocol_version", 1)
                        .put("base_url", BASE).put("installation_id", installationId)
                        .put("phone_bearer", bearer).put("codex_followup_enabled", true)));
            }
            default: return envelope(404, "not_found", null);
        }
    }

    JSONObject directory() throws Exception {
        JSONArray rows = new JSONArray();
        for (Conversation c : conversations) rows.put(new JSONObject().put("task_id", c.taskId).put("title", c.title)
                .put("can_reply", c.adapter.equals("codex")).put("default_receive", c.defaultReceive));
        return new JSONObject().put("protocol_version", 1).put("installation_id", installationId).put("conversations", rows);
    }

    /** Events after the cursor, at most limit (100); wait=N holds an empty page up to N s for news. */
    JSONObject events(HttpUrl url) throws Exception {
        long after = Long.parseLong(url.queryParameter("after"));
        int limit = Math.min(100, Integer.parseInt(orDefault(url.queryParameter("limit"), "100")));
        hold(url, () -> eventCursor > after);
        JSONArray page = new JSONArray();
        long next = Math.max(after, eventCursor);
        for (Event e : events) if (e.cursor > after) {
            if (page.length() == limit) break;
            page.put(new JSONObject().put("cursor", e.cursor).put("report", e.report));
        }
        boolean more = page.length() == limit && events.get(events.size() - 1).cursor > page.getJSONObject(limit - 1).getLong("cursor");
        if (more) next = page.getJSONObject(limit - 1).getLong("cursor");
        return new JSONObject().put("protocol_version", 1).put("events", page).put("next_cursor", next).put("has_more", more);
    }

    JSONObject questions(HttpUrl url) throws Exception {
        long after = Long.parseLong(url.queryParameter("after"));
        int limit = Math.min(25, Integer.parseInt(orDefault(url.queryParameter("limit"), "25")));
        hold(url, () -> questionCursor > after);
        List<Question> changed = new ArrayList<>();
        for (Question q : questions) if (q.cursor > after) changed.add(q);
        changed.sort((a, b) -> Long.compare(a.cursor, b.cursor));
        boolean more = changed.size() > limit;
        JSONArray page = new JSONArray();
        for (Question q : changed.subList(0, Math.min(limit, changed.size())))
            page.put(new JSONObject().put("cursor", q.cursor).put("question", q.json));
        long next = more ? changed.get(limit - 1).cursor : Math.max(after, questionCursor);
        return new JSONObject().put("protocol_version", 1).put("questions", page).put("next_cursor", next).put("has_more", more);
    }

    interface Ready { boolean ready(); }

    /** Waits (releasing the lock) until ready or the requested wait of at most 10 s is over. */
    void hold(HttpUrl url, Ready ready) throws InterruptedException {
        String wait = url.queryParameter("wait");
        long end = System.currentTimeMillis() + 1000L * Math.min(10, wait == null ? 0 : Integer.parseInt(wait));
        for (long left; !ready.ready() && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
    }

    Event event(String eventId) {
        for (Event e : events) if (e.report.getString("event_id").equals(eventId)) return e;
        return null;
    }

    JSONObject detail(Event e) throws Exception {
        return new JSONObject().put("protocol_version", 1).put("installation_id", installationId)
                .put("task_id", e.report.getString("task_id")).put("event_id", e.report.getString("event_id"))
                .put("text", e.text).put("complete", true).put("text_sha256", sha256(e.text));
    }

    /** read_report is accepted, then delivered with the analysis on the receipt check; a follow-up is delivered at once. */
    MockResponse command(JSONObject command) throws Exception {
        String requestId = command.getString("request_id");
        JSONObject stored = commands.get(requestId);
        if (stored != null) return stored.getJSONObject("command").similar(command) ? ok(stored.getJSONObject("receipt")) : error(409, "request_conflict");
        if (command.getInt("protocol_version") != 1 || !installationId.equals(command.getString("installation_id"))) return error(409, "installation_mismatch");
        Event e = event(command.getString("event_id"));
        if (e == null || !e.report.getString("task_id").equals(command.getString("task_id"))) return error(404, "event_not_found");
        String action = command.getString("action"), text = command.getString("text");
        String status, code;
        if (command.getLong("expires_at") <= now()) { status = "failed"; code = "expired_before_dispatch"; }
        else if (action.equals("read_report") && text.isEmpty()) { status = "accepted"; code = "analysis_requested"; }
        else if (action.equals("submit_followup") && !text.isBlank()) {
            Conversation conv = conversation(command.getString("task_id"));
            boolean latest = latest(conv.taskId) == e;
            status = conv.adapter.equals("codex") && latest ? "delivered" : "failed";
            code = !conv.adapter.equals("codex") ? "bound_target_rejected" : latest ? "desktop_turn_accepted" : "stale_task_event";
            if (status.equals("delivered")) received("回复", conv.taskId, text, null);
        } else return error(400, "bad_request");
        JSONObject receipt = receipt(command, status, code);
        commands.put(requestId, new JSONObject().put("command", command).put("receipt", receipt));
        return ok(receipt);
    }

    MockResponse commandReceipt(String requestId) throws Exception {
        JSONObject stored = commands.get(requestId);
        if (stored == null) return error(404, "request_not_found");
        JSONObject command = stored.getJSONObject("command"), receipt = stored.getJSONObject("receipt");
        if (command.getString("action").equals("read_report") && receipt.getString("status").equals("accepted")) {
            Event e = event(command.getString("event_id"));
            receipt = receipt(command, "delivered", "analysis_ready").put("analysis", new JSONObject()
                    .put("event_id", command.getString("event_id")).put("revision", 1).put("state", "ready").put("text", cut(e.text, 4000)));
            stored.put("receipt", receipt);
        }
        return ok(receipt);
    }

    JSONObject receipt(JSONObject command, String status, String code) throws Exception {
        return new JSONObject().put("protocol_version", 1).put("request_id", command.getString("request_id"))
                .put("installation_id", installationId).put("task_id", command.getString("task_id"))
                .put("event_id", command.getString("event_id")).put("status", status).put("code", code).put("updated_at", now());
    }

    Event latest(String taskId) {
        Event found = null;
        for (Event e : events) if (e.report.getString("task_id").equals(taskId)) found = e;
        return found;
    }

    /** A message to a conversation, or the first message of a new one made from a profile conversation. */
    MockResponse message(JSONObject m, boolean start) throws Exception {
        String requestId = m.getString("request_id");
        Incoming known = (start ? starts : messages).get(requestId);
        if (known != null) return ok(known.receipt);
        String key = start ? "profile_task_id" : "task_id";
        if (m.length() != 7 || m.getInt("protocol_version") != 1 || !installationId.equals(m.getString("installation_id"))
                || !m.has(key) || m.getString("text").isBlank()) return error(400, "bad_request");
        Conversation target = conversation(m.getString(key));
        if (target == null) return error(404, "task_not_found");
        long now = now();
        JSONObject receipt = new JSONObject().put("protocol_version", 1).put("installation_id", installationId)
                .put(key, target.taskId).put("request_id", requestId).put("updated_at", now);
        Incoming item;
        if (m.getLong("expires_at") <= now) {
            receipt.put("status", "failed").put("code", "expired_before_dispatch");
            item = new Incoming();
        } else if (!target.adapter.equals("codex")) {
            receipt.put("status", "failed").put("code", "conversation_not_replyable");
            item = new Incoming();
        } else if (start) {
            Conversation created = conversation(target.adapter, cut("新对话 · " + m.getString("text").trim().replaceAll("\\s+", " "), 40));
            conversations.add(created);
            receipt.put("status", "delivered").put("code", "conversation_started");
            item = received("新对话", created.taskId, m.getString("text"), null);
        } else {
            receipt.put("status", "delivered").put("code", "desktop_turn_accepted");
            item = received("消息", target.taskId, m.getString("text"), new JSONObject()
                    .put("protocol_version", 1).put("installation_id", installationId).put("task_id", target.taskId)
                    .put("request_id", requestId).put("state", "delivered").put("code", "desktop_turn_accepted")
                    .put("updated_at", now).put("event_id", JSONObject.NULL));
        }
        if (start) receipt.put("task_id", item.taskId == null ? JSONObject.NULL : item.taskId);
        item.receipt = receipt;
        (start ? starts : messages).put(requestId, item);
        if (item.progress == null && !start) item.progress = new JSONObject().put("protocol_version", 1)
                .put("installation_id", installationId).put("task_id", target.taskId).put("request_id", requestId)
                .put("state", "failed").put("code", receipt.getString("code")).put("updated_at", now).put("event_id", JSONObject.NULL);
        return ok(receipt);
    }

    Incoming received(String kind, String taskId, String text, JSONObject progress) {
        Incoming item = new Incoming();
        item.number = incoming.size() + 1; item.kind = kind; item.taskId = taskId; item.progress = progress;
        incoming.add(item);
        System.out.println("收到" + kind + " " + item.number + "（对话 " + conversation(taskId).number + " "
                + conversation(taskId).title + "）：" + text + "\n  用 reply " + item.number + " success 结论 | 已完成 | 待处理 | 下一步 回复");
        return item;
    }

    /** An answer for the question's current revision closes it as answered (a new revision). */
    MockResponse answer(JSONObject a) throws Exception {
        String requestId = a.getString("request_id");
        JSONObject stored = answers.get(requestId);
        if (stored != null) return stored.getJSONObject("request").similar(a) ? ok(stored.getJSONObject("receipt")) : error(409, "request_conflict");
        if (!installationId.equals(a.getString("installation_id"))) return error(409, "installation_mismatch");
        Question q = null;
        for (Question each : questions) if (each.json.getString("question_id").equals(a.getString("question_id"))) q = each;
        if (q == null || !q.json.getString("task_id").equals(a.getString("task_id"))) return error(404, "question_not_found");
        long now = now();
        boolean open = q.json.getString("state").equals("pending") && q.json.getLong("revision") == a.getLong("revision")
                && q.json.getLong("expires_at") > now && a.getLong("expires_at") > now
                && a.getJSONArray("answers").length() == q.json.getJSONArray("questions").length();
        JSONObject receipt = new JSONObject().put("protocol_version", 1).put("installation_id", installationId)
                .put("task_id", q.json.getString("task_id")).put("question_id", q.json.getString("question_id"))
                .put("revision", a.getLong("revision")).put("request_id", requestId)
                .put("status", open ? "delivered" : "failed").put("code", open ? "answer_delivered" : "question_not_pending")
                .put("updated_at", now);
        if (open) {
            q.json.put("revision", q.json.getLong("revision") + 1).put("state", "answered").put("can_answer", false).put("updated_at", now);
            q.cursor = ++questionCursor;
            StringBuilder said = new StringBuilder("问题 " + q.number + " 已回答：");
            JSONArray items = q.json.getJSONArray("questions"), given = a.getJSONArray("answers");
            for (int i = 0; i < given.length(); i++) said.append("\n  ").append(items.getJSONObject(i).getString("title"))
                    .append(" → ").append(given.getJSONObject(i).getString("text"));
            System.out.println(said);
            notifyAll();
        }
        answers.put(requestId, new JSONObject().put("request", a).put("receipt", receipt));
        return ok(receipt);
    }

    // ---- helpers ----

    MockResponse missing() {
        return json(404, new JSONObject().put("protocol_version", 1).put("error", "request_not_found").put("server_time", now()));
    }

    static MockResponse ok(JSONObject body) { return json(200, body); }

    static MockResponse error(int status, String code) {
        return json(status, new JSONObject().put("protocol_version", 1).put("error", code));
    }

    static MockResponse envelope(int status, String error, JSONObject data) {
        JSONObject body = new JSONObject().put("protocol_version", 1);
        return json(status, error == null ? body.put("data", data) : body.put("error", error));
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String orDefault(String value, String fallback) { return value == null ? fallback : value; }

    static String cut(String text, int codePoints) {
        return text.codePointCount(0, text.length()) <= codePoints ? text : text.substring(0, text.offsetByCodePoints(0, codePoints));
    }

    static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
