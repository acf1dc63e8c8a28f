/*
 * Answers JSON-RPC requests for a tool server (initialize, ping, paged tools/list and tools/call)
 * by delegating the tool work to a Tools implementation. dispatch first offers tools/call to
 * Tools.async; if accepted, the id stays in pending until the Done callback sends the reply,
 * otherwise handle builds the reply synchronously. Replies are cached under a type-qualified id
 * key, capped at 128, so a repeated id gets the stored response instead of running the tool again.
 * After close, dispatch ignores messages and late async callbacks send nothing.
 */
package cn.ralnolor.xiaozhi;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class McpHandler {
    /**
     * Called once by an async tool with its result body; error marks the tool result as failed.
     */
    interface Done {
        void finish(JSONObject result, boolean error);
    }

    interface Tools {
        JSONArray catalog() throws Exception;

        JSONObject execute(String name, JSONObject args) throws Exception;

        default void configure(JSONObject initializeParams) throws Exception {}

        /**
         * Returning true promises a later call to done; the default false makes dispatch fall back
         * to the synchronous execute path in handle.
         */
        default boolean async(String name, JSONObject args, Done done) throws Exception { return false; }

        default void close() {}

        default String serverName() { return "RalnoLor Android Phone"; }

        default String serverVersion() { return "0.9.0"; }

        default String instructions() { return "当前设备是安卓手机。调用手机工具执行操作，根据工具结果说明是否成功。"; }
    }

    interface Reply {
        void send(JSONObject response) throws Exception;
    }

    private final Tools tools;
    /**
     * Keys of async tools/call requests still waiting for their Done callback.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Sent responses by key, kept in insertion order so remember can evict the oldest.
     */
    private final Map<String, JSONObject> replies = new LinkedHashMap<>();
    private boolean closed;

    McpHandler(Tools tools) {
        this.tools = tools;
    }

    void dispatch(JSONObject message, Reply reply) throws Exception {
        // Notifications, which have no id or a null id, get no reply.
        if (closed || !message.has("id") || message.isNull("id")) return;
        Object id = message.get("id");
        if (!(id instanceof Number) && !(id instanceof String)) return;
        // Type-qualified key so numeric and string ids with the same text stay distinct.
        String key = id.getClass().getName() + ":" + id.toString();
        // A repeat of an id whose async call is still running is dropped; the callback will answer
        // it once.
        if (pending.contains(key)) return;
        // Only a tools/call with a new id goes async; a cached id falls through to handle, which
        // returns the stored reply.
        if (!replies.containsKey(key) && "tools/call".equals(message.optString("method"))) {
            JSONObject params = message.optJSONObject("params");
            if (params != null) {
                JSONObject args = params.optJSONObject("arguments");
                // Marked before calling async so a duplicate arriving while the tool starts is
                // dropped.
                pending.add(key);
                boolean accepted;
                try {
                    accepted = tools.async(params.optString("name"), args == null ? new JSONObject() : args, (result, error) -> {
                        pending.remove(key);
                        // pending is removed first so the key is not left stuck even when the
                        // result is discarded after close.
                        if (closed) return;
                        try {
                            JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", id)
                                    .put("result", toolResult(result, error));
                            reply.send(remember(key, response));
                        } catch (Exception ignored) {}
                    });
                } catch (Exception error) {
                    // If async itself throws, an IllegalArgumentException message is shown to the
                    // caller and any other failure gets generic text, wrapped as a failed tool
                    // result.
                    pending.remove(key);
                    JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", id)
                            .put("result", toolResult(new JSONObject().put("error", error instanceof IllegalArgumentException
                                    ? error.getMessage() : "手机操作失败，请检查权限和网络"), true));
                    reply.send(remember(key, response));
                    return;
                }
                if (accepted) return;
                // Not accepted: clear the mark so handle can run the tool through execute.
                pending.remove(key);
            }
        }
        JSONObject response = handle(message);
        if (response != null) reply.send(response);
    }

    /**
     * Wraps a body as one text content item holding its JSON string, flagged by isError.
     */
    private static JSONObject toolResult(JSONObject body, boolean error) throws Exception {
        return new JSONObject().put("isError", error)
                .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", body.toString())));
    }

    /**
     * closed is set before tools.close so callbacks fired during or after shutdown send nothing.
     */
    void close() { closed = true; pending.clear(); tools.close(); }

    /**
     * Builds and caches the response for a request with a number or string id; a cached id returns
     * the earlier reply without calling Tools again.
     */
    JSONObject handle(JSONObject message) throws Exception {
        if (!message.has("id") || message.isNull("id")) return null;
        Object id = message.get("id");
        if (!(id instanceof Number) && !(id instanceof String)) return null;
        String key = id.getClass().getName() + ":" + id.toString();
        if (replies.containsKey(key)) return replies.get(key);
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", id);
        try {
            JSONObject result;
            switch (message.optString("method")) {
                case "initialize" -> {
                    // The initialize params, possibly null, reach the tools before server info is
                    // reported.
                    tools.configure(message.optJSONObject("params"));
                    result = new JSONObject().put("protocolVersion", "2024-11-05")
                            .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                            .put("serverInfo", new JSONObject().put("name", tools.serverName()).put("version", tools.serverVersion()))
                            .put("instructions", tools.instructions());
                }
                case "ping" -> result = new JSONObject();
                case "tools/list" -> {
                    JSONObject params = message.optJSONObject("params");
                    JSONArray catalog = tools.catalog();
                    int start = 0;
                    // The cursor is the name of the first tool on the requested page; an unknown
                    // name throws and becomes the -32602 error.
                    String cursor = params == null ? "" : params.optString("cursor");
                    if (!cursor.isEmpty()) {
                        while (start < catalog.length() && !cursor.equals(catalog.getJSONObject(start).getString("name"))) start++;
                        if (start == catalog.length()) throw new IllegalArgumentException("无效工具分页");
                    }
                    JSONArray page = new JSONArray();
                    // Page the catalog so each reply stays within a fixed byte budget.
                    int bytes = 150;
                    int count;
                    for (count = start; count < catalog.length(); count++) {
                        JSONObject tool = catalog.getJSONObject(count);
                        // Starts from 150 bytes for the envelope; each tool adds its UTF-8 JSON
                        // length plus one for a separator. With tools of 3000, 3000 and 2000 bytes
                        // the totals are 3151, 6152 and 8153, so the page holds two and the third
                        // becomes nextCursor.
                        bytes += tool.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                        if (bytes > 7800) break;
                        page.put(tool);
                    }
                    // A first tool that alone exceeds the budget would make paging stall, so it
                    // fails; an empty catalog gives an empty page.
                    if (page.length() == 0 && catalog.length() > 0) throw new IllegalArgumentException("工具描述过长");
                    result = new JSONObject().put("tools", page);
                    // count stops at the first tool that did not fit, and its name is the cursor
                    // for the next request.
                    if (count < catalog.length()) result.put("nextCursor", catalog.getJSONObject(count).getString("name"));
                }
                case "tools/call" -> {
                    // A missing params object or name throws, and the outer catch turns that into
                    // -32602.
                    JSONObject params = message.getJSONObject("params");
                    JSONObject args = params.optJSONObject("arguments");
                    boolean error = false;
                    JSONObject body;
                    try {
                        body = tools.execute(params.getString("name"), args == null ? new JSONObject() : args);
                    } catch (Exception failure) {
                        error = true;
                        body = new JSONObject().put("error", failure instanceof IllegalArgumentException
                                ? failure.getMessage() : "手机操作失败，请检查系统权限和目标应用");
                    }
                    result = new JSONObject().put("isError", error)
                            .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", body.toString())));
                }
                // Unknown methods get -32601 and are cached like any other reply.
                default -> {
                    return remember(key, response.put("error",
                            new JSONObject().put("code", -32601).put("message", "不支持的手机工具协议方法")));
                }
            }
            response.put("result", result);
        } catch (Exception ignored) {
            // Any other exception, including from initialize or tools/list, becomes a -32602
            // error.
            response.put("error", new JSONObject().put("code", -32602).put("message", "手机工具请求参数无效"));
        }
        return remember(key, response);
    }

    private JSONObject remember(String key, JSONObject response) {
        replies.put(key, response);
        // Once past 128 entries the oldest inserted key is evicted, so a retry of a long-past id
        // runs the tool again.
        if (replies.size() > 128) replies.remove(replies.keySet().iterator().next());
        return response;
    }
}
