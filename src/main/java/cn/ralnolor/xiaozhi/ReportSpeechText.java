package cn.ralnolor.xiaozhi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The four-section form of a report analysis and the text read aloud from it.
 */
final class ReportSpeechText {
    static final String[] TITLES = {"结论", "已完成", "待处理", "下一步"};
    // The headings ReportSpeechPolicy recognises in the captions: at the start of the text or of a
    // sentence, optionally numbered or bulleted, followed by a colon or by 是.
    private static final Pattern HEADING = Pattern.compile(
            "(?:^|(?<=[\\n。！？；;.!?]))\\s*(?:[-*#]+\\s*|[一二三四1-4][、.．]\\s*)?"
            + "(结论|已完成|待处理|下一步)\\s*(?:[:：]|(?=是))");

    /**
     * The four bodies in TITLES order, or null unless the text holds exactly the four headings in
     * that order, each with a body, and nothing to read before the first.
     */
    static String[] sections(String text) {
        Matcher matcher = HEADING.matcher(text);
        String[] bodies = new String[TITLES.length];
        int count = 0, start = -1;
        while (matcher.find()) {
            if (count >= TITLES.length || !TITLES[count].equals(matcher.group(1))) return null;
            if (start < 0 && !comparable(text.substring(0, matcher.start())).isEmpty()) return null;
            if (start >= 0) bodies[count - 1] = text.substring(start, matcher.start()).trim();
            start = matcher.end();
            count++;
        }
        if (count != TITLES.length) return null;
        bodies[count - 1] = text.substring(start).trim();
        for (String body : bodies) {
            String letters = comparable(body);
            if (letters.isEmpty() || letters.equals("是")) return null;
        }
        return bodies;
    }

    /**
     * section -1: the whole script, headings kept (an analysis not in the four-section form is
     * read as it is); 0-3: that section under its heading. "" when there is nothing to read.
     */
    static String forPlayback(String text, int section) {
        String[] bodies = sections(text);
        if (bodies == null) return section == -1 && !comparable(text).isEmpty() ? text.trim() : "";
        if (section >= 0) return TITLES[section] + "：" + bodies[section];
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < TITLES.length; i++) {
            if (i > 0) script.append('\n');
            script.append(TITLES[i]).append("：").append(bodies[i]);
        }
        return script.toString();
    }

    /** Only the letters and digits of the text, for emptiness and length checks. */
    static String comparable(String text) {
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().filter(Character::isLetterOrDigit).forEach(out::appendCodePoint);
        return out.toString();
    }
}
