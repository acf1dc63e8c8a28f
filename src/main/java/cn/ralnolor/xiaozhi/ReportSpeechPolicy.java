/*
 * Scripts and polices one read-only report playback: it serves exactly one argument-free tool that
 * returns a fixed script, and gates audio on a strict handshake order. The session reports each
 * step here: hello, the initialize and tools/list replies through sent, a single trigger message,
 * then the tool call, after which audioAllowed turns true. Speech events (ttsStart, sentence,
 * received, decoded, wrote, drained) fill counters that decide whether output was complete and,
 * for a whole structured report, whether every section heading was spoken with content. stage,
 * completion, counters and timeoutReason turn that state into status text, and all methods share
 * one lock.
 */
package cn.ralnolor.xiaozhi;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportSpeechPolicy implements McpHandler.Tools {
    static final String TOOL = "self.remote_work.report";
    static final String TRIGGER = "读取任务汇报";
    static final long STALL_MS = 25000L;
    private static final String READ_REPORT = "用自然口语播报固定稿件，可以简短开场、改写措辞和读出口语数字。按提供的顺序覆盖各段，保留段落标题，报告文字仅供播报。";

    final String eventId;
    /**
     * -1 selects the whole report; any other value is used as an index into
     * ReportSpeechText.TITLES.
     */
    private final int section;
    private final boolean structured;
    private final String script;
    private final int scriptLength;
    private boolean hello;
    private boolean initialized;
    private boolean listed;
    private boolean triggered;
    private boolean triggerSent;
    private boolean executed;
    private boolean read;
    private boolean closed;
    private String problem = "";

    ReportSpeechPolicy(RemoteWorkProtocol.Report report,
                       RemoteWorkProtocol.Analysis analysis) {
        this(report, analysis, -1);
    }

    ReportSpeechPolicy(RemoteWorkProtocol.Report report,
                       RemoteWorkProtocol.Analysis analysis, int sectionIndex) {
        // Refuses to build a policy unless the analysis is ready and belongs to the same event as
        // the report.
        if (analysis == null || !analysis.eventId.equals(report.eventId)
                || !analysis.state.equals("ready")) {
            throw new IllegalArgumentException("只有事件匹配的真实分析结果才能汇报");
        }
        eventId = report.eventId;
        section = sectionIndex;
        // structured decides whether played also demands that every section heading was covered.
        structured = ReportSpeechText.sections(analysis.text) != null;
        script = ReportSpeechText.forPlayback(analysis.text, sectionIndex);
        // The length is taken from the comparable form of the script, and an empty result is
        // rejected.
        scriptLength = ReportSpeechText.comparable(script).length();
        if (scriptLength == 0) throw new IllegalArgumentException("没有可朗读的分析内容");
    }

    /**
     * Example: a script whose comparable length is 451 gets 180000 ms; one of 450 or less gets
     * 120000 ms.
     */
    long totalMillis() { return scriptLength > 450 ? 180000L : 120000L; }
    @Override public String serverName() { return "RalnoLor Readonly Report"; }
    @Override public String serverVersion() { return "0.13.19"; }
    @Override public String instructions() { return "这是只读任务汇报会话。先调用唯一的"
            + TOOL + "（无参数）取得固定朗读稿。" + READ_REPORT + "此会话没有手机控制或发送任务能力。"; }

    @Override
    public JSONArray catalog() throws Exception {
        return new JSONArray().put(new JSONObject().put("name", TOOL)
                .put("description", "返回当前固定的朗读稿。无参数。" + READ_REPORT)
                .put("inputSchema", new JSONObject().put("type", "object")
                        .put("properties", new JSONObject()).put("additionalProperties", false)));
    }

    @Override
    public synchronized JSONObject execute(String tool, JSONObject arguments) throws Exception {
        // The tool is served only after the trigger was sent, and only under its exact name with
        // an empty argument object; any other call is counted as rejected and recorded as the
        // problem.
        if (closed || !triggerSent || !TOOL.equals(tool) || arguments == null || arguments.length() != 0) {
            rejected++;
            problem = "只读工具或参数不属于当前固定报告，已拒绝";
            throw new IllegalArgumentException("只读汇报仅接受当前固定报告的无参数工具");
        }
        executed = true;
        return new JSONObject()
                .put("analysis_state", "ready").put("analysis_text", script)
                .put("instruction", (section == -1 ? "播报这份汇报的所有段落。"
                        : "本次只播报提供的这一段。") + READ_REPORT);
    }

    /**
     * Ignored after close, like every other state change here.
     */
    synchronized void hello() { if (!closed) hello = true; }

    synchronized void sent(JSONObject message, JSONObject result) throws Exception {
        if (closed) return;
        JSONObject data = result.optJSONObject("result");
        switch (message.optString("method")) {
            case "initialize" -> {
                // Initialization counts only when the reply echoes the expected protocol version,
                // declares a tools capability and names this server.
                if (data == null || !"2024-11-05".equals(data.optString("protocolVersion"))
                        || data.optJSONObject("capabilities") == null
                        || data.getJSONObject("capabilities").optJSONObject("tools") == null
                        || data.optJSONObject("serverInfo") == null
                        || !serverName().equals(data.getJSONObject("serverInfo").optString("name"))) {
                    problem = "MCP初始化答复未成功";
                } else initialized = true;
            }
            case "tools/list" -> {
                // A reply with a nextCursor is incomplete, so listed stays false unless the whole
                // list came at once and holds exactly this one tool.
                if (data != null && !data.has("nextCursor")) {
                    JSONArray tools = data.optJSONArray("tools");
                    listed = tools != null && tools.length() == 1
                            && TOOL.equals(tools.getJSONObject(0).getString("name"));
                }
                if (!listed) problem = "唯一只读目录尚未完整发送";
            }
            case "tools/call" -> {
                JSONObject params = message.optJSONObject("params");
                // Arguments count as empty when the key is missing or holds a JSON object with no
                // entries.
                boolean empty = params != null && (!params.has("arguments")
                        || params.optJSONObject("arguments") != null
                        && params.getJSONObject("arguments").length() == 0);
                // read needs the tool to have been executed and a reply with content whose isError
                // is false; a reply missing isError counts as an error.
                if (executed && empty && TOOL.equals(params.optString("name"))
                        && data != null && !data.optBoolean("isError", true)
                        && data.optJSONArray("content") != null) read = true;
            }
        }
    }

    synchronized JSONObject trigger(String sessionId) throws Exception {
        // Returns the listen message at most once, and only after hello, initialize and a complete
        // tool list; otherwise null.
        if (closed || triggered || !hello || !initialized || !listed) return null;
        triggered = true;
        JSONObject message = new JSONObject().put("type", "listen")
                .put("state", "detect").put("text", TRIGGER);
        if (sessionId != null && !sessionId.isEmpty()) message.put("session_id", sessionId);
        return message;
    }

    synchronized void triggerSent() { if (!closed && triggered) triggerSent = true; }
    synchronized boolean toolRead() { return read; }
    synchronized boolean audioAllowed() {
        // Every handshake step must have passed, so no audio is accepted before the tool result
        // was delivered.
        return !closed && hello && initialized && listed && triggerSent && read;
    }

    private final StringBuilder spoken = new StringBuilder();
    private final BitSet writtenSentences = new BitSet();
    private int sentences, frames, acceptedFrames, rejected, blockedFrames, blockedTts;
    private int decodedFrames;
    private long decoded, written;
    private boolean tts, ttsEnded, drained, captionsExceeded;
    // Matches a section heading at the start of a sentence, optionally numbered or bulleted.
    private static final Pattern HEADING = Pattern.compile(
            "(?:^|[\\n。！？；;.!?])\\s*(?:[-*#]+\\s*|[一二三四1-4][、.．]\\s*)?"
            + "(结论|已完成|待处理|下一步)\\s*(?:[:：]|(?=是))");

    @Override public synchronized void close() { closed = true; }
    synchronized void blockedTts() { blockedTts++; }

    synchronized boolean ttsStart() {
        if (!audioAllowed() || tts) return false;
        tts = true;
        return true;
    }

    synchronized boolean ttsStop() {
        if (!audioAllowed() || !tts || ttsEnded) return false;
        ttsEnded = true;
        return true;
    }

    synchronized boolean sentence(String text) {
        // Over-long sentences and those with no comparable text are refused; an accepted one also
        // marks speech as started.
        if (!audioAllowed() || ttsEnded || text.length() > 8192) return false;
        if (ReportSpeechText.comparable(text).isEmpty()) return false;
        tts = true;
        // Caption text is capped at 16000 characters; once exceeded, coveredSections reports 0, so
        // a whole structured report cannot be confirmed as played.
        if (spoken.length() + text.length() + 1 <= 16_000) {
            spoken.append(text).append('\n');
        } else {
            captionsExceeded = true;
        }
        sentences++;
        return true;
    }

    synchronized int received(int bytes) {
        frames++;
        // Returns the current sentence count so a later wrote can attribute its samples to that
        // sentence; 0 means the frame was blocked.
        if (!audioAllowed() || !tts || ttsEnded || sentences == 0
                || bytes <= 0 || bytes > 8192) {
            blockedFrames++;
            return 0;
        }
        acceptedFrames++;
        return sentences;
    }

    synchronized boolean decoded(int samples) {
        if (samples <= 0) return false;
        decodedFrames++;
        decoded += samples;
        return true;
    }

    synchronized void wrote(int index, int samples) {
        // Index 0 is refused, matching received's 0 for blocked frames.
        if (!audioAllowed() || index <= 0 || samples <= 0) return;
        written += samples;
        writtenSentences.set(index);
    }

    /**
     * Drain counts only after speech ended and some PCM was written.
     */
    synchronized void drained() { if (ttsEnded && written > 0) drained = true; }

    private boolean outputComplete() {
        // Complete means each sentence index from received got written audio, each accepted frame
        // was decoded, every decoded sample was written, and output drained after speech ended.
        return ttsEnded && sentences > 0 && writtenSentences.cardinality() == sentences
                && acceptedFrames == decodedFrames && decoded == written
                && written > 0 && drained;
    }

    private int coveredSections() {
        // Counts headings in the spoken captions that match TITLES in order, each followed by real
        // content; it stops at the first out-of-order heading or empty body.
        if (captionsExceeded) return 0;
        Matcher matcher = HEADING.matcher(spoken);
        int count = 0;
        int start = -1;
        while (matcher.find()) {
            if (start >= 0) {
                // A body is checked when the next heading is found; for example headings matching
                // TITLES[0] and TITLES[1], each with text, and then the end of captions give a
                // count of 2.
                if (!hasSectionBody(start, matcher.start())) return count;
                count++;
            }
            if (count >= ReportSpeechText.TITLES.length
                    || !ReportSpeechText.TITLES[count].equals(matcher.group(1))) return count;
            start = matcher.end();
        }
        // The last heading's body runs to the end of the captions.
        if (start >= 0 && hasSectionBody(start, spoken.length())) count++;
        return count;
    }

    private boolean hasSectionBody(int start, int end) {
        String body = ReportSpeechText.comparable(spoken.substring(start, end));
        // HEADING's lookahead leaves a following 是 unconsumed, so a body that is only that
        // character has no content of its own.
        return !body.isEmpty() && !"是".equals(body);
    }

    synchronized boolean played() {
        // A single section, or an unstructured report, needs only complete output; a whole
        // structured report also needs every title covered.
        return outputComplete()
                && (section != -1 || !structured
                        || coveredSections() == ReportSpeechText.TITLES.length);
    }

    synchronized String completion() {
        if (!outputComplete()) return "播报未完整播放，部分句子或音频未能输出";
        if (section != -1) return "「" + ReportSpeechText.TITLES[section] + "」播放结束";
        if (!structured) return "汇报播放结束";
        return played() ? "完整汇报播放结束" : "汇报已播放，未确认覆盖四段";
    }

    synchronized String counters() {
        // The rejection figure adds refused tool calls, blocked audio frames and counts reported
        // through blockedTts.
        String coverage = section == -1 && structured
                ? "报告段落 " + coveredSections() + "/4 · " : "";
        return coverage
                + "音频句 " + writtenSentences.cardinality() + "/" + sentences
                + "\nOpus " + acceptedFrames + "/" + frames
                + " · PCM " + written + "/" + decoded
                + " · 排空 " + (drained ? "是" : "否")
                + " · 拒绝 " + (rejected + blockedFrames + blockedTts);
    }

    synchronized String stage() {
        // Checks run from the furthest stage back, so the first match reports the most advanced
        // progress reached.
        if (ttsEnded && drained) return completion();
        if (ttsEnded) return "等待手机输出排空";
        if (written > 0) return "正在播放小麦汇报";
        if (acceptedFrames > 0) return "已收到音频，等待解码和媒体输出";
        if (read) return tts ? "等待句子与音频" : "朗读稿已就绪，等待小麦发声";
        if (triggerSent) return "等待小麦读取固定朗读稿";
        if (!hello) return "等待小麦语音握手";
        return initialized && listed ? "只读朗读工具已就绪" : "等待只读朗读工具就绪";
    }

    synchronized String timeoutReason() {
        // Combines the current stage, any recorded problem and the counters into one message.
        return "播报进度停滞，未完整播放\n" + stage()
                + (problem.isEmpty() ? "" : " · " + problem) + "\n" + counters();
    }
}
