/*
 * Builds the home screen list: a fixed header, then the computer conversations supplied through
 * render. The header holds the phone voice-chat row and a tappable "电脑对话" section bar that folds
 * the section. The adapter shows no rows when collapsed, and one placeholder row when the list is
 * empty. The placeholder is a pairing prompt while unpaired; otherwise there is one ChatRow per
 * Item. The folded state is read from the "app" preferences at construction and written back on
 * every toggle. render compares the new data with the current list and notifies the adapter only
 * when something differs.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 首页收件箱：手机语音入口，以及可折叠的电脑对话分组和其中的会话列表。
 */
final class ConversationInbox {
    /**
     * Called with the conversation of a tapped row.
     */
    interface Open { void chat(RemoteWorkDirectory.Conversation conversation); }

    /**
     * One inbox row; time is in seconds since the epoch (getView multiplies by 1000), and 0 or
     * less shows no time.
     */
    static final class Item {
        final RemoteWorkDirectory.Conversation conversation;
        final String preview;
        final long time;

        Item(RemoteWorkDirectory.Conversation conversation, String preview, long time) {
            this.conversation = conversation;
            this.preview = preview;
            this.time = time;
        }

        /**
         * Comparison used by render; taskId, title and preview must be non-null on this item,
         * because equals is called on them.
         */
        boolean same(Item other) {
            return conversation.taskId.equals(other.conversation.taskId)
                    && conversation.title.equals(other.conversation.title)
                    && preview.equals(other.preview)
                    && time == other.time;
        }
    }

    /**
     * The list view that callers place in their layout.
     */
    final ListView root;

    private final Activity activity;
    private final Open open;
    private final Runnable pair;
    private final TextView sectionTitle;
    private final ImageView foldIcon;
    /**
     * Single placeholder view returned for the empty position; it is never recycled into a
     * conversation row.
     */
    private final View empty;
    private final TextView emptyTitle;
    private final TextView emptyDetail;
    /**
     * Current rows; replaced as a whole only when render detects a change.
     */
    private final List<Item> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * Whether a computer is paired; chooses the placeholder text and whether it is clickable.
     */
    private boolean paired;
    /**
     * When true the adapter reports zero rows and only the header stays visible.
     */
    private boolean collapsed;

    ConversationInbox(Activity activity, Runnable phoneChat, Runnable pair, Open open) {
        this.activity = activity;
        this.open = open;
        this.pair = pair;
        collapsed = activity.getSharedPreferences("app", Activity.MODE_PRIVATE)
                .getBoolean("computer_chats_collapsed", false);
        root = new ListView(activity);
        root.setTag("conversation-inbox");
        root.setDivider(null);
        root.setClipToPadding(false);
        root.setPadding(dp(14), 0, dp(14), dp(10));
        root.setScrollBarSize(dp(2));

        LinearLayout header = PhoneUi.column(activity);
        ChatRow home = new ChatRow(activity);
        home.setTag("chat-phone");
        home.show("手机小麦", "语音聊天", "", true);
        home.background(true, true);
        home.setFocusable(true);
        home.setOnClickListener(view -> phoneChat.run());
        header.addView(home);

        LinearLayout divider = PhoneUi.row(activity);
        divider.setTag("chat-direct");
        divider.setPadding(dp(12), 0, dp(12), 0);
        divider.setMinimumHeight(dp(46));
        // In a RippleDrawable the third argument is the mask, so the ripple is limited to the 8dp
        // rounded surface.
        divider.setForeground(new RippleDrawable(ColorStateList.valueOf(0x135051B8),
                null, PhoneUi.surface(activity, Color.WHITE, 8)));
        sectionTitle = PhoneUi.label(activity, "电脑对话", 14, PhoneUi.MUTED);
        sectionTitle.setTypeface(null, Typeface.BOLD);
        divider.addView(sectionTitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        foldIcon = new ImageView(activity);
        foldIcon.setScaleType(ImageView.ScaleType.CENTER);
        foldIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        divider.addView(foldIcon, new LinearLayout.LayoutParams(dp(22), dp(25)));
        divider.setFocusable(true);
        // getCount depends on collapsed, so the adapter is notified after the flag flips and is
        // saved.
        divider.setOnClickListener(view -> {
            collapsed = !collapsed;
            activity.getSharedPreferences("app", Activity.MODE_PRIVATE).edit()
                    .putBoolean("computer_chats_collapsed", collapsed).apply();
            renderSection();
            adapter.notifyDataSetChanged();
        });
        PhoneUi.add(header, divider, 8);
        // Header rows are not selectable; they scroll with the list.
        root.addHeaderView(header, null, false);

        // The placeholder is built once as a single rounded card; render fills its texts and click
        // behaviour.
        empty = new ChatRow(activity);
        ((ChatRow) empty).background(true, true);
        emptyTitle = ((ChatRow) empty).title;
        emptyDetail = ((ChatRow) empty).preview;
        ((ChatRow) empty).icon.setImageDrawable(
                PhoneUi.icon(activity, "qr", PhoneUi.BLUE, 22));
        // Sets the placeholder texts to the unpaired state before the adapter is attached.
        renderSection();
        render(false, new ArrayList<>());
        root.setAdapter(adapter);
    }

    /**
     * Example: same paired flag, same size, and only the second item's preview differs, so changed
     * is true and the list is replaced.
     */
    void render(boolean paired, List<Item> next) {
        boolean changed = this.paired != paired || items.size() != next.size();
        if (!changed) {
            for (int index = 0; index < items.size(); index++)
                if (!items.get(index).same(next.get(index))) { changed = true; break; }
        }
        this.paired = paired;
        // The new items are copied into this list, so later edits to the caller's list don't reach
        // the adapter.
        if (changed) { items.clear(); items.addAll(next); }
        renderSection();
        emptyTitle.setText(paired ? "暂无可回复的电脑对话" : "扫码连接电脑");
        emptyDetail.setText(paired
                ? "电脑有可用会话后会同步到这里"
                : "配对后可在手机上接着聊");
        empty.setTag(paired ? "inbox-empty" : "home-computer-pair");
        // Only the unpaired prompt reacts to taps, opening the pairing flow.
        empty.setOnClickListener(paired ? null : view -> pair.run());
        empty.setClickable(!paired);
        empty.setFocusable(!paired);
        // The placeholder updates in place; the adapter is notified only when its row data
        // changed.
        if (changed) adapter.notifyDataSetChanged();
    }

    /**
     * The label is set on the section bar, the parent of the title; e.g. collapsed with 3 items
     * reads "展开电脑对话，3 条".
     */
    private void renderSection() {
        ((View) sectionTitle.getParent()).setContentDescription(
                (collapsed ? "展开" : "收起") + "电脑对话"
                        + (items.isEmpty() ? "" : "，" + items.size() + " 条"));
        foldIcon.setImageDrawable(PhoneUi.icon(activity, collapsed ? "down" : "up",
                PhoneUi.MUTED, 16));
    }

    private final class Adapter extends BaseAdapter {
        /**
         * Example: 0 items gives 1 (the placeholder), 5 items gives 5, and collapsed always gives
         * 0.
         */
        @Override public int getCount() { return collapsed ? 0 : Math.max(1, items.size()); }
        @Override public Object getItem(int position) {
            // Position 0 of an empty list is the placeholder, which has no item.
            return items.isEmpty() ? null : items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        /**
         * A separate view type keeps the placeholder out of conversation-row recycling.
         */
        @Override public int getItemViewType(int position) { return items.isEmpty() ? 0 : 1; }
        @Override public boolean areAllItemsEnabled() { return false; }
        /**
         * The placeholder is enabled only as the unpaired pairing prompt; conversation rows are
         * always enabled.
         */
        @Override public boolean isEnabled(int position) { return !items.isEmpty() || !paired; }

        @Override public View getView(int position, View reuse, ViewGroup parent) {
            if (items.isEmpty()) return empty;
            Item item = items.get(position);
            ChatRow row = reuse instanceof ChatRow ? (ChatRow) reuse : new ChatRow(activity);
            row.setTag("inbox-chat-" + item.conversation.taskId);
            // Today's times show as "HH:mm", earlier ones as month and day, and a non-positive
            // time as an empty string.
            String time = item.time > 0 ? DateUtils.isToday(item.time * 1000L)
                    ? DateFormat.format("HH:mm", new Date(item.time * 1000L)).toString()
                    : DateFormat.format("M月d日", new Date(item.time * 1000L)).toString() : "";
            row.show(item.conversation.title, item.preview, time, false);
            // Top corners round on the first row and bottom corners on the last; a lone row gets
            // both.
            row.background(position == 0, position == items.size() - 1);
            // Each bind replaces the listener, so a recycled row opens the conversation it
            // currently shows.
            row.setOnClickListener(view -> open.chat(item.conversation));
            return row;
        }
    }

    /**
     * Card-style row: icon, title with time on the right, a one-line preview below, and an
     * optional bottom divider.
     */
    private static final class ChatRow extends LinearLayout {
        final ImageView icon;
        final TextView title;
        final TextView preview;
        final TextView time;
        private final Paint dividerPaint = new Paint();
        private boolean divider;

        ChatRow(Activity activity) {
            super(activity);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(64));
            setPadding(dp(12), dp(8), dp(12), dp(8));
            dividerPaint.setColor(0xFFE6E8EE);
            setForeground(new RippleDrawable(ColorStateList.valueOf(0x125051B8), null,
                    PhoneUi.surface(activity, Color.WHITE, 8)));

            icon = new ImageView(activity);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int iconSize = dp(28);
            addView(icon, new LayoutParams(iconSize, iconSize));

            LinearLayout text = PhoneUi.column(activity);
            LinearLayout.LayoutParams textParams = new LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.setMarginStart(dp(10));
            addView(text, textParams);
            LinearLayout top = PhoneUi.row(activity);
            title = PhoneUi.label(activity, "", 16, PhoneUi.INK);
            title.setTypeface(Typeface.create("sans-serif-medium",
                    Typeface.NORMAL));
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(title, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            time = PhoneUi.label(activity, "", 11, PhoneUi.MUTED);
            time.setSingleLine();
            LinearLayout.LayoutParams timeParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            timeParams.setMarginStart(dp(7));
            top.addView(time, timeParams);
            text.addView(top);
            preview = PhoneUi.label(activity, "", 13, PhoneUi.MUTED);
            preview.setSingleLine();
            preview.setEllipsize(TextUtils.TruncateAt.END);
            PhoneUi.add(text, preview, 2);
        }

        /**
         * Radii come in x/y pairs ordered top-left, top-right, bottom-right, bottom-left; every
         * row except a bottom one gets a divider.
         */
        void background(boolean top, boolean bottom) {
            int topRadius = top ? dp(8) : 0;
            int bottomRadius = bottom ? dp(8) : 0;
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadii(new float[] {
                    topRadius, topRadius, topRadius, topRadius,
                    bottomRadius, bottomRadius, bottomRadius, bottomRadius
            });
            setBackground(background);
            divider = !bottom;
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Drawn after the children as a 1px line from 50dp (12dp padding, 28dp icon, 10dp
            // margin) to 12dp short of the right edge.
            if (divider) canvas.drawRect(dp(50), getHeight() - 1,
                    getWidth() - dp(12), getHeight(), dividerPaint);
        }

        void show(String rowTitle, String rowPreview, String rowTime, boolean phone) {
            title.setText(rowTitle);
            preview.setText(rowPreview);
            time.setText(rowTime);
            // An empty time is hidden so the title can take the whole width.
            time.setVisibility(rowTime.isEmpty() ? View.GONE : View.VISIBLE);
            icon.setImageDrawable(PhoneUi.icon(getContext(), phone ? "mic" : "chat",
                    phone ? PhoneUi.BLUE : PhoneUi.MUTED, 20));
        }

        private int dp(int value) { return PhoneUi.dp(getContext(), value); }
    }

    private int dp(int value) { return PhoneUi.dp(activity, value); }
}
