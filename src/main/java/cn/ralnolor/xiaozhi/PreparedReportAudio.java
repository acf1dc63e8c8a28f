/*
 * Caches synthesized report speech as WAV files under "report-voice" in the cache directory.
 * target derives a file name from the report, its ready analysis text and the TTS fingerprint.
 * begin opens a Writer that streams 16-bit PCM into a temporary .part file, and publish adds the
 * header and renames it into place. ready decides whether a cached file may be reused, and prune
 * keeps at most three of them.
 */
package cn.ralnolor.xiaozhi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class PreparedReportAudio {

    /**
     * Files older than this are neither reused nor kept by prune.
     */
    private static final long MAX_AGE_MS = 12L * 60 * 60 * 1000; // 12 h
    /**
     * Caps the PCM data bytes; at 24000 Hz mono 16-bit that is 48000 bytes per second, about 250
     * seconds.
     */
    private static final long MAX_BYTES = 12_000_000L;
    private static final int WAV_HEADER = 44;

    private final File directory;

    PreparedReportAudio(File cacheDir) { directory = new File(cacheDir, "report-voice"); }

    File target(RemoteWorkProtocol.Report report, RemoteWorkProtocol.Analysis analysis,
                String ttsFingerprint) {
        // Null means there is nothing to cache: either no ready analysis for this exact event, or
        // no TTS fingerprint.
        if (analysis == null || !analysis.state.equals("ready") || !analysis.eventId.equals(report.eventId)
                || ttsFingerprint.isEmpty()) return null;
        // A change to the version tag, report key, text or voice fingerprint produces a different
        // name, so stale audio is never matched. The name is 64 hex digits.
        String source = "wav-v1\n" + report.key() + "\n" +
            analysis.text + "\n" + ttsFingerprint;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(64);
            for (byte value : hash) {
                id.append(Character.forDigit((value & 0xff) >>> 4, 16));
                id.append(Character.forDigit(value & 0x0f, 16));
            }
            return new File(directory, id + ".wav");
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static boolean ready(File audio) {
        // A usable file holds some data past the 44-byte header, at most MAX_BYTES of data, and
        // was written within 12 hours.
        return audio != null && audio.isFile() && audio.length() > WAV_HEADER &&
            audio.length() <= MAX_BYTES + WAV_HEADER &&
            System.currentTimeMillis() - audio.lastModified() <= MAX_AGE_MS;
    }

    Writer begin(File target, int sampleRate) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache unavailable");
        return new Writer(target, sampleRate);
    }

    void prune() {
        File[] entries = directory.listFiles();
        if (entries == null) return;
        // Sorting newest first makes the three kept ready files the most recent. Invalid WAVs and
        // the fourth and later ones are deleted, and .part files only once they pass the age
        // limit, so a writer in progress keeps its file.
        Arrays.sort(entries, (left, right) ->
            Long.compare(right.lastModified(), left.lastModified()));
        int kept = 0;
        for (File entry : entries) {
            if (entry.getName().endsWith(".wav")) {
                if (!ready(entry) || ++kept > 3) entry.delete();
            } else if (entry.getName().endsWith(".part")) {
                if (System.currentTimeMillis() - entry.lastModified() > MAX_AGE_MS) entry.delete();
            }
        }
    }

    /**
     * Meant for try-with-resources: close always deletes the temporary file, which after a
     * successful publish no longer exists under that name.
     */
    static final class Writer implements AutoCloseable {
        private final File target;
        private final File temp;
        private final RandomAccessFile file;
        private final int rate;
        private byte[] buffer = new byte[0];
        private long bytes;
        private boolean closed;

        Writer(File target, int sampleRate) throws IOException {
            this.target = target;
            rate = sampleRate;
            // Creating the temp file beside the target keeps the final rename within one
            // directory.
            temp = File.createTempFile("voice-", ".part", target.getParentFile());
            try { file = new RandomAccessFile(temp, "rw"); }
            catch (IOException e) { temp.delete(); throw e; }
        }

        void write(short[] pcm, int count) throws IOException {
            int length = count * 2;
            // Rejects empty writes and any write that would push the data past MAX_BYTES.
            if (length <= 0 || bytes + length > MAX_BYTES) throw new IOException("report audio size");
            if (buffer.length < length) buffer = new byte[length];
            for (int i = 0; i < count; i++) {
                buffer[i * 2] = (byte) pcm[i];
                buffer[i * 2 + 1] = (byte) (pcm[i] >>> 8);
            }
            // The first write skips the 44 header bytes, which publish fills in later.
            if (bytes == 0) file.seek(WAV_HEADER);
            file.write(buffer, 0, length);
            bytes += length;
        }

        boolean publish() throws IOException {
            if (bytes == 0) return false;
            file.seek(0);
            // The header describes mono 16-bit PCM with byte rate rate*2 and block align 2; the
            // RIFF size is the data length plus 36.
            file.writeBytes("RIFF"); le32((int) bytes + 36);
            file.writeBytes("WAVEfmt "); le32(16); le16(1); le16(1); le32(rate);
            le32(rate * 2); le16(2); le16(16); file.writeBytes("data"); le32((int) bytes);
            file.close(); closed = true;
            // If a valid file for this name already exists, it is kept and close drops this temp
            // file.
            if (ready(target)) return true;
            if (target.exists() && !target.delete()) return false;
            return temp.renameTo(target);
        }

        private void le16(int value) throws IOException {
            file.writeByte(value); file.writeByte(value >>> 8);
        }

        private void le32(int value) throws IOException { le16(value); le16(value >>> 16); }

        @Override public void close() throws IOException {
            try { if (!closed) file.close(); }
            finally { temp.delete(); }
        }
    }
}
