/*
 * Static helpers that build and restyle Android views in code, with no XML layouts. Most factories
 * share the palette constants and the dp conversion, and set backgrounds from a few drawable
 * builders: surface gives a rounded fill, outlined adds a stroke, and the ripple variants wrap
 * either one. Icons come from the Icon drawable, which draws named stroke shapes; icon sizes it,
 * and the option, leading, iconButton and tileIcon helpers attach it to views. finishDialog
 * restyles a shown AlertDialog by moving its buttons and title into a caller-built body and
 * tagging them "phone-dialog-chrome". clearDialogChrome removes those tagged views from the body
 * so that finishDialog can run again.
 */
package cn.ralnolor.xiaozhi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PhoneUi {
    /**
     * Palette as packed ARGB ints; Color.rgb always sets alpha to 0xff, so every constant here is
     * opaque.
     */
    static final int BLUE = Color.rgb(0x4d, 0x4d, 0xbe);
    static final int PURPLE = Color.rgb(0x6f, 0x4f, 0xc4);
    static final int INK = Color.rgb(0x20, 0x24, 0x3d);
    static final int MUTED = Color.rgb(0x60, 0x66, 0x7c);
    static final int PAGE = Color.rgb(0xf5, 0xf6, 0xf8);
    static final int ICE = Color.rgb(0xee, 0xed, 0xfc);
    static final int GREEN = Color.rgb(0x16, 0x70, 0x53);
    static final int RED = Color.rgb(0xb2, 0x2d, 0x41);
    static final int LINE = Color.rgb(0xde, 0xdf, 0xee);
    static final int SUCCESS = Color.rgb(0xe8, 0xf6, 0xef);
    static final int AMBER = Color.rgb(0x85, 0x52, 0x14);

    /**
     * Converts dp to pixels by scaling with display density and rounding; for example, 16dp at
     * density 2.75 gives 44px.
     */
    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    static boolean landscape(Context context) { return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; }
    /**
     * Calls setText only when the characters differ, so refreshing a view with the same value does
     * nothing. The comparison uses toString, which drops spans, so a value that changes only its
     * styling is not applied; a null value throws.
     */
    static void text(TextView view, CharSequence value) { if (!value.toString().contentEquals(view.getText())) view.setText(value); }
    static LinearLayout column(Context context) { LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    /**
     * The int size goes to setTextSize, which reads it as sp. Line spacing adds 3dp on top of the
     * normal line height, and the vertical padding is 4dp.
     */
    static TextView label(Context context, String value, int sp, int color) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setLineSpacing(dp(context, 3), 1f);
        view.setPadding(0, dp(context, 4), 0, dp(context, 4)); return view;
    }

    /**
     * Vertical container with 16dp padding on every side and a rounded 20dp fill of the given
     * colour.
     */
    static LinearLayout card(Context context, int fill) {
        LinearLayout card = column(context); int pad = dp(context, 16); card.setPadding(pad, pad, pad, pad);
        card.setBackground(surface(context, fill, 20)); return card;
    }

    /**
     * Adds the child at full parent width and wrapped height. The top margin is converted with the
     * parent's own context, so density comes from the parent.
     */
    static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), topDp); parent.addView(child, params);
    }

    static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is off, so mixed children are centred vertically instead of lining up
        // text baselines.
        row.setBaselineAligned(false); row.setGravity(Gravity.CENTER_VERTICAL); return row;
    }

    static Drawable surface(Context context, int fill, int radius) {
        // Radius is given in dp and converted here, so callers pass values such as 14 or 24 and
        // not pixels.
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(context, radius)); return drawable;
    }
    static Drawable outlined(Context context, int fill, int line, int width, int radius) {
        // The cast relies on surface returning a GradientDrawable; the stroke width is also in dp.
        GradientDrawable drawable = (GradientDrawable) surface(context, fill, radius); drawable.setStroke(dp(context, width), line); return drawable;
    }
    static Drawable keySurface(Context context) {
        // Faint translucent-blue ripple over a white card with a 1dp border. With no mask, the
        // ripple is clipped to the rounded content shape.
        return new RippleDrawable(ColorStateList.valueOf(0x184d4dbe), outlined(context, Color.WHITE, LINE, 1, 14), null);
    }

    /**
     * Gives a button the app's flat look. Min width 0 lets it shrink to fit its text, and 50dp is
     * the touch height. Both the TextView and View minimum setters are used, because measurement
     * respects both. Elevation 0 and a null state-list animator remove the raised shadow and the
     * pressed lift from the default button style.
     */
    static void styleButton(Context context, Button button, boolean primary) {
        button.setTextSize(15); button.setTypeface(null, Typeface.BOLD); button.setAllCaps(false);
        button.setGravity(Gravity.CENTER); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 50)); button.setMinimumHeight(dp(context, 50));
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));

        // The disabled entry must come first: both lists pick the first matching entry, and the
        // empty set matches every state, so listing it first would hide the disabled look.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        int[] text = {0xff74778b, primary ? Color.WHITE : BLUE};
        button.setTextColor(new ColorStateList(states, text));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled}, surface(context, 0xffeaebf2, 14));
        // The primary style is a solid blue fill; the secondary style is a pale fill with a thin
        // lavender outline, both with 14dp radius.
        drawable.addState(new int[]{}, primary ? surface(context, BLUE, 14)
                : outlined(context, ICE, 0xffe2e0f7, 1, 14));

        // A light white ripple shows on the blue primary fill, and a translucent blue one on the
        // pale secondary fill.
        ColorStateList ripple = ColorStateList.valueOf(primary ? 0x33ffffff : 0x184d4dbe);
        button.setBackground(new RippleDrawable(ripple, drawable, null));
        button.setElevation(0);
        button.setStateListAnimator(null);
    }

    static Button button(Context context, String text, boolean primary) {
        Button button = new Button(context); button.setText(text); styleButton(context, button, primary); return button;
    }

    /**
     * Makes a button look and read like a radio choice. Selection changes the fill, the border
     * (2dp blue instead of 1dp line) and the icon. The icon already has bounds from icon(), which
     * setCompoundDrawables needs. The accessibility delegate reads host.isSelected() each time the
     * node info is built, so later setSelected calls are reported without reinstalling it.
     */
    static void option(Context context, Button button, boolean selected) {
        button.setSelected(selected); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextColor(INK);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x184d4dbe),
                outlined(context, selected ? ICE : Color.WHITE, selected ? BLUE : LINE, selected ? 2 : 1, 16), null));
        button.setCompoundDrawablePadding(dp(context, 12));
        button.setCompoundDrawables(icon(context, selected ? "checked" : "radio", selected ? BLUE : MUTED, 23), null, null, null);
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName("android.widget.RadioButton");
                info.setCheckable(true); info.setChecked(host.isSelected());
            }
        });
    }

    /**
     * Styles a multi-line text field: at least 3 lines, text starting at the top-left, 14dp by
     * 12dp padding and the same outlined white card as keys.
     */
    static void input(Context context, EditText edit) {
        edit.setTextSize(16); edit.setTextColor(INK); edit.setHintTextColor(MUTED);
        edit.setGravity(Gravity.START | Gravity.TOP); edit.setMinLines(3);
        edit.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        edit.setLineSpacing(dp(context, 3), 1f); edit.setBackground(outlined(context, Color.WHITE, LINE, 1, 14));
    }

    /**
     * The tag lets the scroll view be found with findViewWithTag. fillViewport false keeps the
     * body at its own height, and clipToPadding false lets content scroll into the padding area.
     */
    static ScrollView scroll(Context context, LinearLayout body) {
        ScrollView scroll = new ScrollView(context); scroll.setTag("phone-dialog-scroll");
        scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.addView(body); return scroll;
    }

    static void clearDialogChrome(LinearLayout body) {
        // Walks backwards because each removal shifts later children down; a forward loop would
        // skip the child after a removed one. Only direct children of body are checked, so chrome
        // added to a nested actions container is not removed here.
        for (int i = body.getChildCount() - 1; i >= 0; i--) {
            if ("phone-dialog-chrome".equals(body.getChildAt(i).getTag())) body.removeViewAt(i);
        }
    }

    /**
     * Must run after the dialog's buttons exist; a button that getButton returns as null or that
     * is GONE is skipped. Visible buttons are added in positive, neutral, negative order, each
     * with a 10dp top margin, and only the positive one gets the primary style.
     */
    static void finishDialog(AlertDialog dialog, LinearLayout body) {
        Context context = body.getContext();
        // findViewWithTag also matches body itself and searches all descendants. With no tagged
        // container, the buttons go straight into body.
        LinearLayout actions = body.findViewWithTag("phone-dialog-actions");
        if (actions == null) actions = body;
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        for (int index = 0; index < buttons.length; index++) {
            Button button = dialog.getButton(buttons[index]);
            if (button == null || button.getVisibility() == View.GONE) continue;
            // A view can have only one parent, so each dialog button is detached from the system
            // button bar before it is added to the body; adding it while still attached throws.
            // A button clearDialogChrome already removed has no parent.
            ViewGroup parent = (ViewGroup) button.getParent();
            if (parent != null) parent.removeView(button); styleButton(context, button, buttons[index] == AlertDialog.BUTTON_POSITIVE);
            button.setTag("phone-dialog-chrome");
            add(actions, button, 10);
            // The system button bar is hidden only once its last child has been taken, so a bar
            // that still holds other views stays visible.
            if (parent != null && parent.getChildCount() == 0) parent.setVisibility(View.GONE);
        }
        // Looks up the framework's internal title id by name. When no matching view is found,
        // title is null and every title step below is skipped.
        int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = dialog.findViewById(titleId);
        // Balanced breaking evens out line lengths in a wrapped title instead of leaving one short
        // last line.
        if (title != null) title.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        // In landscape the title moves into the scrolling body and the system title panel is hidden.
        if (landscape(context) && title != null && title.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) title.getParent();
            parent.removeView(title); title.setTag("phone-dialog-chrome");
            title.setPadding(0, 0, 0, dp(context, 8));
            // Index 0 puts the moved title above everything else in the body.
            body.addView(title, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The emptied system title panel would still take space, so it is looked up by name
            // and hidden when present.
            int topPanelId = context.getResources().getIdentifier("topPanel", "id", "android");
            View topPanel = dialog.findViewById(topPanelId);
            if (topPanel != null) topPanel.setVisibility(View.GONE);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // Rounded white window, 24dp narrower than the screen (12dp each side); for example,
            // 1080px at density 3 gives 1008px. ADJUST_RESIZE shrinks the window when the soft
            // keyboard opens, so the scrolling body stays reachable.
            window.setBackgroundDrawable(surface(context, Color.WHITE, 24)); window.setLayout(context.getResources().getDisplayMetrics().widthPixels - dp(context, 24),
                    ViewGroup.LayoutParams.WRAP_CONTENT); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    static void segment(Context context, Button button, boolean selected) {
        button.setTextColor(selected ? BLUE : MUTED); button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // The unselected fill is colour 0, which is fully transparent, so only the selected
        // segment shows a white pill.
        button.setBackground(surface(context, selected ? Color.WHITE : 0, 12));
    }

    static void leading(Context context, TextView view, String name, int color) {
        view.setCompoundDrawablePadding(dp(context, 6));
        // The 19dp icon is wrapped so it can follow centred text, with a 6dp gap to the text.
        view.setCompoundDrawables(new CenteredLeadingIcon(view, icon(context, name, color, 19)), null, null, null);
    }

    // Shifts the leading icon so it stays next to horizontally centered text.
    private static final class CenteredLeadingIcon extends Drawable {
        /**
         * Read on every draw to get the current layout, gravity, width and compound paddings.
         */
        private final TextView view;
        private final Drawable icon;
        CenteredLeadingIcon(TextView owner, Drawable drawable) {
            // Copies the icon's bounds so the compound-drawable slot reserves the same size as the
            // bare icon.
            view = owner; icon = drawable; setBounds(drawable.getBounds());
        }
        @Override public void draw(Canvas canvas) {
            Layout layout = view.getLayout(); float shift = 0f;
            // Only the horizontal gravity bits are compared, so the shift applies only to
            // CENTER_HORIZONTAL. Other gravities draw the icon unshifted.
            if (layout != null && (view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                float width = 0f;
                // Uses the widest laid-out line. Example: 300px of space between compound paddings
                // and a widest line of 120px gives a shift of 90px, so the icon sits just left of
                // the centred text. Max with 0 stops a negative shift when the text is wider than
                // the space.
                for (int index = 0; index < layout.getLineCount(); index++) width = Math.max(width, layout.getLineWidth(index));
                shift = Math.max(0f, (view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight() - width) / 2f);
            }
            // The save and restore keep the translation from leaking into later drawing. The
            // icon's bounds are reset to the wrapper's each time, so setBounds on the wrapper
            // carries through.
            int count = canvas.save(); canvas.translate(shift, 0f); icon.setBounds(getBounds()); icon.draw(canvas); canvas.restoreToCount(count);
        }
        /**
         * Alpha and colour filter are passed to the wrapped icon. Opacity is TRANSLUCENT because
         * only strokes are drawn.
         */
        @Override public void setAlpha(int alpha) { icon.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { icon.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    static void iconButton(Context context, Button button, String name, int color, int size) {
        // Clears text, compound drawables and padding so the button shows only its background.
        button.setText(""); button.setCompoundDrawables(null, null, null, null);
        button.setCompoundDrawablePadding(0); button.setPadding(0, 0, 0, 0); button.setGravity(Gravity.CENTER);
        // Layer 0 is a rippled pale pill with an outline and 24dp radius. Layer 1 is the icon,
        // sized to the given dp and centred, however large the button is.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{new RippleDrawable(ColorStateList.valueOf(0x184d4dbe),
                outlined(context, ICE, LINE, 1, 24), null), icon(context, name, color, size)});
        drawable.setLayerSize(1, dp(context, size), dp(context, size)); drawable.setLayerGravity(1, Gravity.CENTER);
        button.setBackground(drawable);
    }

    static void plainIconButton(Context context, Button button, String name, int color, int size) {
        // Builds the layered background first, then replaces its layer 0. The cast relies on
        // iconButton having set a LayerDrawable.
        iconButton(context, button, name, color, size);
        LayerDrawable layered = (LayerDrawable) button.getBackground();
        // The content is transparent, so the white 8dp shape acts as the ripple mask: it gives the
        // grey press ripple its rounded shape without a visible resting fill.
        layered.setDrawable(0, new RippleDrawable(ColorStateList.valueOf(0x15505769),
                surface(context, Color.TRANSPARENT, 8), surface(context, Color.WHITE, 8)));
    }

    /**
     * The symbol colour goes to the 24dp icon, and fill colours the 12dp-radius tile behind it.
     * The tile is hidden from accessibility as decoration.
     */
    static ImageView tileIcon(Context context, String name, int symbol, int fill) {
        ImageView view = new ImageView(context); view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setPadding(dp(context, 9), dp(context, 9), dp(context, 9), dp(context, 9));
        view.setImageDrawable(icon(context, name, symbol, 24)); view.setBackground(surface(context, fill, 12));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    static Drawable icon(Context context, String name, int color, int sizeDp) {
        // Icon has no intrinsic size, so bounds must be set here. The square side is the dp size
        // in pixels, which setCompoundDrawables uses as given.
        Drawable drawable = new Icon(name, color); int size = dp(context, sizeDp); drawable.setBounds(0, 0, size, size); return drawable;
    }

    static void reportEntry(Context context, Button button, int unread) {
        // Zero or negative counts use the no-unread text, 1 to 99 show the number, and anything
        // above 99 is capped; for example, 150 becomes "99+ 条未读".
        String status = unread > 0 ? (unread > 99 ? "99+" : Integer.toString(unread)) + " 条未读" : "暂无未读";
        SpannableString value = new SpannableString("AI报告\n" + status);
        // 5 is the length of "AI报告\n", so only the status line shrinks to 85%.
        value.setSpan(new RelativeSizeSpan(0.85f), 5, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Min and max lines are both 2, so the button always shows exactly the title line and the
        // status line.
        button.setText(value); button.setTextSize(13); button.setMaxLines(2); button.setMinLines(2); button.setGravity(Gravity.CENTER);
        button.setCompoundDrawables(null, null, null, null);
        button.setPadding(dp(context, 6), dp(context, 6), dp(context, 6), dp(context, 6));
        button.setMinHeight(dp(context, 56)); button.setMinimumHeight(dp(context, 56));
        // The spoken description joins the title and status with an extra phrase, so screen
        // readers hear more than the visible text.
        button.setContentDescription("AI报告，" + status + "，无需连接本地电脑即可查看");
    }

    // Stroke icons drawn on a 24x24 grid scaled to the bounds.
    private static final class Icon extends Drawable {
        /**
         * The 1.7 stroke is in 24-unit grid space and scales with the canvas. A 24dp icon at
         * density 3 is 72px, so the scale is 3 and the stroke is about 5.1px.
         */
        private final String name; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Icon(String icon, int color) {
            name = icon; paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        }
        private void line(Canvas canvas, float x1, float y1, float x2, float y2) { canvas.drawLine(x1, y1, x2, y2, paint); }
        private void rect(Canvas canvas, float left, float top, float right, float bottom, float radius) { canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint); }
        /**
         * Points are x,y pairs joined by straight segments, and the path is never closed. Shapes
         * that close repeat their first point, and an odd count of values throws when the last
         * pair is read.
         */
        private void path(Canvas canvas, float... points) { Path path = new Path(); path.moveTo(points[0], points[1]); for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]); canvas.drawPath(path, paint); }
        @Override public void draw(Canvas canvas) {
            // Translating to the bounds' origin and then scaling makes grid coordinates 0 to 24
            // fill the bounds. Non-square bounds stretch the icon and its stroke unevenly.
            Rect bounds = getBounds(); int save = canvas.save(); canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            // An unknown name falls through to a plain circle of radius 7. A null name throws, as
            // does any switch on a null String.
            switch (name) {
                case "home":
                    path(canvas, 3f, 11f, 12f, 3f, 21f, 11f); path(canvas, 5f, 10f, 5f, 21f, 10f, 21f, 10f, 15f, 14f, 15f, 14f, 21f, 19f, 21f, 19f, 10f); break;
                case "chat":
                    path(canvas, 5f, 4f, 19f, 4f, 21f, 6f, 21f, 15f, 19f, 17f, 10f, 17f, 5f, 21f, 5f, 17f, 3f, 15f, 3f, 6f, 5f, 4f); line(canvas, 8f, 9f, 16f, 9f); line(canvas, 8f, 12f, 13f, 12f); break;
                case "check": path(canvas, 5f, 12f, 10f, 17f, 20f, 6f); break;
                case "computer": rect(canvas, 3, 4, 21, 17, 2); line(canvas, 12, 17, 12, 21); line(canvas, 8, 21, 16, 21); break;
                case "plus": line(canvas, 5, 12, 19, 12); line(canvas, 12, 5, 12, 19); break;
                case "switch": path(canvas, 4f, 8f, 20f, 8f, 16f, 4f); path(canvas, 20f, 16f, 4f, 16f, 8f, 20f); break;
                case "more": canvas.drawCircle(5, 12, .7f, paint); canvas.drawCircle(12, 12, .7f, paint); canvas.drawCircle(19, 12, .7f, paint); break;
                case "send": path(canvas, 3f, 3f, 22f, 12f, 3f, 21f, 7f, 12f, 3f, 3f); line(canvas, 7f, 12f, 22f, 12f); break;
                case "person":
                    canvas.drawCircle(12, 6.5f, 3.4f, paint); Path body = new Path(); body.moveTo(4.5f, 21); body.lineTo(4.5f, 19.5f); body.cubicTo(4.5f, 16.1f, 8, 13.4f, 12, 13.4f); body.cubicTo(16, 13.4f, 19.5f, 16.1f, 19.5f, 19.5f); body.lineTo(19.5f, 21); body.close(); canvas.drawPath(body, paint); break;
                case "menu": line(canvas, 4, 6, 20, 6); line(canvas, 4, 12, 20, 12); line(canvas, 4, 18, 20, 18); break;
                case "qr": rect(canvas, 3, 3, 9, 9, 1); rect(canvas, 15, 3, 21, 9, 1); rect(canvas, 3, 15, 9, 21, 1); path(canvas, 13, 14, 16, 14, 16, 20, 20, 20); line(canvas, 20, 13, 20, 16); break;
                case "shield": path(canvas, 12f, 2f, 20f, 5f, 20f, 12f, 17f, 18f, 12f, 22f, 7f, 18f, 4f, 12f, 4f, 5f, 12f, 2f); path(canvas, 8f, 12f, 11f, 15f, 16f, 9f); break;
                case "download": path(canvas, 12f, 3f, 12f, 15f, 8f, 11f); line(canvas, 12, 15, 16, 11); path(canvas, 4f, 16f, 4f, 21f, 20f, 21f, 20f, 16f); break;
                case "back": path(canvas, 10f, 5f, 3f, 12f, 10f, 19f); line(canvas, 3, 12, 21, 12); break;
                case "info": canvas.drawCircle(12, 12, 9, paint); line(canvas, 12, 11, 12, 16); canvas.drawCircle(12, 7, .6f, paint); break;
                case "checked": canvas.drawCircle(12, 12, 9, paint); path(canvas, 7f, 12f, 10f, 15f, 17f, 8f); break;
                case "radio": canvas.drawCircle(12, 12, 9, paint); break;
                case "up": path(canvas, 5f, 15f, 12f, 8f, 19f, 15f); break;
                case "down": path(canvas, 5f, 9f, 12f, 16f, 19f, 9f); break;
                case "left": path(canvas, 15f, 5f, 8f, 12f, 15f, 19f); break;
                case "right": case "next": path(canvas, 9f, 5f, 16f, 12f, 9f, 19f); break;
                case "enter": path(canvas, 20f, 5f, 20f, 13f, 4f, 13f); path(canvas, 10f, 7f, 4f, 13f, 10f, 19f); break;
                case "delete": path(canvas, 9f, 5f, 21f, 5f, 21f, 19f, 9f, 19f, 3f, 12f, 9f, 5f); path(canvas, 12f, 9f, 18f, 15f); path(canvas, 12f, 15f, 18f, 9f); break;
                case "settings":
                    // Eight spokes, 45 degrees apart, each running from radius 7 to radius 10
                    // around a ring of radius 4.
                    canvas.drawCircle(12, 12, 4, paint); for (int i = 0; i < 8; i++) { double a = Math.PI * i / 4; line(canvas, (float)(12 + Math.cos(a) * 7), (float)(12 + Math.sin(a) * 7), (float)(12 + Math.cos(a) * 10), (float)(12 + Math.sin(a) * 10)); } break;
                case "mic": rect(canvas, 9, 3, 15, 14, 3); canvas.drawArc(6, 7, 18, 18, 0, 180, false, paint); line(canvas, 12, 18, 12, 21); line(canvas, 9, 21, 15, 21); break;
                case "volume_up": case "volume_down": case "mute":
                    path(canvas, 3f, 9f, 7f, 9f, 12f, 5f, 12f, 19f, 7f, 15f, 3f, 15f, 3f, 9f);
                    // All three names share the speaker outline: "mute" adds a cross, and the
                    // other two add a minus, which gets a vertical bar for "volume_up".
                    if (name.equals("mute")) { path(canvas, 16f, 9f, 22f, 15f); path(canvas, 16f, 15f, 22f, 9f); } else { line(canvas, 16, 12, 22, 12); if (name.equals("volume_up")) line(canvas, 19, 9, 19, 15); } break;
                case "play_pause": path(canvas, 3f, 5f, 11f, 12f, 3f, 19f, 3f, 5f); line(canvas, 16, 6, 16, 18); line(canvas, 21, 6, 21, 18); break;
                case "stop": rect(canvas, 6, 6, 18, 18, 3); break;
                case "reports": line(canvas, 4, 20, 20, 20); line(canvas, 6, 16, 6, 12); line(canvas, 12, 16, 12, 7); line(canvas, 18, 16, 18, 4); break;
                // A 315-degree arc leaves a gap near the arrow drawn by the first path, and the
                // second path draws the clock hands.
                case "history": canvas.drawArc(4, 4, 21, 21, 206, 315, false, paint); path(canvas, 3f, 5f, 3f, 11f, 9f, 11f); path(canvas, 12f, 7f, 12f, 12f, 16f, 14f); break;
                case "play": path(canvas, 8f, 4f, 20f, 12f, 8f, 20f, 8f, 4f); break;
                case "work": rect(canvas, 4, 5, 20, 21, 2); rect(canvas, 8, 3, 16, 7, 1); path(canvas, 8f, 13f, 10f, 15f, 15f, 10f); line(canvas, 8, 18, 16, 18); break;
                case "wifi": canvas.drawArc(2, 4, 22, 24, 224, 92, false, paint); canvas.drawArc(6, 9, 18, 23, 224, 92, false, paint); canvas.drawCircle(12, 19, 1, paint); break;
                case "bluetooth": path(canvas, 12f, 2f, 12f, 22f, 18f, 16f, 6f, 7f); path(canvas, 6f, 17f, 18f, 8f, 12f, 2f); break;
                case "remote": rect(canvas, 7, 2, 17, 22, 4); canvas.drawCircle(12, 10, 3, paint); line(canvas, 11, 17, 13, 17); break;
                case "touchpad": rect(canvas, 3, 4, 21, 20, 2); line(canvas, 3, 16, 21, 16); line(canvas, 12, 16, 12, 20); break;
                // Two rows of five short dashes, spaced 3.5 units apart across and 3 units down,
                // with a longer line under them for the space bar.
                case "keyboard": rect(canvas, 2, 5, 22, 19, 2); for (int row = 0; row < 2; row++) for (int col = 0; col < 5; col++) line(canvas, col * 3.5f + 5, row * 3f + 9, col * 3.5f + 5.2f, row * 3f + 9); line(canvas, 8, 16, 16, 16); break;
                default: canvas.drawCircle(12, 12, 7, paint); break;
            }
            // Undoes both the translate and the scale, so the caller's canvas is unchanged after
            // drawing.
            canvas.restoreToCount(save);
        }
        /**
         * Paint alpha replaces the colour's alpha channel for every stroke. invalidateSelf asks
         * the host to redraw with the new value.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
