/*
 * Shows a report's analysis as a vertical stack of cards and keeps track of which card is playing.
 * render builds one card per section title when a ready analysis splits into sections, and one
 * untitled card when it does not. Otherwise it shows a muted summary line. It skips rebuilding
 * when nothing changed. Cards are tappable only when a SectionPlayer is set before render.
 * showPlaying then highlights the card with the given index. The static helpers build button
 * labels, metadata and source notices from the same readiness checks.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

final class RemoteReportSummary extends LinearLayout {
    interface SectionPlayer { void play(String reportKey, int index); }
    private static final String[] TITLES = ReportSpeechText.TITLES;
    /**
     * Both arrays are indexed by section position and hold null for any card built without tap
     * support.
     */
    private final LinearLayout[] cards = new LinearLayout[TITLES.length];
    private final TextView[] states = new TextView[TITLES.length];
    private SectionPlayer sectionPlayer;
    /**
     * Values from the last render, used to skip rebuilding the views when the same content arrives
     * again.
     */
    private String lastKey, lastText;
    private boolean lastAnalyzed;
    RemoteReportSummary(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setTag("report-analysis");
    }
    void showPlaying(int playing) {
        for (int i = 0; i < cards.length; i++) {
            LinearLayout card = cards[i];
            // Skips missing cards and cards whose selection already matches, so only changed cards
            // are touched. For playing = 2, card 2 turns selected and card 0 falls back to its ICE
            // background.
            if (card == null || (i == playing) == card.isSelected()) continue;
            card.setSelected(i == playing);
            // The non-playing colours match addSection, where only the first card is highlighted.
            card.setBackground(PhoneUi.surface(getContext(), i == playing ? -3481857 : i == 0 ? PhoneUi.ICE : Color.WHITE, 12));
            states[i].setVisibility(i == playing ? VISIBLE : GONE);
        }
    }
    void setSectionPlayer(SectionPlayer player) { sectionPlayer = player; }
    void render(RemoteWorkClient.Entry entry, String summary) {
        boolean analyzed = ready(entry);
        String text = analyzed ? entry.analysis.text : summary;
        String key = entry == null ? "" : entry.report.key();
        // An unchanged key, text and ready state leave the existing views alone, including their
        // selection and scroll state.
        if (text.equals(lastText) && key.equals(lastKey) && analyzed == lastAnalyzed) return;
        lastKey = key; lastText = text; lastAnalyzed = analyzed;
        removeAllViews();
        // Clearing the index arrays stops showPlaying from touching views that were just removed.
        Arrays.fill(cards, null);
        Arrays.fill(states, null);
        if (!analyzed) { addView(label(text, 15, PhoneUi.MUTED)); return; }
        String[] parts = sections(text);
        // A null split means the text has no recognised sections. It gets one card with index -1,
        // which makes it non-tappable.
        if (parts == null) addSection("已有简要分析", text, true, key, -1);
        else for (int i = 0; i < TITLES.length; i++) addSection(TITLES[i], parts[i], i == 0, key, i);
    }
    static boolean ready(RemoteWorkClient.Entry entry) {
        // The analysis must be ready and tied to the report's current event. An analysis left from
        // an earlier event counts as not ready.
        return entry != null && entry.analysis != null && entry.analysis.state.equals("ready")
                && entry.analysis.eventId.equals(entry.report.eventId);
    }
    static boolean hasLegacyAnalysis(RemoteWorkClient.Entry entry) {
        // Legacy means ready, but written without the section structure.
        return ready(entry) && sections(entry.analysis.text) == null;
    }
    static String analysisButtonLabel(RemoteWorkClient.Entry entry, boolean busy, boolean failure) {
        if (busy) return "正在分析…";
        if (failure) return "重试分析";
        return hasLegacyAnalysis(entry) ? "重新分析" : "生成重点";
    }
    static String metadata(RemoteWorkClient.Entry entry, String updated, boolean newest) {
        if (entry == null) return "";
        // Only the first line of the target text is kept.
        String target = entry.report.target(updated).split("\n", 2)[0];
        // Codex targets are used as they are. Others get the source label as a prefix unless it is
        // already there: label "Kimi" and target "x" give "Kimi · x".
        String source = "codex".equals(entry.report.adapterId) ? target
                : target.startsWith(entry.report.sourceLabel() + " · ") ? target
                : entry.report.sourceLabel() + " · " + target;
        return (newest ? "最新报告" : "所选报告") + " · " + source + " · "
                + (entry.report.state.equals("success") ? "已完成" : "未完成");
    }
    static String sourceNotice(RemoteWorkProtocol.Report report) {
        if (report == null || "codex".equals(report.adapterId)) return "";
        if ("workbuddy".equals(report.adapterId)) return "WorkBuddy · 仅完成汇报，原对话回复/提问未接入";
        return "kimi".equals(report.adapterId) ? "Kimi · 当前仅运行监测与接收汇报，原对话回复未接入"
                : "未验证 AI · 报告/回复未接入";
    }
    static String[] sections(String text) {
        return ReportSpeechText.sections(text);
    }
    private void addSection(String title, String body, boolean highlighted,
            String reportKey, int index) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(VERTICAL);
        section.setPadding(dp(12), dp(7), dp(12), dp(9));
        section.setBackground(PhoneUi.surface(getContext(), highlighted ? PhoneUi.ICE : Color.WHITE, 12));
        TextView heading = label(title, 13, highlighted ? PhoneUi.BLUE : PhoneUi.MUTED);
        heading.setTypeface(null, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        // A card is tappable only with a player and a real section index. The legacy card, with
        // index -1, never is.
        boolean tap = sectionPlayer != null && index >= 0;
        if (tap) {
            LinearLayout labels = PhoneUi.row(getContext());
            labels.addView(heading, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView playing = label("正在播放", 12, PhoneUi.BLUE);
            playing.setVisibility(GONE);
            labels.addView(playing);
            section.addView(labels);
            cards[index] = section;
            states[index] = playing;
            section.setTag("report-section-" + index);
            section.setFocusable(true);
            // The key is captured when the card is built, so a tap plays the section of the report
            // that was shown then.
            section.setOnClickListener(v -> sectionPlayer.play(reportKey, index));
        } else section.addView(heading);
        TextView content = label(body, 15, PhoneUi.INK);
        content.setLineSpacing(dp(2), 1);
        // Text selection is turned off on tappable cards, leaving taps to the playback click
        // listener.
        content.setTextIsSelectable(!tap);
        section.addView(content);
        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(6); addView(section, p);
    }
    private TextView label(String value, int size, int color) {
        TextView view = new TextView(getContext()); view.setText(value);
        view.setTextSize(size); view.setTextColor(color); return view;
    }
    private int dp(int v) { return PhoneUi.dp(getContext(), v); }
}
