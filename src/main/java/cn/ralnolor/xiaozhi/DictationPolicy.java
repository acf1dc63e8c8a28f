/*
 * Collects speech-to-text events for one session into a draft text. `accept` filters events and
 * sorts them into two kinds: final results are merged into `confirmed`, and non-final ones build a
 * provisional `partial` on top of it. `draft` returns the partial when one exists, else the
 * confirmed text. `ready` becomes true once a final result has arrived while stopping and no
 * partial remains.
 */
package cn.ralnolor.xiaozhi;

import org.json.JSONObject;

final class DictationPolicy {
    private String confirmed = "";
    private String partial = "";
    private boolean finalAfterStop;

    boolean permits(String type) { return "hello".equals(type) || "stt".equals(type); }

    boolean accept(JSONObject event, String sessionId, boolean active, boolean stopping) {
        if (!active || !"stt".equals(event.optString("type"))) return false;
        // A missing session_id is accepted; only a present, different id is rejected.
        if (event.has("session_id") && !sessionId.equals(event.optString("session_id"))) return false;
        Object raw = event.opt("text");
        if (!(raw instanceof String)) return false;
        try { String text = RemoteWorkProtocol.text(((String) raw).trim(), 8000);
            if (text.isEmpty()) return false;
            // An event counts as final unless is_final or final is literally Boolean false, so an
            // event with neither field is final.
            if (!Boolean.FALSE.equals(event.opt("is_final")) && !Boolean.FALSE.equals(event.opt("final"))) { confirmed = merge(confirmed, text); partial = ""; if (stopping) finalAfterStop = true; }
            else partial = merge(confirmed, text); return true;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    boolean ready() { return finalAfterStop && partial.isEmpty() && !confirmed.isEmpty(); }
    String draft() { return partial.isEmpty() ? confirmed : partial; }

    // Preserve the earlier candidate instead of allowing the newer fragment to replace the whole draft box.
    private static String merge(String left, String right) {
        // Example: left "abcde" with right "defg" tries overlaps 4 and 3 without a match, matches
        // "de" at 2 and returns "abcdefg". A one-character overlap is ignored, and the two texts
        // are then joined with a full-width comma unless left already ends in punctuation.
        if (left.isEmpty() || right.startsWith(left)) return right;
        if (left.endsWith(right)) return left;
        int overlap = minOf(left.length(), right.length(), 512);
        while (overlap >= 2 && !left.regionMatches(left.length() - overlap, right, 0, overlap)) overlap--;
        if (overlap >= 2) return RemoteWorkProtocol.text(left + right.substring(overlap), 8000);
        String join = "，。！？；,.!?:：、".indexOf(left.charAt(left.length() - 1)) >= 0 ? "" : "，";
        return RemoteWorkProtocol.text(left + join + right, 8000);
    }

    private static int minOf(int a, int b, int c) { return Math.min(Math.min(a, b), c); }
}
