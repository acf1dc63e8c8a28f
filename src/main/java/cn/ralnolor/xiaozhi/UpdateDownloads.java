package cn.ralnolor.xiaozhi;

import java.util.concurrent.atomic.AtomicBoolean;

/** Allows only one update download at a time. */
final class UpdateDownloads {
    /**
     * Process-wide. Only the caller whose begin() returned true may call end().
     */
    private static final AtomicBoolean active = new AtomicBoolean();

    static boolean begin() {
        return active.compareAndSet(false, true);
    }

    static void end() {
        active.set(false);
    }
}
