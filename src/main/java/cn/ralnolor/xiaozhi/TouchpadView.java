/*
 * Turns touches into pointer packets for an Output: one-finger relative moves, wheel steps from
 * the right strip or two fingers, taps as clicks, and a held left button for drags. On ACTION_DOWN
 * each gesture records the Output's generation, and every packet carries that value, so a packet
 * is dropped if a reconnect happens mid-gesture. A later event on a different connection ends the
 * gesture. Movement builds up as fractional deltas and is flushed at most every 24 ms, and the
 * remainder carries over. cancelGesture is the single cleanup path; it releases a held button only
 * on the original connection.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

/** Phone trackpad: relative moves, a scroll strip, two-finger scroll and bottom buttons, bound to one connection. */
final class TouchpadView extends View {
  /**
   * Also the fallback when the stored speed is NaN or infinite; valid values are clamped to 0.5–4.
   */
  static final float DEFAULT_SPEED = 1f;
  // A fixed frame boundary coalesces high-rate input.
  private static final long MOVE_INTERVAL_MS = 24;
  private final Output output;
  /**
   * Posted after the long-press timeout; removed when the finger passes touch slop, a second
   * finger lands, or the gesture ends.
   */
  private final Runnable hold = this::startDrag;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * x and y are the last tracked position; pendingX/Y hold unsent movement counts, and scroll
   * holds unsent wheel notches.
   */
  private float x, y, scroll, pendingX, pendingY, speed;
  private float downX, downY;
  /**
   * last is the latest flush time, started the down time, and gestureGeneration the connection the
   * gesture belongs to.
   */
  private long last, started, gestureGeneration;
  /**
   * startInButtons means the gesture began in the bottom 52 dp button row; scrollTrack means it
   * began in the right strip above that row.
   */
  private boolean tracking, multi, startInButtons, startOnRight, scrollTrack, dragging;
  /**
   * Sum of absolute pixel movement, used to tell a tap from a move.
   */
  private float travel;

  TouchpadView(Context context, Output output) {
    super(context);
    this.output = output;
    float saved = context.getSharedPreferences("touchpad", Context.MODE_PRIVATE)
        .getFloat("speed", DEFAULT_SPEED);
    speed = Float.isNaN(saved) || Float.isInfinite(saved) ? DEFAULT_SPEED
        : Math.max(.5f, Math.min(4f, saved));
    setContentDescription("电脑触摸板：单指移动，右侧单指滚动，轻点左击，底部左右键");
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  float speed() { return speed; }

  void speed(float value) {
    if (Float.isNaN(value) || Float.isInfinite(value)) return;
    speed = Math.max(.5f, Math.min(4f, value));
    getContext().getSharedPreferences("touchpad", Context.MODE_PRIVATE).edit()
        .putFloat("speed", speed).apply();
    invalidate();
  }

  /**
   * The scroll strip is the rightmost 38 dp; touch handling and drawing share this boundary.
   */
  private float scrollLeft() { return getWidth() - dp(38); }
  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth(), height = getHeight(), split = scrollLeft();
    paint.setColor(Color.rgb(19, 30, 49));
    canvas.drawRoundRect(0, dp(10), width, height - dp(6), dp(22), dp(22), paint);
    paint.setColor(Color.rgb(38, 55, 78));
    for (float px = dp(22); px < split - dp(8); px += dp(22)) {
      for (float py = dp(30); py < height - dp(60); py += dp(22)) canvas.drawCircle(px, py, dp(1), paint);
    }
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(dp(19));
    paint.setColor(Color.rgb(235, 242, 255));
    canvas.drawText("触摸板", split / 2f, height / 2f - dp(12), paint);
    paint.setTextSize(dp(11));
    paint.setColor(Color.rgb(157, 179, 210));
    canvas.drawText(dragging ? "拖动中 · 松手放下" : output.ready() ? output.dragAvailable()
        ? "长按拖动 · 右侧滚动" : "单指移动 · 右侧滚动"
        : "连接支持触摸板的电脑版语麦后启用", split / 2f, height / 2f + dp(12), paint);

    paint.setColor(Color.rgb(31, 47, 71));
    canvas.drawRoundRect(split, dp(26), width - dp(10), height - dp(64), dp(14), dp(14), paint);
    paint.setTextSize(dp(12));
    paint.setColor(Color.rgb(184, 203, 230));
    float rx = (split + width - dp(10)) / 2f;
    // Below 224 dp the strip label and arrows move up so they stay clear of the button row.
    boolean compact = height < dp(224);
    float core = compact ? height / 2f - dp(19) : height / 2f;
    canvas.drawText("滚", rx, core - dp(6), paint);
    canvas.drawText("动", rx, core + dp(12), paint);
    // Draw the scroll arrows only when the view is tall enough.
    if (height >= dp(152)) {
      float up = dp(compact ? 36 : 43), down = height - dp(compact ? 75 : 81);
      paint.setStrokeWidth(dp(1.5f));
      canvas.drawLine(rx - dp(5), up + dp(5), rx, up, paint);
      canvas.drawLine(rx, up, rx + dp(5), up + dp(5), paint);
      canvas.drawLine(rx - dp(5), down - dp(5), rx, down, paint);
      canvas.drawLine(rx, down, rx + dp(5), down - dp(5), paint);
    }

    paint.setColor(Color.rgb(61, 78, 103));
    canvas.drawLine(dp(18), height - dp(52), width - dp(18), height - dp(52), paint);
    float mid = width / 2f;
    canvas.drawLine(mid, height - dp(45), mid, height - dp(16), paint);
    paint.setTextSize(dp(13));
    paint.setColor(Color.WHITE);
    canvas.drawText("左键", width / 4f, height - dp(26), paint);
    canvas.drawText("右键", width * 3f / 4f, height - dp(26), paint);
  }

  private void flush() {
    // Each packet carries at most ±2048 per axis and the rest stays pending. For example, pendingX
    // 3000.7 sends 2048 and keeps 952.7, while 0.6 sends nothing until more movement adds up.
    int dx = Math.max(-2048, Math.min(2048, (int)pendingX));
    int dy = Math.max(-2048, Math.min(2048, (int)pendingY));
    if (dx != 0 || dy != 0) {
      output.send(PointerProtocol.move(dx, dy), gestureGeneration);
      pendingX -= dx; pendingY -= dy;
    }
  }

  private boolean sameConnection() {
    return output.ready() && gestureGeneration == output.generation();
  }

  private void startDrag() {
    // Only a single-finger gesture outside the scroll strip, on its own connection and with drag
    // supported, can press the button, and only once.
    if (!tracking || multi || scrollTrack || dragging || !sameConnection()
        || !output.dragAvailable()) return;
    dragging = true;
    // The press goes out now; the matching release comes from cancelGesture.
    output.send(PointerProtocol.button(true), gestureGeneration);
    // The lifted finger must still deterministically release the button.
    invalidate();
  }

  void cancelGesture() {
    removeCallbacks(hold);
    // A drag session is one press/release atom on one connection. Never let a stale or reconnected
    // service turn this cleanup into a new, unrelated left-button edge.
    if (dragging && sameConnection()) output.send(PointerProtocol.button(false), gestureGeneration);
    tracking = false;
    dragging = false;
    pendingX = pendingY = 0;
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    invalidate();
  }

  @Override protected void onDetachedFromWindow() {
    cancelGesture();
    super.onDetachedFromWindow();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // A held left-button drag must release when the window loses focus.
    if (!hasFocus) cancelGesture();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Clears leftover state from a gesture that never saw its UP or CANCEL.
      cancelGesture();
      if (!output.ready()) {
        Toast.makeText(getContext(), "请先连接支持触摸板的电脑版语麦", Toast.LENGTH_SHORT).show();
        return true;
      }
      tracking = true;
      // Binds the whole gesture to the connection that is current at touch-down.
      gestureGeneration = output.generation();
      multi = false; x = downX = event.getX(); y = downY = event.getY();
      startInButtons = y >= getHeight() - dp(52);
      // The right half of the button row is the right button.
      startOnRight = x > getWidth() / 2f;
      scrollTrack = x >= scrollLeft() && !startInButtons;
      scroll = 0; travel = 0; started = last = event.getEventTime();
      if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      // Pressing the left half of the button row holds the left button at once so the finger can
      // drag; elsewhere on the pad, press-and-hold does the same after the timeout.
      if (startInButtons && !startOnRight) startDrag();
      else if (!scrollTrack && !startInButtons && output.dragAvailable()) {
        // Android's ViewConfiguration long-press timeout is the contract for hold-to-drag.
        postDelayed(hold, ViewConfiguration.getLongPressTimeout());
      }
      return true;
    }
    if (!tracking) return true;
    // A gesture stays bound to the connection it started on.
    if (!sameConnection() || action == MotionEvent.ACTION_CANCEL) { cancelGesture(); return true; }
    if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
      // A second finger during a drag ends it and releases the button rather than switching to
      // scrolling.
      if (dragging) { cancelGesture(); return true; }
      removeCallbacks(hold); multi = true;
      // Follows the finger that stays down: if pointer 0 lifts, index 1 is used, so the next move
      // computes no jump.
      int survivor = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
      x = event.getX(survivor); y = event.getY(survivor);
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      float dx = event.getX() - x, dy = event.getY() - y;
      x = event.getX(); y = event.getY(); travel += Math.abs(dx) + Math.abs(dy);
      int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
      if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) removeCallbacks(hold);
      if (scrollTrack || event.getPointerCount() > 1) {
        if (event.getPointerCount() > 1) multi = true;
        // One wheel notch per 24 dp, sent with the sign flipped, at most 10 per event. At density
        // 2, dy = 120 px gives 2.5, so wheel(-2) is sent and 0.5 carries over.
        scroll += dy / dp(24);
        int emit = Math.max(-10, Math.min(10, (int)scroll));
        if (emit != 0) { output.send(PointerProtocol.wheel(-emit), gestureGeneration); scroll -= emit; }
      } else if (multi || (!dragging && (startInButtons || y >= getHeight() - dp(52)))) {
        // Ignore moves in the button row unless dragging.
      } else {
        // Pixels become dp, then are scaled by 1.3 and speed; at density 3 and speed 1, a 30 px
        // move adds 13 counts.
        pendingX += dx / dp(1) * 1.3f * speed;
        pendingY += dy / dp(1) * 1.3f * speed;
        // Moves within 24 ms of the last flush stay pending for a later event or for the lift.
        if (event.getEventTime() - last >= MOVE_INTERVAL_MS) { flush(); last = event.getEventTime(); }
      }
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      if (!multi && !scrollTrack) {
        // Sends the remainder before any click, capped at 8 packets, that is up to 16384 counts
        // per axis.
        for (int i = 0; i < 8 && (Math.abs(pendingX) >= 1 || Math.abs(pendingY) >= 1); i++) flush();
        // A tap is under 10 dp of travel and under 500 ms without a drag; it is a right click only
        // if it began in the right half of the button row.
        if (!dragging && travel < dp(10) && event.getEventTime() - started < 500)
          output.send(PointerProtocol.click(startInButtons && startOnRight), gestureGeneration);
      }
      cancelGesture(); performClick();
    }
    return true;
  }

  @Override public boolean performClick() { super.performClick(); return true; }

  /**
   * Packet sink for one connection: ready gates gestures, generation identifies the current
   * connection, and dragAvailable enables holding the button.
   */
  interface Output {
    boolean ready();

    default long generation() { return 0L; }

    default boolean dragAvailable() { return false; }

    /**
     * Drops the packet when the connection has changed since the gesture began.
     */
    default void send(byte[] packet, long generation) {
      if (generation() == generation) send(packet);
    }

    void send(byte[] packet);
  }
}
