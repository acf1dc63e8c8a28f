/*
 * Draws a draggable overlay that shows voice status and subtitles above other apps. `show` builds
 * the views and adds the window, but only if overlay permission exists. Until then `state` only
 * records the status and `subtitle` does nothing. Every change of size or position goes through
 * `resize`, which animates the window's LayoutParams toward a target from IslandGeometry. A single
 * shared `collapse` runnable, rescheduled by `later`, shrinks the island again. Dragging moves the
 * window within the screen and, on release, stores edge, x and y in the "bubble" preferences.
 * `destroy` removes everything and allows `show` again.
 */
package cn.ralnolor.xiaozhi;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Floating overlay island showing voice status and subtitles.
final class FloatingIsland {
    private final Context context;
    private final WindowManager windows;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * `later` removes and reposts this one runnable, so only the most recently requested delay
     * takes effect.
     */
    private final Runnable collapse = () -> resize(false), open, stop;
    private LinearLayout root, header;
    private TextView title, dot, close, subtitle;
    private WindowManager.LayoutParams params;
    private ValueAnimator pulse, movement;
    /**
     * The stored docking side, defaulting to "left"; when it is empty the collapsed island stays a
     * horizontal pill.
     */
    private String edge, status = "等待唤醒";
    private boolean expanded, dragging;
    /**
     * Time of the last subtitle; `state` will not overwrite a subtitle younger than 6 s.
     */
    private long subtitleAt;

    FloatingIsland(Context context, Runnable open, Runnable stop) {
        this.context = context; this.open = open; this.stop = stop;
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    void show() {
        // Calling again while shown, or without overlay permission, does nothing.
        if (root != null || !Settings.canDrawOverlays(context)) return;
        root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(8), dp(7), dp(8), dp(7));
        GradientDrawable surface = new GradientDrawable(); surface.setColor(Color.BLACK); surface.setCornerRadius(dp(21));
        root.setBackground(surface); root.setClipToOutline(true);

        header = new LinearLayout(context); header.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(context); logo.setImageResource(context.getResources().getIdentifier("ralnolor_logo", "drawable", context.getPackageName()));
        header.addView(logo, new LinearLayout.LayoutParams(dp(25), dp(25)));
        title = text("语麦", 14); title.setPadding(dp(5), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dot = text("●", 9); dot.setTextColor(Color.rgb(80, 230, 150));
        header.addView(dot, new LinearLayout.LayoutParams(dp(13), dp(20)));
        close = text("×", 21); close.setContentDescription("关闭语麦后台语音");
        close.setOnClickListener(v -> stop.run());
        header.addView(close, new LinearLayout.LayoutParams(dp(23), dp(26)));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));

        subtitle = text("", 14); subtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        subtitle.setMaxLines(5); subtitle.setPadding(dp(5), dp(7), dp(5), dp(3));
        root.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SharedPreferences prefs = context.getSharedPreferences("bubble", Context.MODE_PRIVATE);
        edge = prefs.getString("edge", "left");
        // Starts at the vertical collapsed size, and `resize(false)` after addView animates it to
        // the real size. Overlay type is used on API 26 and above, and the flags let touches
        // outside the island reach the apps beneath it without taking key focus.
        params = new WindowManager.LayoutParams(dp(40), dp(74), Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The position is restored from preferences, with y defaulting to 110 dp from the top.
        params.x = context.getSharedPreferences("bubble", Context.MODE_PRIVATE).getInt("x", 0);
        params.y = context.getSharedPreferences("bubble", Context.MODE_PRIVATE).getInt("y", dp(110));
        root.setOnClickListener(v -> {
            // A first tap expands the island, showing the status if no subtitle exists, and
            // collapses it after 8 s. A tap while expanded calls open and collapses it after 2.5 s.
            if (!expanded) { if (subtitle.getText().length() == 0) subtitle.setText(status); resize(true); later(8000); }
            else { open.run(); later(2_500); }
        });
        attachDrag();
        // A failure in adding the window or registering the receiver tears everything down through
        // `destroy`.
        try {
            windows.addView(root, params); resize(false);
            pulse = ValueAnimator.ofFloat(0.25f, 1f); pulse.setDuration(850);
            pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.setRepeatMode(ValueAnimator.REVERSE);
            // The dot's alpha swings between 0.25 and 1, and its scale between 0.8125 and 1.
            pulse.addUpdateListener(a -> { float value = (Float) a.getAnimatedValue(); dot.setAlpha(value); dot.setScaleX(.75f + value * .25f); dot.setScaleY(.75f + value * .25f); });
            pulse.start();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON); filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screen, filter);
            // No SCREEN_OFF broadcast arrives if the screen is already off, so the pulse is paused
            // here directly.
            if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) pulse.pause();
        } catch (Exception ignored) { destroy(); }
    }

    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            // Pauses the pulse while the screen is off and resumes it for any other received
            // action.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) { if (pulse != null) pulse.pause(); }
            else if (pulse != null) pulse.resume();
        }
    };

    void state(String value) {
        status = value; if (root == null) return;
        root.setContentDescription("语麦，" + value + "，可拖动贴边");
        // The color is chosen in order, so a status containing both 录音 and 失败 gets cyan, not
        // orange.
        dot.setTextColor(value.contains("录音") ? Color.CYAN : value.contains("回复") ? Color.rgb(190, 145, 255)
                : value.contains("失败") || value.contains("未能") ? Color.rgb(255, 150, 90) : Color.rgb(80, 230, 150));
        // Other statuses only schedule a collapse in 1.8 s. Recording, reply and connecting
        // statuses expand the island, unless a subtitle came within 6 s: one at t=0 still blocks a
        // status at t=4 s, but not at t=7 s.
        if (!(value.contains("录音") || value.contains("回复") || value.contains("连接")))
            later(1800);
        else if (SystemClock.elapsedRealtime() - subtitleAt > 6_000) { subtitle.setText(value); resize(true); later(3_500); }
    }

    void subtitle(String who, String text) {
        if (root == null || text.trim().isEmpty()) return;
        subtitleAt = SystemClock.elapsedRealtime();
        // Text is cut to 700 characters, then fades in over 220 ms; the island collapses 7 s after
        // the last subtitle.
        subtitle.setText(who + "  " + (text.length() > 700 ? text.substring(0, 700) : text));
        subtitle.setAlpha(0f); resize(true);
        subtitle.animate().alpha(1f).setDuration(220).start(); later(7_000);
    }

    private void later(int delay) { ui.removeCallbacks(collapse); ui.postDelayed(collapse, delay); }

    private void resize(boolean enlarge) {
        // Skipped mid-drag so an animation does not fight the finger; ACTION_UP calls it again
        // afterwards.
        if (root == null || dragging) return;
        // The vertical layout is used only when collapsed and docked to an edge.
        expanded = enlarge; boolean vertical = !enlarge && !edge.isEmpty();
        header.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        title.setVisibility(vertical ? View.GONE : View.VISIBLE); close.setVisibility(enlarge ? View.VISIBLE : View.GONE);
        subtitle.setVisibility(enlarge ? View.VISIBLE : View.GONE); header.getLayoutParams().height = vertical ? dp(58) : dp(28);
        // The usable height drops 28 dp, the same figure the drag clamp uses.
        int sw = context.getResources().getDisplayMetrics().widthPixels, sh = context.getResources().getDisplayMetrics().heightPixels - dp(28);
        // Expanded width is the smaller of 310 dp and the screen minus 16 dp, so a 300 dp screen
        // gives 284 dp. Collapsed sizes are 40×74 dp vertical or 116×42 dp horizontal.
        int w = enlarge ? Math.min(dp(310), sw - dp(16)) : dp(vertical ? 40 : 116), h = dp(vertical ? 74 : 42);
        // Measures the subtitle at the content width to size the card: a 100 dp subtitle gives 142
        // dp, capped at 200 dp.
        if (enlarge) { subtitle.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, w - dp(16)), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            h = Math.min(dp(200), dp(42) + subtitle.getMeasuredHeight()); }
        // Anchored on the current vertical centre; target holds x, y, width and height in that
        // order.
        int[] target = IslandGeometry.place(sw, sh, edge, w, h, params.x, params.y + params.height / 2);
        // Cancelling the previous animation keeps two animators from writing params; `from`
        // snapshots the start values.
        if (movement != null) movement.cancel(); final int[] from = {params.x, params.y, params.width, params.height};
        movement = ValueAnimator.ofFloat(0f, 1f); movement.setDuration(220);
        movement.setInterpolator(new DecelerateInterpolator(1.5f));
        movement.addUpdateListener(a -> {
            float value = (Float) a.getAnimatedValue();
            params.x = Math.round(from[0] + (target[0] - from[0]) * value);
            params.y = Math.round(from[1] + (target[1] - from[1]) * value);
            params.width = Math.round(from[2] + (target[2] - from[2]) * value);
            params.height = Math.round(from[3] + (target[3] - from[3]) * value); update();
        }); movement.start();
    }

    private void attachDrag() {
        final float[] start = new float[2]; final int[] origin = new int[2];
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        root.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                // Down cancels a pending collapse and any movement, and returns true so that later
                // events in the gesture arrive.
                case MotionEvent.ACTION_DOWN: ui.removeCallbacks(collapse); if (movement != null) movement.cancel();
                    start[0] = event.getRawX(); start[1] = event.getRawY(); origin[0] = params.x; origin[1] = params.y; dragging = false; return true;
                case MotionEvent.ACTION_MOVE: float dx = event.getRawX() - start[0], dy = event.getRawY() - start[1];
                    // Once movement exceeds the touch slop, dragging stays latched for the
                    // gesture, and each position is clamped to the screen.
                    dragging |= Math.hypot(dx, dy) > slop; if (dragging) { int[] next = BubblePosition.clamp(origin[0] + Math.round(dx), origin[1] + Math.round(dy), params.width, params.height,
                                context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels - dp(28)); params.x = next[0]; params.y = next[1]; update(); } return true;
                // After a drag, the edge is recomputed and stored with x and y, and then resize
                // re-lays the island out for that edge while keeping its expansion state. A tap
                // without a drag goes to the click listener.
                case MotionEvent.ACTION_UP: if (dragging) { dragging = false; edge = IslandGeometry.dock(params.x, params.width, context.getResources().getDisplayMetrics().widthPixels, dp(28));
                        context.getSharedPreferences("bubble", Context.MODE_PRIVATE).edit().putString("edge", edge).putInt("x", params.x).putInt("y", params.y).apply(); resize(expanded); later(2_500); }
                    else v.performClick(); return true;
                // A cancelled gesture clears dragging and collapses after 2.5 s.
                case MotionEvent.ACTION_CANCEL: dragging = false; later(2_500); return true;
            } return false;
        });
    }

    void configurationChanged() { resize(expanded); }
    /**
     * Unregistering is guarded because the receiver may never have been registered, for example
     * when `show` failed early. Setting root to null lets `show` run again.
     */
    void destroy() { ui.removeCallbacksAndMessages(null); if (pulse != null) pulse.cancel(); if (movement != null) movement.cancel();
        try { context.unregisterReceiver(screen); } catch (Exception ignored) {}
        if (root != null) { root.animate().cancel(); subtitle.animate().cancel(); try { windows.removeView(root); } catch (Exception ignored) {} } root = null; }
    /**
     * Failures are ignored, such as updates after the window has been removed.
     */
    private void update() { if (root != null) try { windows.updateViewLayout(root, params); } catch (Exception ignored) {} }
    private TextView text(String value, int size) { TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(Color.WHITE); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    /**
     * Converts dp to pixels by screen density, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
