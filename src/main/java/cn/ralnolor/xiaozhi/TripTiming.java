/*
 * Extracts one travel time from route text and turns it into a minute-aligned reminder time within
 * the next 24 hours. Each rejected input to reminder throws IllegalArgumentException with a
 * message meant for the user.
 */
package cn.ralnolor.xiaozhi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Trip duration parsing and reminder time calculation. */
final class TripTiming {
  /**
   * Matches "N小时" with optional minutes, or "N分钟"; the lookbehind stops a match from starting
   * inside a longer number or a decimal.
   */
  private static final Pattern DURATION = Pattern.compile(
      "(?<![\\d.])(?:(\\d{1,2})\\s*小时(?:\\s*(\\d{1,2})\\s*(?:分钟|分))?|(\\d{1,3})\\s*分钟)");

  /** The single duration in seconds found in the text; -1 if none or if durations conflict. */
  static int seconds(String traffic) {
    int result = -1;
    Matcher match = DURATION.matcher(traffic);
    while (match.find()) {
      int value;
      if (match.group(1) != null) {
        value = Integer.parseInt(match.group(1)) * 3600
            + (match.group(2) == null ? 0 : Integer.parseInt(match.group(2)) * 60);
      } else value = Integer.parseInt(match.group(3)) * 60;
      // Zero and over-a-day values are skipped rather than rejected. For example, "1小时20分" gives
      // 4800 and "45分钟" twice gives 2700, while "30分钟" with "40分钟" gives -1.
      if (value > 0 && value <= 86400) {
        if (result != -1 && result != value) return -1;
        result = value;
      }
    }
    return result;
  }

  static long reminder(String plan, String arriveTime, int beforeMinutes, int travelSeconds,
      long startMillis, long nowMillis) {
    if (travelSeconds <= 0 || travelSeconds > 86400 || beforeMinutes < 0 || beforeMinutes > 120) {
      throw new IllegalArgumentException("预计路程或提前分钟数无效");
    }
    long depart;
    if ("depart_by".equals(plan)) {
      // Checks the exact shape first; non-lenient parsing then rejects out-of-range fields such as
      // month 13, and the index check rejects trailing text.
      if (!arriveTime.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
        throw new IllegalArgumentException("请明确计划到达日期和时间");
      }
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
      format.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      Date parsed = format.parse(arriveTime, position);
      if (parsed == null || position.getIndex() != arriveTime.length()) {
        throw new IllegalArgumentException("计划到达时间无效");
      }
      // Arrival is read in the device time zone; travel of 1800 s with 10 minutes lead puts the
      // reminder 40 minutes before arrival.
      depart = parsed.getTime() - travelSeconds * 1000L - beforeMinutes * 60_000L;
    } else if ("arrive_before".equals(plan)) {
      // Reminds beforeMinutes ahead of the arrival estimated from startMillis.
      depart = startMillis + travelSeconds * 1000L - beforeMinutes * 60_000L;
    } else {
      throw new IllegalArgumentException("请明确是按到达时间提醒出发，还是在预计到达前提醒");
    }
    depart = depart / 60_000L * 60_000L; // Round down to whole minutes.
    // The reminder must be strictly in the future and at most 24 hours ahead.
    if (depart <= nowMillis) throw new IllegalArgumentException("按当前预计用时已经需要出发，或提醒时间已过");
    if (depart - nowMillis > 86_400_000L) throw new IllegalArgumentException("系统时钟入口仅支持未来24小时内的本次提醒");
    return depart;
  }
}
