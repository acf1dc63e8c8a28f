/*
 * Rebuilds an update APK from the installed APK plus a downloaded patch. use() first checks that
 * the feed offers a patch and that the installed file's SHA-256 matches the patch's base hash. It
 * then downloads the patch, reconstructs into a temporary file and moves that file into place;
 * false means one of these checks or the final move failed. reconstruct() streams copy operations
 * into the output while hashing it, and deletes the output unless both size and hash match. The
 * shared Progress is polled throughout, so a cancel aborts hashing or copying with
 * InterruptedIOException.
 */
package cn.ralnolor.xiaozhi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;

final class ApkDelta {
    /**
     * Expected first 8 bytes of a patch. After it come a 4-byte operation count, the operation
     * table, and then the data section.
     */
    private static final long MAGIC=6002528942778761521L;
    /**
     * Each operation is a 1-byte kind, an 8-byte offset and a 4-byte length: 1 + 8 + 4 = 13.
     */
    private static final int OPERATION_BYTES=13;
    private static final int MAX_OPERATIONS=4096;

    static boolean use(OkHttpClient client, GithubUpdateFeed feed,
                       File installed, File cache, File destination,
                       GithubTransport.Progress progress,
                       Runnable onPatchDownloaded) throws Exception {
        GithubUpdateFeed.Delta delta = feed.delta;
        if(delta == null) return false;
        if(!installed.isFile() || !verify(installed,
            delta.baseHash, progress)) return false;
        File patch = new File(cache, delta.hash + ".patch-download");
        File rebuilt = new File(cache, feed.hash + ".delta-rebuild");
        try {
            GithubTransport.download(client, delta.url, delta.hash,
                delta.size, patch, progress);
            // Runs after the patch download returns and before reconstruction starts.
            onPatchDownloaded.run();
            reconstruct(installed, patch, rebuilt, feed.size,
                feed.hash, progress);
            checkCancelled(progress);
            // The destination is replaced by a delete followed by a rename. If either step fails,
            // the method returns false instead of throwing, and the patch is deleted only on
            // success.
            if(destination.exists() && !destination.delete()) return false;
            if(!rebuilt.renameTo(destination)) return false;
            patch.delete();
            return true;
        } finally {
            // Removes the rebuilt file whenever it was not moved, including after exceptions.
            if(rebuilt.isFile()) rebuilt.delete();
        }
    }

    static void reconstruct(File installed, File patch, File destination,
                            long size, String hash,
                            GithubTransport.Progress progress)
      throws Exception {
        UpdatePolicy.metadata(hash, size);
        MessageDigest apkHash = MessageDigest.getInstance("SHA-256");
        boolean completed = false;
        try(RandomAccessFile base=new RandomAccessFile(installed, "r");
            RandomAccessFile delta=new RandomAccessFile(patch, "r");
            RandomAccessFile data=new RandomAccessFile(patch, "r");
            FileOutputStream output=new FileOutputStream(destination)) {
            if(delta.readLong() != MAGIC)
              throw new IOException("invalid update delta");
            int operations = delta.readInt();
            if(operations < 1 || operations > MAX_OPERATIONS)
              throw new IOException("invalid operation count");
            // Data starts after the 12-byte header (8-byte magic plus 4-byte count) and the table;
            // for example, 3 operations give 12 + 39 = 51.
            long dataStart = 12L + operations * (long)OPERATION_BYTES;
            long dataLength = delta.length() - dataStart;
            if(dataLength < 0) throw new IOException("truncated operation table");
            long written = 0;
            byte[] buffer = new byte[32768];
            for(int operation = 0; operation < operations; operation++) {
                int kind = delta.readUnsignedByte();
                long offset = delta.readLong();
                int length = delta.readInt();
                // Kind 0 copies from the installed APK at offset, and kind 1 copies from the data
                // section at dataStart + offset. The checks reject reads past the source's end and
                // any operation that would write beyond the expected size.
                long source = kind == 0 ? base.length() : dataLength;
                if((kind != 0 && kind != 1) || length <= 0 || offset < 0
                  || offset > source - length || length > size - written)
                  throw new IOException("invalid update range");
                RandomAccessFile stream = kind == 0 ? base : data;
                stream.seek(kind == 0 ? offset : dataStart + offset);
                int remaining = length;
                while(remaining > 0) {
                    checkCancelled(progress);
                    int count = Math.min(remaining, buffer.length);
                    stream.readFully(buffer, 0, count);
                    output.write(buffer, 0, count);
                    apkHash.update(buffer, 0, count);
                    remaining -= count;
                }
                written += length;
            }
            // Both the byte count and the SHA-256 of everything written must equal the release
            // metadata; otherwise the finally block deletes the partial output.
            if(written != size || !RemoteProtocol.same(hash,
                RemoteProtocol.hex(apkHash.digest())))
              throw new IOException("reassembled APK does not match the signed release");
            completed = true;
        } finally {
            if(!completed) destination.delete();
        }
    }

    /**
     * Hashes the whole file in 32 KiB reads and checks for cancellation before each chunk is
     * hashed.
     */
    private static boolean verify(File file, String expected,
                                  GithubTransport.Progress progress)
      throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try(FileInputStream input=new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for(int count; (count=input.read(buffer)) != -1;) {
                checkCancelled(progress);
                digest.update(buffer, 0, count);
            }
        }
        return RemoteProtocol.same(expected, RemoteProtocol.hex(
            digest.digest()));
    }

    private static void checkCancelled(GithubTransport.Progress progress)
      throws InterruptedIOException {
        if(progress.cancelled())
          throw new InterruptedIOException("cancelled");
    }
}
