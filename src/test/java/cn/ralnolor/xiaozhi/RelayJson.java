/*
 * Builds the remote-work relay's JSON shapes for tests and serves them from an HTTPS MockWebServer
 * that checks the phone bearer. A Route decides each answer from the method, the path relative to
 * the API root (with any query) and the parsed body. The dispatcher turns that answer into 200,
 * 404 or a given MockResponse. reports() builds a stateful route for a single conversation with
 * one report that remembers the commands it accepts. It also holds view helpers that read visible
 * text and find labelled views, and await(), which drives the main looper until a condition holds.
 */
package cn.ralnolor.xiaozhi;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The relay's JSON (see RemoteWorkHttp) for tests, and a relay on https://relay.example. */
final class RelayJson {
    /**
     * Fixed identifiers that connection(), report() and directory() share, so the relay's data
     * matches the connection saved by runtime().
     */
    static final String INSTALLATION = "4b0c2f6e-8a51-4d2c-9f3e-2a7d5c1b9e40";
    static final String BEARER = "mob1_" + "Zq8sLw3RkT0pXv6NcJ2hYb5Ue9Ga4Df1";
    static final String TASK = hex("task");

    /** Answers one request below /remote-work/v1/: a JSONObject (200), a MockResponse, or null (404). */
    interface Route { Object answer(String method, String path, JSONObject body) throws Exception; }

    static MockWebServer relay(Route route) throws Exception {
        MockWebServer server = TestServers.https("relay.example");
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Routes see the path without the API prefix, e.g. "commands/abc", plus "?query"
                // when one is present.
                String path = request.getRequestUrl().encodedPath().substring("/remote-work/v1/".length());
                String query = request.getRequestUrl().encodedQuery();
                try {
                    // Paths under mobile/ skip the bearer check; any other request needs exactly
                    // "Bearer " plus BEARER, or it gets a 401 in the relay's error shape.
                    if (!path.startsWith("mobile/") && !("Bearer " + BEARER).equals(request.getHeader("Authorization")))
                        return json(401, new JSONObject().put("protocol_version", 1).put("error", "unauthorized"));
                    String text = request.getBody().readUtf8();
                    // An empty body reaches the route as null rather than as an empty object.
                    Object out = route.answer(request.getMethod(), query == null ? path : path + "?" + query,
                            text.isEmpty() ? null : new JSONObject(text));
                    if (out instanceof MockResponse) return (MockResponse) out;
                    return out == null ? json(404, new JSONObject().put("protocol_version", 1).put("error", "not_found"))
                            : json(200, (JSONObject) out);
                } catch (Exception e) {
                    // Any failure, including a route exception, a bad JSON body or an answer of an
                    // unexpected type, becomes a bare 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        return server;
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    static String hex(String seed) {
        // Turns RemoteWorkFake.digest's checked exception into an unchecked one so it can be used
        // in field initialisers.
        try { return RemoteWorkFake.digest(seed); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JSONObject connection() throws Exception {
        return new JSONObject().put("protocol_version", 1).put("base_url", "https://relay.example/remote-work/v1/")
                .put("installation_id", INSTALLATION).put("phone_bearer", BEARER).put("codex_followup_enabled", true);
    }

    /** Saves the connection the way the app does, so RemoteWorkRuntime.get builds RemoteWorkHttp. */
    static RemoteWorkRuntime runtime() throws Exception {
        RemoteWorkRuntime.configure(RuntimeEnvironment.getApplication(), new RemoteWorkConnection(connection()));
        return RemoteWorkRuntime.get(RuntimeEnvironment.getApplication());
    }

    static JSONObject report(String event, String installation, String summary) throws Exception {
        // Reports are finished successes with a preview summary. The event id comes from
        // hex(event), so the same event name always yields the same id within a run.
        return new JSONObject().put("protocol_version", 1).put("event_id", hex(event))
                .put("installation_id", installation).put("adapter_id", "codex").put("task_id", TASK)
                .put("state", "success").put("finished_at", 1_794_873_600L)
                .put("summary_state", "preview").put("summary_text", summary);
    }

    static JSONObject directory() throws Exception {
        return new JSONObject().put("protocol_version", 1).put("installation_id", INSTALLATION)
                .put("conversations", new JSONArray().put(new JSONObject().put("task_id", TASK)
                        .put("title", "整理发布说明").put("can_reply", true).put("default_receive", true)));
    }

    /** One event per report, cursors after+1, after+2, ... */
    static JSONObject page(long after, JSONObject... reports) throws Exception {
        JSONArray events = new JSONArray();
        for (JSONObject report : reports) events.put(new JSONObject().put("cursor", ++after).put("report", report));
        // next_cursor is the last cursor handed out. For example, page(0, r) holds one event at
        // cursor 1 with next_cursor 1, and page(1) holds no events with next_cursor 1.
        return new JSONObject().put("protocol_version", 1).put("next_cursor", after).put("has_more", false)
                .put("events", events);
    }

    /**
     * The conversations, one page holding report, and read_report commands: accepted when posted,
     * then delivered with the analysis.
     */
    static Route reports(JSONObject report, String analysis) {
        // The command map belongs to this route instance, so commands posted in one test are
        // unknown to a route built for another.
        Map<String, JSONObject> commands = new ConcurrentHashMap<>();
        return (method, path, body) -> {
            if (path.equals("conversations")) return directory();
            // Only the first poll, after=0, gets the report; later polls with any other cursor get
            // an empty page at cursor 1, so the report is delivered once.
            if (path.startsWith("events?")) return path.startsWith("events?after=0&") ? page(0, report) : page(1);
            // The method is not checked; any request to "commands" with a body is stored by
            // request_id and answered as accepted.
            if (path.equals("commands")) {
                commands.put(body.getString("request_id"), body);
                return receipt(body, "accepted", null);
            }
            // Strips the 9-character "commands/" prefix to get the request id. Ids never posted
            // fall through to null, which means 404.
            JSONObject command = path.startsWith("commands/") ? commands.get(path.substring(9)) : null;
            return command == null ? null : receipt(command, "delivered", analysis);
        };
    }

    /** A receipt for a posted command; a non-null analysis makes it a delivered read_report. */
    static JSONObject receipt(JSONObject command, String status, String analysis) throws Exception {
        JSONObject receipt = new JSONObject().put("protocol_version", 1);
        // Each of these four keys must be present in the command; a missing one throws, and the
        // dispatcher turns that into a 500.
        for (String key : new String[]{"request_id", "installation_id", "task_id", "event_id"})
            receipt.put(key, command.getString(key));
        // The receipt's updated_at copies the command's created_at, so the command must carry that
        // field too.
        receipt.put("status", status).put("code", "").put("updated_at", command.getLong("created_at"));
        if (analysis != null) receipt.put("analysis", new JSONObject().put("event_id", command.getString("event_id"))
                .put("revision", 1).put("state", "ready").put("text", analysis));
        return receipt;
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Walks the tree depth-first and adds one line for each visible TextView, buttons
        // included. Only the TextView's own visibility is checked, so text inside a hidden group
        // is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The first visible view whose text is exactly text. */
    static View find(View view, String text) {
        // Visits views in depth-first pre-order and returns the first exact match; visibility is
        // not checked.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the main looper (moving its clock) until done, for at most 20 s of real time. */
    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before the first round, so one that already holds returns
        // without advancing the clock. Each round moves the looper clock 100 ms and sleeps 20 ms
        // so that background threads can progress.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
