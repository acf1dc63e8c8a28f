/*
 * Buffers outgoing frames until a consumer blocked in take picks them up; close empties the buffer
 * and wakes waiters, which then get null. Movement frames are capped at MAX_MOVES and expire after
 * MOVE_MAX_AGE_MS, and when all slots are full the oldest movement frame makes room.
 */
package cn.ralnolor.xiaozhi;

import java.util.ArrayDeque;
import java.util.Iterator;

/** A bounded send queue where stale or excess movement frames are dropped first. */
final class WifiSendQueue {
    interface Clock { long now(); }
    private static final int MAX_FRAMES = 96;
    private static final int MAX_MOVES = 3;
    private static final long MOVE_MAX_AGE_MS = 100L;

    private final Clock clock;
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private int moves;
    private boolean closed;

    WifiSendQueue(Clock clock) { this.clock = clock; }

    synchronized boolean offer(byte[] bytes) {
        if (closed) return false;
        long now = clock.now();
        discardExpiredMoves(now);
        Frame frame = new Frame(bytes, now);
        // A fourth movement frame pushes out the oldest queued one, so no more than three are ever
        // waiting.
        if (moves == MAX_MOVES && frame.move) discardOldestMove();
        // When all 96 slots hold non-movement frames, nothing is evicted: a new movement frame is
        // dropped but reported as accepted, while any other frame is refused with false.
        if (frames.size() == MAX_FRAMES && !discardOldestMove()) return frame.move;
        frames.addLast(frame);
        if (frame.move) moves++;
        notifyAll();
        return true;
    }

    synchronized byte[] take() throws InterruptedException {
        while (!closed) {
            // Expiry is checked again on every take, so a movement frame offered at t=0 and still
            // queued at t=100 is dropped rather than returned.
            discardExpiredMoves(clock.now());
            Frame frame = frames.pollFirst();
            if (frame != null) {
                if (frame.move) moves--;
                return frame.bytes;
            }
            wait();
        }
        return null;
    }

    synchronized void close() {
        closed = true;
        frames.clear();
        moves = 0;
        notifyAll();
    }

    private boolean discardOldestMove() {
        Iterator<Frame> iterator = frames.iterator();
        while (iterator.hasNext()) if (iterator.next().move) {
            iterator.remove();
            moves--;
            return true;
        }
        return false;
    }

    private void discardExpiredMoves(long now) {
        if (moves == 0) return;
        Iterator<Frame> iterator = frames.iterator();
        while (iterator.hasNext()) {
            Frame frame = iterator.next();
            if (frame.move && now - frame.enqueued >= MOVE_MAX_AGE_MS) {
                iterator.remove();
                moves--;
            }
        }
    }

    private static final class Frame {
        final byte[] bytes;
        final long enqueued;
        final boolean move;
        Frame(byte[] bytes, long enqueued) {
            this.bytes = bytes;
            this.enqueued = enqueued;
            // Movement frames are recognised by shape alone: exactly six bytes, with first byte 2
            // and second byte 0xF4.
            move = bytes.length == 6 && bytes[0] == 2 && (bytes[1] & 0xff) == 0xF4;
        }
    }
}
