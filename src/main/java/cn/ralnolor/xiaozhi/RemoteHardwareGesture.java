/*
 * Turns plus and minus key events into actions through a small state machine driven by the
 * caller's timestamps. Two plus releases within 400 ms open the latest item. A minus press held
 * for 350 ms, checked by tick, starts a visible capture, directly or after a request and a visible
 * call. Releasing minus before capture cancels. Releasing during capture waits for final text,
 * which is sent only if the target is unchanged and the text is non-blank.
 */
package cn.ralnolor.xiaozhi;

final class RemoteHardwareGesture {
    enum Action {NONE, OPEN_LATEST, REQUEST_VISIBLE_CAPTURE, START_VISIBLE_CAPTURE,
        WAIT_FINAL, SEND_FIXED_TARGET, CANCEL}

    private boolean held;
    private boolean awaitingVisible;
    private boolean recording;
    private boolean finalizing;
    private long plusAt = Long.MIN_VALUE;
    private long minusAt;
    private String target = "";

    Action plusUp(long now) {
        // now >= plusAt rejects a clock that went back. Releases at 1000 and 1350 open the latest
        // item; releases at 1000 and 1500 just make 1500 the new first release.
        if (plusAt != Long.MIN_VALUE && now >= plusAt && now - plusAt <= 400) {
            plusAt = Long.MIN_VALUE;
            return Action.OPEN_LATEST;
        }
        plusAt = now;
        return Action.NONE;
    }

    Action minusDown(long now, String fixedTarget) {
        // A second press while held, or while waiting for final text, is ignored and keeps the
        // original target.
        if (held || finalizing) return Action.NONE;
        RemoteWorkProtocol.hashId(fixedTarget);
        held = true;
        minusAt = now;
        target = fixedTarget;
        return Action.NONE;
    }

    Action tick(long now, boolean visibleReady) {
        // Only acts once per hold, 350 ms after the press, and not while capture is running or
        // already requested.
        if (!held || recording || awaitingVisible || now - minusAt < 350) return Action.NONE;
        if (visibleReady) {
            recording = true;
            return Action.START_VISIBLE_CAPTURE;
        }
        awaitingVisible = true;
        return Action.REQUEST_VISIBLE_CAPTURE;
    }

    Action visible() {
        if (!held || !awaitingVisible) return Action.NONE;
        awaitingVisible = false;
        recording = true;
        return Action.START_VISIBLE_CAPTURE;
    }

    Action minusUp() {
        held = false;
        awaitingVisible = false;
        if (!recording) {
            target = "";
            return Action.CANCEL;
        }
        recording = false;
        finalizing = true;
        return Action.WAIT_FINAL;
    }

    Action finalText(String text, String snapshot) {
        if (!finalizing) return Action.NONE;
        finalizing = false;
        // The snapshot must equal the target captured at press time, so a target that changed
        // during capture cancels instead of sending.
        boolean usable = target.equals(snapshot) && text != null && !text.trim().isEmpty();
        target = "";
        return usable ? Action.SEND_FIXED_TARGET : Action.CANCEL;
    }

    Action cancel() {
        finalizing = false;
        recording = false;
        awaitingVisible = false;
        held = false;
        target = "";
        plusAt = Long.MIN_VALUE;
        return Action.CANCEL;
    }
}
