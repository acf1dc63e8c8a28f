/*
 * Listens on the microphone for one fixed wake phrase with an offline Vosk recognizer and reports
 * ready, wake or error back on the main thread. Each listen call runs on a single worker thread,
 * which unpacks the bundled model once, reads audio and feeds it to the recognizer until the
 * phrase is heard or the session is superseded. A generation counter shared between the caller and
 * the worker makes cancel and newer listen calls stop older sessions and mute their callbacks.
 * close queues the model release behind any pending work before shutting the worker down.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

final class WakeEngine {
    interface Listener { void ready(); void wake(); void error(); }

    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by listen, cancel and close; a session keeps running and may call back only while its
     * captured number still equals this value.
     */
    private volatile int generation;
    /**
     * Created lazily and only touched on the worker thread, so later sessions reuse the loaded
     * model.
     */
    private Model model;

    WakeEngine(Context context) { this.context = context; }

    void listen(Listener listener) {
        int session = ++generation;
        worker.execute(() -> {
            // Token identifying this session to MicrophoneLease, so release frees only the lease
            // this session took.
            Object owner = new Object();
            boolean owns = false; boolean posted = false; AudioRecord record = null;
            try {
                if (model == null) model = new Model(unpack().getAbsolutePath());
                // The model load can be slow; a cancel or newer listen arriving meanwhile ends
                // this session before the microphone is opened.
                if (session != generation) return;
                // Grammar limited to the wake phrase plus an unknown-word bucket
                Recognizer recognizer = new Recognizer(model, 16000f, "[\"小麦 小麦\",\"[unk]\"]");
                try {
                    int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (min <= 0) throw new IllegalStateException();
                    if (!(owns = MicrophoneLease.acquire(owner))) throw new IllegalStateException();
                    // Buffer is at least 1600*2*4 = 12800 bytes, about 400 ms of 16 kHz mono
                    // 16-bit audio, twice the size of each read.
                    record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 1600 * 2 * 4));
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
                    record.startRecording();
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException();
                    // The session check runs on the main thread, so a cancel between posting and
                    // delivery suppresses the callback.
                    ui.post(() -> { if (session == generation) listener.ready(); });
                    // 3200 samples per read, which is 200 ms at 16 kHz.
                    short[] buffer = new short[1600 * 2];
                    while (session == generation) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n <= 0) throw new IllegalStateException();
                        boolean end = recognizer.acceptWaveForm(buffer, n);
                        // A final result carries its words under "text" and a partial one under
                        // "partial", so the key follows the same flag.
                        JSONObject json = new JSONObject(end ? recognizer.getResult() : recognizer.getPartialResult());
                        if (SpeechGate.wake(end ? json.optString("text") : json.optString("partial"))) { posted = true; break; }
                    }
                } finally { recognizer.close(); }
            } catch (Throwable intentional) {
                // Any failure, including a refused microphone lease or a short read, is reported
                // as one error callback.
                ui.post(() -> { if (session == generation) listener.error(); });
            } finally {
                if (record != null) record.release();
                if (owns) MicrophoneLease.release(owner);
            }
            // Posted after the finally block, so the recorder and the lease are already released
            // when the listener hears the wake.
            if (posted) ui.post(() -> { if (session == generation) listener.wake(); });
        });
    }

    void cancel() { generation++; }

    void close() {
        cancel();
        // Queued behind any running session, so the model is closed only after that session stops
        // using it.
        worker.execute(() -> { if (model != null) model.close(); model = null; });
        worker.shutdown();
    }

    /**
     * Extracts the model archive from assets into app storage once; the ready marker is written
     * last, so an interrupted extraction is redone on the next call.
     */
    private File unpack() throws Exception {
        File root = new File(context.getFilesDir(), "wake-cn-0.22");
        File modelDir = new File(root, "vosk-model-small-cn-0.22");
        File ready = new File(root, "ready");
        if (ready.isFile()) return modelDir;
        if (!root.isDirectory() && !root.mkdirs()) throw new IllegalStateException();
        String rootPrefix = root.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("wake-model.zip"))) {
            ZipEntry entry; byte[] data = new byte[32768];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(root, entry.getName());
                // Rejects entries whose path resolves outside the root, such as names containing
                // "../".
                if (!file.getCanonicalPath().startsWith(rootPrefix)) throw new IllegalStateException();
                if (entry.isDirectory()) { if (!file.isDirectory() && !file.mkdirs()) throw new IllegalStateException(); continue; }
                File directory = file.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
                try (FileOutputStream output = new FileOutputStream(file)) {
                    for (int read; (read = zip.read(data)) != -1;) output.write(data, 0, read);
                }
            }
        }
        // Checks two files the model needs before marking extraction complete.
        if (!new File(modelDir, "am/final.mdl").isFile() || !new File(modelDir, "conf/model.conf").isFile()) throw new IllegalStateException();
        if (!ready.createNewFile() && !ready.isFile()) throw new IllegalStateException();
        return modelDir;
    }
}
