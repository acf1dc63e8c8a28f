/*
 * Navigation bar with one button per home page, laid out as a row or a column, plus static helpers
 * that move between pages. The constructor builds the buttons in ORDER and wires their clicks to
 * the Select callback; select restyles them for the active page. open sends the reports page to
 * RemoteWorkActivity and every other page to MainActivity with the page number as an extra, and
 * picks the slide animation by which activity is involved.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

final class PhoneNavigation extends LinearLayout {
    interface Select {
        void page(int index);
    }

    static final String PAGE = "ralnolor_home_page";
    static final int CHAT = 0;
    static final int REMOTE = 1;
    static final int SETTINGS = 2;
    static final int REPORTS = 3;
    // Display order of the pages; arrays below are indexed by page number.
    private static final int[] ORDER = {CHAT, REPORTS, REMOTE, SETTINGS};
    private static final String[] LABELS = {"小麦", "遥控", "我的", "汇报"};
    private static final String[] DESCRIPTIONS = {"小麦聊天", "遥控电脑", "我的", "AI 汇报"};
    private static final String[] ICONS = {"chat", "computer", "person", "reports"};
    /**
     * Indexed by page number, not by display position, so buttons[REPORTS] is the second button
     * shown.
     */
    private final Button[] buttons = new Button[4];

    PhoneNavigation(Activity activity, boolean vertical, Select listener) {
        super(activity);
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        setPadding(PhoneUi.dp(activity, 8), PhoneUi.dp(activity, 4),
                PhoneUi.dp(activity, 8), PhoneUi.dp(activity, 5));
        setBackgroundColor(Color.WHITE);
        setTag("phone-navigation");
        // With ORDER {0, 3, 1, 2}, the buttons appear as chat, reports, remote, settings.
        for (int page : ORDER) {
            Button button = PhoneUi.button(activity, LABELS[page], false);
            button.setTag("navigation-" + page);
            button.setContentDescription(DESCRIPTIONS[page]);
            button.setTextSize(12);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setGravity(Gravity.CENTER);
            button.setPadding(PhoneUi.dp(activity, 2), PhoneUi.dp(activity, 4),
                    PhoneUi.dp(activity, 2), PhoneUi.dp(activity, 4));
            button.setCompoundDrawablePadding(PhoneUi.dp(activity, 3));
            buttons[page] = button;
            // Each listener captures its own page number, so a click reports the page, not the
            // button's position.
            button.setOnClickListener(view -> listener.page(page));
            LinearLayout.LayoutParams params = vertical
                    ? new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                    : new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(PhoneUi.dp(activity, 2), 0, PhoneUi.dp(activity, 2), 0);
            addView(button, params);
        }
    }

    /**
     * Every button is restyled on each call, so a page outside 0 to 3 leaves all of them inactive.
     * Each button gets a new background and an icon tinted with its text colour.
     */
    void select(int page) {
        for (int index : ORDER) {
            Button button = buttons[index];
            boolean active = index == page;
            int color = active ? PhoneUi.BLUE : PhoneUi.MUTED;
            button.setSelected(active);
            button.setTextColor(color);
            button.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x154D4DBE),
                    PhoneUi.surface(getContext(), Color.WHITE, 8),
                    null
            ));
            button.setCompoundDrawables(null, PhoneUi.icon(getContext(), ICONS[index], color, 19), null, null);
        }
    }

    /**
     * getIdentifier yields 0 for a missing resource, which overridePendingTransition treats as no
     * animation.
     */
    static void transition(Activity activity, boolean reveal) {
        String mode = reveal ? "report_" : "home_";
        // Animations are looked up by name: report_enter/report_exit or home_enter/home_exit.
        activity.overridePendingTransition(
                activity.getResources().getIdentifier(mode + "enter", "anim",
                        activity.getPackageName()),
                activity.getResources().getIdentifier(mode + "exit", "anim",
                        activity.getPackageName())
        );
    }

    static void open(Activity activity, int page) {
        // By Java precedence, putExtra and addFlags apply only to the MainActivity intent, so the
        // reports intent carries no page extra and no flags. CLEAR_TOP with SINGLE_TOP returns to
        // an existing MainActivity instead of stacking a new one.
        Intent destination = page == REPORTS
                ? new Intent(activity, RemoteWorkActivity.class)
                : new Intent(activity, MainActivity.class)
                .putExtra(PAGE, page)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The activity is started here only when DirectDictationTravel.go returns false.
        if (!DirectDictationTravel.go(activity, destination)) {
            activity.startActivity(destination);
        }
        // The reports animation plays when entering reports. The home animation plays only when
        // leaving RemoteWorkActivity, so page switches within MainActivity get no overridden
        // transition.
        if (page == REPORTS) transition(activity, true);
        else if (activity instanceof RemoteWorkActivity) transition(activity, false);
    }
}
