/*
 * Runs one voice conversation over a WebSocket in one of three modes, chosen by the factory used:
 * an interactive chat that exposes phone tools, a dictation mode that only collects a transcript,
 * and a report mode driven by a ReportSpeechPolicy that either plays speech or writes it to a
 * cache file. connect registers the session in static state guarded by the class lock and opens
 * the socket, and onOpen sends a JSON hello. Server JSON is parsed on the socket thread but
 * handled on the main thread, where the server hello fixes the output sample rate and starts the
 * speaker or cache thread. A microphone thread streams 60 ms Opus frames between listen start and
 * stop messages, while binary replies pass through a bounded queue to the output thread. Errors
 * reach close through fail or finish; close runs its teardown once and stops timers, socket and
 * threads.
 */
package cn.ralnolor.xiaozhi;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import org.json.JSONObject;

/** One bounded WebSocket session with separate capture and playback paths. */
final class VoiceSession extends WebSocketListener {
    /**
     * Callbacks are delivered on the main thread; state passes a status text, a button label and
     * whether the UI should show the session as listening.
     */
    interface Listener {
        default void dictationDraftChanged(String draft) {}
        default void dictationAwaitingFinal() {}
        default void reportAudioStarted() {}
        void state(String status, String button, boolean listening);
        void transcript(String speaker, String text);
        void silence();
        void turnFinished();
        void ended(String reason);
    }

    private static final int INPUT_RATE = 16000;
    /**
     * 16000 * 60 / 1000 = 960 samples per 60 ms mono frame, matching FRAME_MS announced in the
     * hello.
     */
    private static final int INPUT_FRAME = INPUT_RATE * 60 / 1000;
    private static final int PCM = AudioFormat.ENCODING_PCM_16BIT;
    private static final int FRAME_MS = 60;
    /**
     * Ordinary sessions are registered here under the class lock; while any is present, report
     * preparation is refused.
     */
    private static final Set<VoiceSession> activeConnections = new HashSet<>();
    /**
     * At most one report-caching session; a newly connecting ordinary session finishes it.
     */
    private static VoiceSession preparingReport;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final McpHandler mcp;
    private final DictationPolicy dictation;
    private final ReportSpeechPolicy reportPolicy;
    private final PreparedReportAudio audioCache;
    private final File cacheTarget;
    /**
     * Guards the closed flag together with socket creation and the AudioTrack handoff, so close
     * never acts on a track after it is released.
     */
    private final Object outputLock = new Object();
    private final Runnable reportLimit = this::reportTotalLimit;
    private final Runnable reportTimeout = this::reportTimedOut;
    /**
     * Earliest elapsedRealtime at which reportProgress may pulse again.
     */
    private long nextReportPulse;
    /**
     * Holds at most 120 decoded-to-be packets; an item with null bytes marks the end of a reply,
     * and overflow finishes the session.
     */
    private final ArrayBlockingQueue<Playback> playback = new ArrayBlockingQueue<>(120);
    private volatile WebSocket socket;
    private volatile Thread player;
    private volatile AudioRecord activeInput;
    private AudioTrack activeOutput;
    /**
     * Volatile because the microphone and output threads read these while the main thread changes
     * them.
     */
    private volatile boolean closed,recording,dictationListening,dictationStopSent;
    /**
     * Updated on the main thread from handlers, posted callbacks and timers.
     */
    private boolean ready,waiting,playbackEnded,captureActive,dictationReviewElapsed,reportStopping;
    /**
     * Empty until the server hello; report mode skips session filtering and omits session_id while
     * it stays empty.
     */
    private String sessionId = "";
    private int outputRate = 24000;
    private final Runnable timeout = this::sessionTimedOut;
    private final Runnable dictationFinal = this::deliverDictation;
    private final Runnable recordingLimit = this::stopLongRecording;

    /**
     * Set only by startAutomatic; enables the SpeechGate that ends a recording on its own.
     */
    private boolean automatic;

    static synchronized boolean idleForReportPreparation() {
        return activeConnections.isEmpty() && preparingReport == null;
    }

    /**
     * Interactive session; it becomes a report session that plays through the speaker when tools
     * is a ReportSpeechPolicy.
     */
    VoiceSession(Listener listener, McpHandler.Tools tools) { this(listener,tools,null,null,null); }

    static VoiceSession onlyTranscribe(Listener listener) {
        // Dictation session: no McpHandler is created and the hello announces no MCP support.
        return new VoiceSession(listener,null,new DictationPolicy(),null,null);
    }

    static VoiceSession prepareReport(Listener listener, ReportSpeechPolicy policy,
                                      PreparedReportAudio audio, File target) {
        // The policy is passed as the tools argument, so it serves both as the McpHandler's tool
        // source and as reportPolicy.
        return new VoiceSession(listener,policy,null,audio,target);
    }

    private VoiceSession(Listener listener, McpHandler.Tools tools, DictationPolicy dictation,
                         PreparedReportAudio audio, File target) {
        this.listener=listener; this.dictation=dictation; audioCache=audio; cacheTarget=target;
        mcp=dictation==null?new McpHandler(tools):null;
        reportPolicy = tools instanceof ReportSpeechPolicy ? (ReportSpeechPolicy) tools : null;
    }

    /**
     * toggleRecording returns early until the server hello sets ready, so calling this earlier
     * only sets the automatic flag.
     */
    void startAutomatic() { if (reportPolicy != null || dictation != null) return; automatic=true; toggleRecording(); }
    /**
     * True from the moment recording starts until the microphone thread's cleanup has run on the
     * main thread.
     */
    boolean microphoneBusy() { return captureActive; }

    /**
     * Registration must precede socket creation so concurrent sessions see each other; a session
     * already closed does nothing.
     */
    void connect(OkHttpClient client, Request request) {
        boolean start = false;
        VoiceSession replaced=null;
        synchronized (VoiceSession.class) {
            if (closed) return;
            // A caching session starts only when nothing else is connected or preparing, and then
            // claims the preparing slot.
            if (audioCache != null) {
                start = idleForReportPreparation();
                if (start) preparingReport = this;
            } else {
                // An ordinary session always proceeds and takes over from any report preparation.
                activeConnections.add(this); replaced=preparingReport; start=true;
            }
        }
        if (!start) { fail("小麦语音正在使用，暂缓准备汇报"); return; }
        // Finished outside the class lock; its close takes that lock again to deregister itself.
        if (replaced != null) replaced.finish("小麦语音已启用，暂停准备汇报");
        // Because close sets closed under the same lock, either no socket is created after close
        // or close later sees and cancels it.
        synchronized (outputLock) {
            if (closed) return;
            socket=client.newWebSocket(request,this);
        }
        // 12 seconds for the server hello; report sessions use their own re-armable timer instead.
        if (reportPolicy != null) armReportTimeout(12_000);
        else ui.postDelayed(timeout,12_000);
    }

    @Override public void onOpen(WebSocket webSocket, Response response) {
        try {
            // Announces 16 kHz mono Opus in 60 ms frames, the format capture and upload produce.
            JSONObject audio=new JSONObject()
                    .put("format","opus").put("sample_rate",INPUT_RATE).put("channels",1)
                    .put("frame_duration",FRAME_MS);
            if (!webSocket.send(new JSONObject().put("type","hello").put("version",1)
                    .put("features",new JSONObject().put("mcp",dictation==null))
                    .put("transport","websocket").put("audio_params",audio).toString()))
                fail("无法发送语麦握手消息");
            else if (reportPolicy != null) listener.state("WebSocket已建立，hello已发送；等待服务端hello",
                    "停止", false);
        } catch (Exception e) { fail("无法建立语音会话"); }
    }

    @Override public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            // Parsing happens on the socket thread so malformed JSON fails early; all state
            // changes happen on the main thread.
            ui.post(() -> handle(message));
        } catch (Exception e) { fail("语麦返回了无法识别的消息"); }
    }

    private void handle(JSONObject message) {
        if (closed) return;
        String type = message.optString("type");
        // After the handshake, dictation drops messages carrying a different session_id; messages
        // without one still pass.
        if (dictation != null && ready && message.has("session_id")
                && !sessionId.equals(message.optString("session_id"))) return;
        // Any error or alert ends a dictation session at once.
        if (dictation != null && ("error".equals(type) || "alert".equals(type))) {
            finish("小麦云提示语音会话不可用，请检查设备绑定或重试");
            return;
        }
        if (dictation != null && !dictation.permits(type)) return;
        // Report mode filters the same way but only once a non-empty session id is known.
        if (reportPolicy != null && ready && message.has("session_id")
                && !sessionId.isEmpty() && !sessionId.equals(message.optString("session_id"))) return;
        String text = message.optString("text");
        switch (type) {
            case "hello": {
                // Only the first hello is used; repeats are ignored.
                if (ready) break;
                JSONObject params = message.optJSONObject("audio_params");
                // A missing audio_params or sample_rate falls back to 24000.
                outputRate = params == null ? 24000 : params.optInt("sample_rate", 24000);
                // Anything other than the websocket transport or one of the five listed sample
                // rates ends the session.
                if (!"websocket".equals(message.optString("transport"))
                        || (outputRate != 8000 && outputRate != 12000 && outputRate != 16000
                        && outputRate != 24000 && outputRate != 48000)) {
                    finish("语麦返回了不支持的语音格式");
                    break;
                }
                sessionId = message.optString("session_id");
                ready = true;
                ui.removeCallbacks(timeout);
                // Dictation starts the microphone straight away; the other modes start the output
                // thread and wait for user or policy.
                if (dictation != null) toggleRecording();
                else {
                    // With a cache present, decoded audio is written to the cache file instead of
                    // the speaker.
                    player=audioCache == null ? new Thread(this::play,"xiaozhi-speaker")
                            : new Thread(this::cacheReport,"xiaozhi-report-cache");
                    player.start();
                    if (reportPolicy != null) {
                        // After its hello the policy may already send the trigger; the 15 s timer
                        // covers the wait in between.
                        reportPolicy.hello(); armReportTimeout(15_000); reportTrigger(); reportState();
                    } else listener.state("已连接","开始说话",true);
                }
                break;
            }
            case "stt": {
                if (reportPolicy != null) break;
                if (dictation == null) {
                    // Interactive mode shows the user's recognised words; empty text is skipped.
                    if (!text.isEmpty()) listener.transcript("你", text);
                    break;
                }
                // accept is told whether audio has actually been uploaded and whether stop was
                // sent; each accepted update restarts the debounce.
                if (dictation.accept(message,sessionId,
                        ready && dictationListening,dictationStopSent)) {
                    listener.dictationDraftChanged(dictation.draft());
                    scheduleDictationResult();
                    if (dictationReviewElapsed) offerDictationReview();
                }
                break;
            }
            case "tts": {
                // When the policy withholds audio, tts messages are only counted, so no playback
                // state changes.
                if (reportPolicy != null && !reportPolicy.audioAllowed()) {
                    reportPolicy.blockedTts(); reportState(); break;
                }
                String state = message.optString("state");
                if ("start".equals(state)) {
                    // Clearing recording makes the microphone loop exit, after which that thread
                    // sends listen stop.
                    recording=false;
                    ui.removeCallbacks(recordingLimit);
                    waiting=true; ui.removeCallbacks(timeout);
                    if (reportPolicy != null) {
                        if (reportPolicy.ttsStart()) armReportTimeout(ReportSpeechPolicy.STALL_MS);
                        reportState();
                    } else {
                        // Interactive replies get 90 seconds before the session is ended.
                        ui.postDelayed(timeout,90_000);
                        listener.state("语麦正在回复","正在播放…",false);
                    }
                } else if ("sentence_start".equals(state) && !text.isEmpty()) {
                    if (reportPolicy != null) { if (reportPolicy.sentence(text)) {
                        armReportTimeout(ReportSpeechPolicy.STALL_MS); reportState(); } }
                    else listener.transcript("语麦", text);
                } else if ("stop".equals(state)) {
                    if (reportPolicy != null) {
                        // The policy decides whether this stop ends the report; reportStopping
                        // then lets a server-side close pass without finishing the session.
                        if (!reportPolicy.ttsStop()) break;
                        reportStopping=true; armReportTimeout(ReportSpeechPolicy.STALL_MS); reportState();
                    }
                    // The null-bytes item tells the output thread the reply is complete once
                    // earlier audio is consumed.
                    enqueue(new Playback(null,0));
                }
                break;
            }
            case "mcp":
                try {
                    // Report mode accepts the payload either as a JSON string or as an object.
                    JSONObject request = reportPolicy != null && message.get("payload") instanceof String
                            ? new JSONObject((String)message.get("payload"))
                            : message.getJSONObject("payload");
                    if (reportPolicy != null && "tools/call".equals(request.optString("method"))) {
                        JSONObject params = request.optJSONObject("params");
                        // A tools/call needs a params object, and arguments, if present, must be
                        // an object; otherwise the report ends.
                        if (params == null || params.has("arguments")
                                && params.optJSONObject("arguments") == null) {
                            finish("只读工具参数格式无效，未播放或执行其他工具"); break;
                        }
                    }
                    // A tool call during an interactive reply restarts the 90 second reply
                    // deadline.
                    if (reportPolicy == null && waiting
                            && "tools/call".equals(request.optString("method"))) {
                        ui.removeCallbacks(timeout); ui.postDelayed(timeout,90_000);
                    }
                    // Captured before dispatch so the callback can tell whether this call started
                    // a tool read.
                    final boolean readingTool = reportPolicy != null && reportPolicy.toolRead();
                    mcp.dispatch(request, result -> {
                        if (closed) return;
                        JSONObject response = new JSONObject().put("type","mcp").put("payload",result);
                        // The response always carries session_id outside report mode, and in
                        // report mode only once one is known.
                        if (reportPolicy == null || !sessionId.isEmpty())
                            response.put("session_id", sessionId);
                        if (!socket.send(response.toString())) {
                            finish("手机工具结果发送失败，请重新连接");
                        } else if (reportPolicy != null) {
                            reportPolicy.sent(request, result); reportTrigger();
                            // The read phase gets 20 seconds when this call switched toolRead from
                            // false to true.
                            if (!readingTool && reportPolicy.toolRead())
                                armReportTimeout(20_000);
                            reportState(); }
                    });
                } catch (Exception | LinkageError e) {
                    if (reportPolicy != null) finish("只读MCP握手或工具答复失败（"
                            + e.getClass().getSimpleName() + "），未放行音频");
                    else Log.w("RalnoLorPhone", "mcp result=invalid_message");
                }
                break;
            default:
                break;
        }
    }

    @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Dictation never plays audio, so binary frames are dropped.
        if (dictation != null) return;
        ui.post(() -> {
            if (closed || !ready) return;
            if (reportPolicy != null) {
                // The policy maps the packet to a sentence index, and 0 means the packet is
                // dropped; an accepted packet re-arms the stall timer.
                int sentence=reportPolicy.received(bytes.size());
                if (sentence != 0 && enqueue(new Playback(bytes.toByteArray(), sentence)))
                    reportProgress();
            }
            else if (bytes.size() <= 8192) enqueue(new Playback(bytes.toByteArray(), 0));
        });
    }

    private void reportTrigger() {
        try {
            if (reportPolicy == null) return;
            // A null payload means the policy has no trigger to send yet.
            JSONObject payload = reportPolicy.trigger(sessionId);
            if (payload == null) return;
            if (!socket.send(payload.toString())) {
                finish("只读汇报短触发发送失败，未开始收音");
                return;
            }
            reportPolicy.triggerSent();
            // After the trigger, the reply must begin within 30 seconds, and the whole report is
            // capped at the policy's total duration.
            waiting=true; ui.removeCallbacks(timeout); armReportTimeout(30_000);
            ui.postDelayed(reportLimit,reportPolicy.totalMillis());
            reportState();
        } catch (Exception | LinkageError e) {
            finish("只读汇报触发失败（" + e.getClass().getSimpleName() + "），未开始收音");
        }
    }

    /**
     * Keeps a single pending report deadline; each call replaces the previous one.
     */
    private void armReportTimeout(long millis) {
        if (closed || reportPolicy == null) return;
        ui.removeCallbacks(reportTimeout);
        ui.postDelayed(reportTimeout,millis);
    }
    private void reportTimedOut() { if (reportPolicy != null) finish(reportPolicy.timeoutReason()); }
    private void reportTotalLimit() {
        // The limit is shown in whole seconds, so 90000 ms reads as 90.
        if (reportPolicy != null) finish("汇报达到" + reportPolicy.totalMillis() / 1_000
                + "秒总时限，未确认完整播放\n" + reportPolicy.counters());
    }

    private void reportProgress() {
        if (closed || reportPolicy == null) return;
        long now = SystemClock.elapsedRealtime();
        // Pulses at most every 2 seconds; each one pushes the stall deadline out again.
        if (now < nextReportPulse) return;
        nextReportPulse = now + 2_000;
        armReportTimeout(ReportSpeechPolicy.STALL_MS); reportState();
    }
    private void reportState() {
        if (reportPolicy == null) return;
        // Posted so the label reads the policy after the current handler finishes.
        ui.post(() -> { if (!closed) listener.state(reportPolicy.stage() + "\n"
                + reportPolicy.counters(),"停止",false); });
    }

    private boolean enqueue(Playback item) {
        if (playback.offer(item)) return true;
        finish("播放缓冲已满，请重新连接"); return false;
    }

    /**
     * Once the report is stopping, the server may close the socket while remaining audio is still
     * played or cached.
     */
    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        ui.post(() -> { if (!reportStopping) finish("语麦连接已关闭"); });
    }

    @Override public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
        ui.post(() -> { if (!reportStopping) finish(response == null
                ? "语麦连接中断，请检查网络后重试"
                : "语麦连接失败（HTTP " + response.code() + "）"); });
    }

    /**
     * Acts as start and stop button; ignored in report mode, before the handshake and while a
     * reply is pending.
     */
    void toggleRecording() {
        if (reportPolicy != null) return;
        if (closed || !ready || waiting) return;
        if (recording) {
            // Stopping only clears the flag; the microphone thread uploads its last frame, sends
            // listen stop and then releases the device.
            recording=false; waiting=true; ui.removeCallbacks(recordingLimit);
            listener.state(dictation==null
                            ? "正在等待语麦回复" : "正在等待小麦转写…",
                    "请稍候…",false);
            // The reply or final transcript must arrive within 30 s (interactive) or 25 s
            // (dictation).
            ui.postDelayed(timeout,dictation==null ? 30_000 : 25_000);
            return;
        }
        // captureActive stays true until capture's cleanup, which keeps finishTurn and dictation
        // delivery from running early.
        recording=true; captureActive=true; playbackEnded=false;
        if (dictation == null) listener.state("正在录音","结束并发送",true);
        else listener.state("已连接小麦云，正在开启麦克风…","请稍候…",false);
        // Recording is capped at 60 seconds in interactive mode and 90 in dictation.
        ui.postDelayed(recordingLimit, dictation == null ? 60_000 : 90_000);
        new Thread(this::capture,"xiaozhi-microphone").start();
    }

    private void stopLongRecording() {
        if (closed || !recording) return;
        if (dictation != null) {
            // Dictation discards the over-long recording and ends the session; interactive mode
            // sends it as if stopped by hand.
            finish("收音已到90秒上限，已取消本次录音。可分次口述或输入文字。");
        }
        else toggleRecording();
    }

    private void sessionTimedOut() {
        if (dictation == null) finish("语麦响应超时，请重新连接");
        else finish(waiting ? "最终转写未返回。可重试或核对已有文字。"
                : "连接小麦云超时，请检查网络后重试。");
    }

    private void capture() {
        AudioRecord audioRecord = null;
        // A fresh owner per capture, so the lease is released only by the capture that took it.
        Object owner = new Object();
        boolean acquired = false;
        try {
            acquired = MicrophoneLease.acquire(owner);
            if (!acquired && dictation != null) {
                fail("麦克风仍被其他录音使用，请结束录音后重试");
                return;
            }
            // Outside dictation a busy microphone falls into the generic failure message below.
            if (!acquired) throw new IOException();
            int bufferBytes = AudioRecord.getMinBufferSize(INPUT_RATE,
                    AudioFormat.CHANNEL_IN_MONO, PCM);
            if (bufferBytes <= 0) throw new IOException();
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, INPUT_RATE,
                    AudioFormat.CHANNEL_IN_MONO, PCM, Math.max(bufferBytes, INPUT_FRAME * 4));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException();
            OpusEncoder encoder = new OpusEncoder(
                    INPUT_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setComplexity(3);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IOException();
            // Published only in dictation, so close can stop the recorder and unblock a pending
            // read.
            if (dictation != null) activeInput = audioRecord;
            // Re-checked after the slow setup so a session closed meanwhile sends no listen start.
            if (closed) return;
            sendListen("start");
            if (dictation != null) ui.post(() -> {
                if (!closed && recording) listener.state("正在收音，讲完后点“结束收音”",
                        "结束收音", true);
            });
            short[] pcm = new short[INPUT_FRAME];
            // 1276 bytes is the largest single Opus packet the encoder is allowed to write here.
            byte[] opus = new byte[1276];
            int offset = 0;
            SpeechGate recordingGate = new SpeechGate();
            // At least one full frame is uploaded even if recording stops at once
            boolean firstFramePending = true;
            boolean gateFired = false;
            // The first frame is always completed, so a stop right after start still sends audio.
            while (!closed && (recording || firstFramePending)) {
                // Reads may return fewer samples than asked; offset accumulates until a full
                // 960-sample frame is ready.
                int read = audioRecord.read(pcm, offset, INPUT_FRAME - offset);
                if (read <= 0) throw new IOException();
                offset += read;
                if (offset == INPUT_FRAME) {
                    // The gate decides once per recording: a negative result reports silence, a
                    // positive one stops the recording as if tapped.
                    if (automatic && !gateFired) {
                        int result = recordingGate.accept(pcm); if (result != 0) {
                            gateFired=true; ui.post(() -> {
                                if (!closed && result < 0) listener.silence();
                                else if (!closed && recording) toggleRecording();
                            });
                        }
                    }
                    upload(encoder,pcm,opus); offset = 0; firstFramePending = false;
                }
            }
            if (!closed && dictation != null && offset > 0) {
                // Dictation pads a partial last frame with zeros, e.g. 500 samples read leaves 460
                // zeros, so trailing speech is sent.
                Arrays.fill(pcm, offset, INPUT_FRAME, (short) 0);
                upload(encoder,pcm,opus);
            }
            audioRecord.stop();
            if (!closed) {
                // Set before stop is sent so transcript updates arriving afterwards are judged as
                // final.
                if (dictation != null) dictationStopSent = true;
                sendListen("stop");
            }
        } catch (Exception e) {
            fail("录音或语音上传失败，请检查麦克风权限和网络");
        } finally {
            // Cleanup runs in this order whether the loop ended normally or failed: hide the
            // recorder, release it, then free the lease.
            if (dictation != null) activeInput = null;
            if (audioRecord != null) audioRecord.release();
            if (acquired) MicrophoneLease.release(owner);
            ui.post(() -> {
                captureActive = false;
                // Interactive mode may now end the turn if playback is done; dictation starts the
                // result debounce and a 2.6 s review check.
                if (dictation == null) finishTurn();
                else {
                    scheduleDictationResult();
                    if (dictationStopSent && !closed) ui.postDelayed(
                            this::offerDictationReview, 2_600);
                }
            });
        }
    }

    String dictationDraft() { return dictation == null ? "" : dictation.draft(); }

    private void upload(OpusEncoder encoder, short[] pcm, byte[] opus) throws Exception {
        int size = encoder.encode(pcm, 0, INPUT_FRAME, opus, 0, opus.length);
        // Fails the upload when more than 64000 bytes are already queued on the socket, rather
        // than letting delay grow.
        if (socket.queueSize() > 64_000
                || !socket.send(ByteString.of(opus, 0, size))) throw new IOException();
        // Marks that audio really reached the socket, which makes later stt updates acceptable as
        // dictation text.
        if (dictation != null) dictationListening=true;
    }

    private void scheduleDictationResult() {
        // Debounce: each call cancels the pending delivery and re-posts it 1.2 s later only when
        // capture ended, stop was sent and the policy is ready.
        ui.removeCallbacks(dictationFinal);
        if (!closed && !captureActive && dictationStopSent && dictation.ready())
            ui.postDelayed(dictationFinal, 1_200);
    }

    private void offerDictationReview() {
        if (closed || captureActive || !dictationStopSent) return;
        dictationReviewElapsed = true;
        // When some draft exists but the policy is not yet ready, the listener is told a final
        // transcript is still awaited.
        if (!dictation.ready() && !dictation.draft().isEmpty()) {
            listener.dictationAwaitingFinal();
        }
    }

    private void deliverDictation() {
        if (closed || captureActive || !dictationStopSent || !dictation.ready()) return;
        String text = dictation.draft();
        // Closes first so the session is finished before the listener receives the text.
        close(); listener.transcript("你", text);
    }

    private void sendListen(String state) throws Exception {
        JSONObject message = new JSONObject().put("type","listen")
                .put("state",state).put("session_id",sessionId);
        // Only start carries the manual mode, so the server waits for an explicit stop.
        if ("start".equals(state)) message.put("mode","manual");
        if (!socket.send(message.toString())) throw new IOException();
    }

    private void play() {
        AudioTrack audioTrack = null;
        try {
            int bytes = AudioTrack.getMinBufferSize(outputRate,
                    AudioFormat.CHANNEL_OUT_MONO,PCM);
            if (bytes <= 0) throw new IOException();
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,outputRate,
                    AudioFormat.CHANNEL_OUT_MONO,PCM,bytes,AudioTrack.MODE_STREAM);
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException();
            OpusDecoder decoder = new OpusDecoder(outputRate,1);
            // Room for a 120 ms frame, the longest Opus frame; at 24000 Hz that is 2880 samples.
            int maxFrame = outputRate * 120 / 1_000;
            short[] frame = new short[maxFrame];
            long written = 0, nextProgressPost = 0;
            // Published under the lock so close can pause and flush a playing track, and so a
            // closed session never starts one.
            synchronized(outputLock){ if(closed) return; activeOutput=audioTrack; audioTrack.play(); }
            while (!closed) {
                // Polling with a timeout lets the loop notice closed even when no audio arrives.
                Playback item = playback.poll(1,TimeUnit.SECONDS);
                if (item == null) continue;
                if (item.bytes == null) {
                    // End of a reply: wait until everything written has been heard
                    while(!closed&&(audioTrack.getPlaybackHeadPosition()&0xffffffffL)<written)
                        Thread.sleep(20);
                    ui.post(() -> { if (reportPolicy != null) reportPolicy.drained();
                        playbackEnded=true; finishTurn(); });
                    continue;
                }
                int samples = decoder.decode(item.bytes,0,item.bytes.length,frame,0,maxFrame,false);
                // The report policy rejects decoded frames it does not count as valid audio, which
                // ends the session.
                if (reportPolicy != null && !reportPolicy.decoded(samples)) {
                    throw new IOException("empty report audio");
                }
                int offset=0;
                while(offset<samples&&!closed){
                    int accepted=audioTrack.write(frame,offset,samples-offset);
                    // write may accept only part of the frame; the loop continues from the
                    // returned offset.
                    if(accepted<=0) throw new IOException(); offset+=accepted;
                    boolean firstAccepted = written == 0;
                    written+=accepted;
                    if (reportPolicy != null) {
                        reportPolicy.wrote(item.sentence,accepted);
                        long now = SystemClock.elapsedRealtime();
                        // Progress is posted at most every 2 seconds; the very first write of the
                        // session is always posted and reports that audio started.
                        if (!firstAccepted && now < nextProgressPost) continue;
                        nextProgressPost = now + 2_000;
                        ui.post(() -> { if (!closed) { if (firstAccepted) listener.reportAudioStarted();
                            reportProgress(); } });
                    }
                }
            }
        } catch (Exception | LinkageError ex) {
            fail(reportPolicy == null
                    ? "语麦语音播放失败，请重新连接"
                    : "只读音频解码或媒体写入失败（"
                    + ex.getClass().getSimpleName() + "），未确认播放完成");
        } finally {
            // Release happens under the lock so it cannot overlap close's pause and flush.
            synchronized(outputLock){activeOutput=null; if(audioTrack!=null) audioTrack.release();}
        }
    }

    boolean finishingPreparedAudio () {
        // True while a caching report is finishing after the server's stop and not yet closed.
        return audioCache != null && reportStopping && !closed;
    }

    private void cacheReport() {
        // The writer is closed on every exit; only a successful publish keeps the file.
        try (PreparedReportAudio.Writer writer=audioCache.begin(cacheTarget,outputRate)) {
            OpusDecoder decoder=new OpusDecoder(outputRate,1);
            int maxFrame=outputRate*120/1_000;
            short[] frame=new short[maxFrame];
            while(!closed){
                Playback item=playback.poll(1,TimeUnit.SECONDS);
                if(item==null) continue;
                // The end marker closes the report: the policy is told everything was drained and
                // the loop stops.
                if(item.bytes == null) { reportPolicy.drained(); break; }
                int samples=decoder.decode(item.bytes,0,item.bytes.length,frame,0,maxFrame,false);
                if(!reportPolicy.decoded(samples)) throw new IOException("empty report audio");
                writer.write(frame,samples); reportPolicy.wrote(item.sentence,samples);
            }
            // A closed session returns without publishing, leaving the partial file unpublished.
            if(closed) return;
            // The file is published only if the policy confirms the report was played in full.
            if(!reportPolicy.played()||!writer.publish()) throw new IOException("incomplete report audio");
            audioCache.prune();
            ui.post(() -> { playbackEnded=true; finishTurn(); });
        } catch(Exception|LinkageError e) { if(!closed) fail("汇报音频尚未准备完整"); }
    }

    private void finishTurn() {
        // A turn ends only after both the microphone thread has finished and the reply has
        // drained; report sessions close after their single turn.
        if (closed || captureActive || !playbackEnded) return;
        waiting=false; playbackEnded=false; ui.removeCallbacks(timeout);
        if (reportPolicy == null) listener.state("已连接","开始说话",true);
        else listener.state(reportPolicy.stage() + "\n" + reportPolicy.counters(),"停止",false);
        listener.turnFinished();
        if (reportPolicy != null) close();
    }

    void close() {
        // closed is set under outputLock, so a second call returns at once; report mode pauses and
        // flushes the track to cut audio immediately.
        synchronized(outputLock){ if(closed) return; closed=true;
            if(reportPolicy != null && activeOutput != null) {
                try { activeOutput.pause(); activeOutput.flush(); }
                catch (IllegalStateException ignored) {} }
        }
        if (mcp != null) mcp.close();
        // Drops all pending timers and posted work; any finish that still runs sees closed and
        // does nothing.
        recording=false; ui.removeCallbacksAndMessages(null);
        if (socket != null) socket.cancel();
        // Deregistering frees the slot so report preparation can run again.
        synchronized (VoiceSession.class) {
            if (preparingReport == this) preparingReport = null;
            activeConnections.remove(this);
        }
        AudioRecord input = activeInput;
        // Stopping the recorder unblocks a dictation read so the microphone thread can exit.
        if (input != null) try { input.stop(); } catch (Exception ignored) {}
        // Interrupts the output thread out of its poll or drain sleep.
        if (player != null) player.interrupt();
        playback.clear();
    }

    /**
     * Worker threads and early handshake paths hand termination to the main thread through this.
     */
    private void fail(String reason) { ui.post(() -> finish(reason)); }

    private void finish(String reason) {
        // Only the first reason reaches the listener; later calls see closed.
        if (closed) return;
        close(); listener.ended(reason);
    }

    /**
     * bytes is one Opus packet or null for end of reply; sentence is the policy's index, 0 outside
     * report mode.
     */
    private static final class Playback {
        final byte[] bytes;
        final int sentence;
        Playback(byte [] bytes,int sentence){this.bytes=bytes;this.sentence=sentence;}
    }
}
