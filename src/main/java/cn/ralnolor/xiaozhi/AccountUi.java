/*
 * Builds the account settings screen from views created in code. group() adds a bold section
 * heading and returns a white outlined card, and row() appends tappable entries into such a card.
 * Identity is the account header card. Rows share the card as their parent, so row() uses the
 * card's child count to decide whether a divider goes first. Identity.show() runs with null from
 * the constructor to set the signed-out texts, and can be called again with an account JSON object
 * to show the name and masked phone.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class AccountUi {
    /**
     * ACCENT colours the Identity badge and chevron; TITLE colours row titles and the header name.
     */
    private static final int ACCENT = 0xff4e53b9;
    private static final int TITLE = 0xff202640;

    /**
     * Accepts only an 11-digit string starting with 1 and keeps its first three and last four
     * digits, so 13800001234 becomes "138 •••• 1234". Any other input yields an empty string,
     * which Identity.show() replaces with a fallback text.
     */
    static String maskedPhone(String phone) {
        if (!phone.matches("1[0-9]{10}")) return "";
        return phone.substring(0, 3) + " •••• " + phone.substring(7);
    }

    /**
     * Returns the card body for the caller to fill with row(). The heading is added to the parent
     * before the body, so it stays directly above it.
     */
    static LinearLayout group(Activity activity, LinearLayout parent, String title) {
        TextView heading = PhoneUi.label(
            activity, title, 13, PhoneUi.MUTED
        );
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(PhoneUi.dp(activity, 4), 0, 0, 0);
        PhoneUi.add(parent, heading, 17);
        LinearLayout body = PhoneUi.column(activity);
        body.setBackground(
            PhoneUi.outlined(activity, Color.WHITE, 0xffe6e8ee, 1, 10)
        );
        // Clips children to the background's outline, so row backgrounds and ripples do not paint
        // past the card's shape.
        body.setClipToOutline(true);
        PhoneUi.add(parent, body, 7);
        return body;
    }

    /**
     * Appends one row (icon, title, optional detail, chevron) and returns its detail label so the
     * caller can change that text later. When detail is empty, the label is created but never
     * added, so text set on it later stays off screen.
     */
    static TextView row(Activity activity, LinearLayout parent,
                        String iconTag, String title, String icon,
                        String detail, Runnable action) {
        // A divider goes before every row except the first in the card. Its 50 dp start inset
        // equals the 13 dp row padding plus the 27 dp icon plus the 10 dp text margin, so it lines
        // up with the title text.
        if (parent.getChildCount() > 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(0xffe9ebf3);
            LinearLayout.LayoutParams dividerLayout = new LinearLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PhoneUi.dp(activity, 1));
            dividerLayout.setMarginStart(PhoneUi.dp(activity, 50));
            dividerLayout.setMarginEnd(PhoneUi.dp(activity, 13));
            parent.addView(divider, dividerLayout);
        }
        LinearLayout item = PhoneUi.row(activity);
        item.setTag(iconTag);
        item.setMinimumHeight(PhoneUi.dp(activity, 55));
        item.setPadding(PhoneUi.dp(activity, 13), PhoneUi.dp(activity, 7),
            PhoneUi.dp(activity, 11), PhoneUi.dp(activity, 7));
        // The ripple has no mask and draws its translucent press highlight over the white surface
        // content.
        item.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x135051b8),
            null, PhoneUi.surface(activity, Color.WHITE, 0)
        ));
        item.setFocusable(true);
        // The action is only run on tap, so a null action fails at click time rather than while
        // the row is being built.
        item.setOnClickListener(event -> action.run());
        ImageView view = icon(activity, icon, PhoneUi.MUTED, 19);
        int size = PhoneUi.dp(activity, 27);
        item.addView(view, new LinearLayout.LayoutParams(size, size));
        LinearLayout text = PhoneUi.column(activity);
        // Zero width with weight 1 lets the text column take all the space left between the icon
        // and the chevron.
        LinearLayout.LayoutParams textLayout = new LinearLayout
            .LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLayout.setMarginStart(PhoneUi.dp(activity, 10));
        textLayout.setMarginEnd(PhoneUi.dp(activity, 6));
        item.addView(text, textLayout);
        text.addView(PhoneUi.label(activity, title, 16, TITLE));
        TextView detailLabel = PhoneUi.label(activity, detail, 12, PhoneUi.MUTED);
        if (!detail.isEmpty()) PhoneUi.add(text, detailLabel, 1);
        item.addView(icon(activity, "next", 0xff7c84a2, 16), new LinearLayout
            .LayoutParams(PhoneUi.dp(activity, 18), PhoneUi.dp(activity, 24)));
        parent.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return detailLabel;
    }

    /**
     * These icons are decorative and hidden from accessibility services, so screen readers
     * announce only the row text.
     */
    private static ImageView icon(Activity activity, String name,
                                  int color, int dp) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImageDrawable(PhoneUi.icon(activity, name, color, dp));
        view.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        return view;
    }

    private AccountUi() {}

    /**
     * Header card for the account. A null action makes it display-only, with no badge, chevron,
     * ripple or click handling.
     */
    static final class Identity extends LinearLayout {
        private final TextView title;
        private final TextView detail;

        Identity(Activity activity, Runnable action) {
            super(activity);
            setTag("account-identity");
            setGravity(Gravity.CENTER_VERTICAL);
            int padding = PhoneUi.dp(activity, 16);
            setPadding(padding, padding, padding, padding);
            setBackground(PhoneUi.outlined(
                activity, Color.WHITE, 0xffe6e8ee, 1, 10
            ));
            ImageView logo = new ImageView(activity);
            // The logo is looked up by resource name at run time; getIdentifier returns 0 when no
            // drawable of that name exists.
            logo.setImageResource(activity.getResources().getIdentifier(
                "ralnolor_logo", "drawable", activity.getPackageName()
            ));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            );
            int logoSize = PhoneUi.dp(activity, 44);
            addView(logo, new LayoutParams(logoSize, logoSize));
            LinearLayout name = PhoneUi.column(activity);
            LayoutParams nameLayout = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameLayout.setMarginStart(PhoneUi.dp(activity, 12));
            addView(name, nameLayout);
            if (action != null) {
                TextView badge = PhoneUi.label(
                    activity, "语麦账号", 12, ACCENT
                );
                badge.setTypeface(null, Typeface.BOLD);
                name.addView(badge);
            }
            title = PhoneUi.label(activity, "", 20, TITLE);
            title.setTag("account-name");
            title.setTypeface(null, Typeface.BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // The spacing argument is 3 when the badge sits above the title and 0 when the title
            // is first in the column.
            PhoneUi.add(name, title, action != null ? 3 : 0);
            detail = PhoneUi.label(activity, "", 13, PhoneUi.MUTED);
            detail.setTag("account-detail");
            PhoneUi.add(name, detail, 3);
            if (action != null) {
                addView(icon(activity, "next", ACCENT, 20), new LayoutParams(
                    PhoneUi.dp(activity, 20), PhoneUi.dp(activity, 24)
                ));
                setForeground(new RippleDrawable(
                    ColorStateList.valueOf(0x175051b8), null,
                    PhoneUi.surface(activity, Color.WHITE, 10)
                ));
                setFocusable(true);
                setOnClickListener(event -> action.run());
            }
            // This call must come after title and detail are assigned, because show() writes to
            // both; it sets the signed-out texts.
            show(null);
        }

        /**
         * Null shows the sign-in prompt. Otherwise the trimmed nickname and masked phone are
         * shown, and each falls back to a generic line when empty, so a missing key (optString
         * gives "") or a badly formatted phone still gives readable text.
         */
        void show(JSONObject account) {
            if (account == null) {
                title.setText("登录或管理账号");
                detail.setText("使用电脑版语麦账号");
                return;
            }
            String nickname = account.optString("nickname").trim();
            String phone = AccountUi.maskedPhone(account.optString("phone"));
            title.setText(nickname.isEmpty() ? "我的语麦账号" : nickname);
            detail.setText(phone.isEmpty() ? "账号已登录" : phone);
        }
    }
}
