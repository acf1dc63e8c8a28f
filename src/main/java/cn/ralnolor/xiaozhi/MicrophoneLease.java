/*
 * Tracks one process-wide microphone owner; acquire succeeds only when free, and release clears it
 * only for that same owner object.
 */
package cn.ralnolor.xiaozhi;

final class MicrophoneLease {
    private static Object current;

    static synchronized boolean acquire(Object owner) {
        if (current != null) return false;
        current = owner;
        return true;
    }

    static synchronized boolean held() {
        return current != null;
    }

    static synchronized void release(Object owner) {
        if (current == owner) current = null;
    }
}
