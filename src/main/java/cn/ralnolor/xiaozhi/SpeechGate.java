package cn.ralnolor.xiaozhi;

/** Energy-based voice gate that detects the start and end of an utterance frame by frame. */
final class SpeechGate {
    private double floor = 120.0;
    private int frames;
    private int voiceFrames;
    private int quietFrames;
    private boolean started;

    /** Returns 1 for end of speech, -1 for timeout without speech, otherwise 0. */
    int accept(short[] audio) {
        double total = 0.0;
        // Each square is at most 32768² = 1073741824, which still fits in an int before widening
        // to double.
        for (short value : audio) total += value * value;
        double level = Math.sqrt(total / audio.length);
        frames++;
        // Voice means at least 450 RMS and more than three times the noise floor.
        boolean voice = level > Math.max(450.0, floor * 3.0);
        // The floor follows only quiet frames before speech starts, at 5% weight per frame.
        if (!started && !voice) floor = floor * 0.95 + level * 0.05;
        // Two voiced frames in a row start speech; a quiet frame before that resets the count.
        if (voice) { voiceFrames++; quietFrames = 0; if (voiceFrames >= 2) started = true; }
        else { quietFrames++; if (!started) voiceFrames = 0; }
        // 300 frames without speech time out; after speech starts, 20 quiet frames or 750 total
        // frames end it.
        if (!started && frames >= 300) return -1;
        if (started && (quietFrames >= 20 || frames >= 750)) return 1;
        return 0;
    }

    /** Checks for the wake phrase, ignoring whitespace and punctuation. */
    static boolean wake(String text) {
        return text.replaceAll("[\\s，。！？,.!?]", "").contains("小麦小麦");
    }
}
