/*
 * Builds a full-screen dialog for one task report, with an analysis page and an original-text page
 * switched by two tab buttons, plus a status line and playback buttons. The constructor builds the
 * view tree once and, in landscape, moves the controls into a fixed-width side column beside the
 * scrolling reader. Button clicks only call the Runnables passed in; the caller pushes state back
 * in through render, which copies the selected entry, the detail load state and the playback flags
 * into the views. Each switch to the original page runs readOriginal, so showing the full text
 * also triggers a read.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class RemoteReportDialog {
    private final Activity owner;
    private final Dialog dialog;
    private final TextView meta;
    private final Button summaryTab;
    private final Button originalTab;
    private final RemoteReportSummary analysis;
    private final TextView savedSummary;
    private final Button generate;
    private final TextView status;
    private final Button retry;
    private final TextView original;
    private final TextView phase;
    private final Button listen;
    private final LinearLayout analysisPage;
    private final LinearLayout originalPage;
    private final ScrollView scroll;
    private final Runnable readOriginal;

    /**
     * readOriginal runs every time the original page is shown, and dismissed runs on every
     * dismissal, whether from the close button, dismiss() or the system back action.
     */
    RemoteReportDialog(Activity owner, Runnable listen, Runnable stop, Runnable generate, Runnable readOriginal, Runnable retry, Runnable dismissed) {
        this.owner = owner;
        this.readOriginal = readOriginal;
        dialog = new Dialog(owner);
        // The header row built below takes the place of the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = column();
        panel.setPadding(dp(16), dp(8), dp(16), dp(10));
        panel.setBackgroundColor(PhoneUi.PAGE);

        LinearLayout header = PhoneUi.row(owner);
        TextView title = text("任务报告", 22);
        // Zero width with weight 1 lets the title fill whatever space the close button leaves.
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = PhoneUi.button(owner, "返回", false);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(header);

        meta = text("", 13);
        meta.setTag("report-reader-meta");
        panel.addView(meta);

        LinearLayout tabs = PhoneUi.row(owner);
        summaryTab = PhoneUi.button(owner, "分析重点", false);
        originalTab = PhoneUi.button(owner, "报告原文", false);
        addPair(tabs, summaryTab, originalTab);
        panel.addView(tabs);
        // Showing the original page also runs readOriginal.
        summaryTab.setOnClickListener(v -> showOriginal(false));
        originalTab.setOnClickListener(v -> showOriginal(true));

        scroll = new ScrollView(owner);
        // Fill-viewport stretches short pages to the full height of the scroll area.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(true);
        LinearLayout pages = column();
        pages.setPadding(0, dp(9), 0, dp(4));

        analysisPage = column();
        this.analysis = new RemoteReportSummary(owner);
        analysisPage.addView(this.analysis);
        savedSummary = text("", 15);
        savedSummary.setTag("saved-report-summary");
        savedSummary.setTextIsSelectable(true);
        // Hidden until render finds a saved summary and no generated analysis.
        savedSummary.setVisibility(View.GONE);
        analysisPage.addView(savedSummary);
        this.generate = PhoneUi.button(owner, "生成重点", false);
        this.generate.setOnClickListener(v -> generate.run());
        analysisPage.addView(this.generate);
        pages.addView(analysisPage);

        originalPage = column();
        // Placeholder until render sets the load message for the selected report.
        status = text("正在读取报告全文…", 14);
        originalPage.addView(status);
        this.retry = PhoneUi.button(owner, "重新获取全文", false);
        this.retry.setOnClickListener(v -> retry.run());
        originalPage.addView(this.retry);
        original = text("", 16);
        original.setTextIsSelectable(true);
        // Long lines wrap instead of scrolling sideways.
        original.setHorizontallyScrolling(false);
        original.setLineSpacing(dp(4), 1.0f);
        originalPage.addView(original, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pages.addView(originalPage);
        scroll.addView(pages);
        // Zero height with weight 1 gives the scroll area all the vertical space between the tabs
        // and the status and action rows.
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        phase = text("", 13);
        // Capped at three lines so a long message cannot push the action buttons off the panel.
        phase.setMaxLines(3);
        panel.addView(phase);
        LinearLayout actions = PhoneUi.row(owner);
        this.listen = PhoneUi.button(owner, "听完整汇报", true);
        this.listen.setOnClickListener(v -> listen.run());
        Button stopButton = PhoneUi.button(owner, "停止", false);
        stopButton.setOnClickListener(v -> stop.run());
        addPair(actions, this.listen, stopButton);
        panel.addView(actions);
        // In landscape the controls move into a scrolling side column next to the reader.
        if (PhoneUi.landscape(owner)) {
            // Each view is detached from the panel first, because an Android view can have only
            // one parent and adding it to the sidebar while still attached would throw.
            panel.removeView(header);
            panel.removeView(meta);
            panel.removeView(tabs);
            panel.removeView(scroll);
            panel.removeView(phase);
            panel.removeView(actions);
            panel.setOrientation(LinearLayout.HORIZONTAL);
            header.setOrientation(LinearLayout.VERTICAL);
            // The header's first child is the title; with the header now vertical, the title and
            // close button each span the sidebar.
            header.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            close.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout sidebar = column();
            sidebar.addView(header);
            sidebar.addView(meta);
            tabs.setOrientation(LinearLayout.VERTICAL);
            // Tabs are stacked full width with a 6 dp gap below each.
            for (int index = 0; index < tabs.getChildCount(); index++) {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.bottomMargin = dp(6);
                tabs.getChildAt(index).setLayoutParams(layout);
            }
            sidebar.addView(tabs);
            sidebar.addView(phase);
            actions.setOrientation(LinearLayout.VERTICAL);
            for (int index = 0; index < actions.getChildCount(); index++) {
                actions.getChildAt(index).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            sidebar.addView(actions);
            ScrollView sidebarScroll = new ScrollView(owner);
            sidebarScroll.setTag("report-reader-controls");
            sidebarScroll.addView(sidebar);
            // A fixed 240 dp wide column that scrolls, so every control stays reachable on a short
            // landscape screen.
            panel.addView(sidebarScroll, new LinearLayout.LayoutParams(dp(240), LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams readerLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            readerLayout.leftMargin = dp(12);
            // The reader takes the remaining width, 12 dp from the sidebar.
            panel.addView(scroll, readerLayout);
        }
        dialog.setContentView(panel);
        dialog.setOnDismissListener(ignored -> dismissed.run());
        // Starts on the analysis page; showing that page does not run readOriginal.
        showOriginal(false);
    }

    /**
     * Every show starts on the analysis tab, then makes the window full screen with the page
     * background colour.
     */
    void show() {
        showOriginal(false);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(PhoneUi.PAGE));
            window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    boolean showing() {
        return dialog.isShowing();
    }

    void dismiss() {
        dialog.dismiss();
    }

    /**
     * Toggles page visibility and tab styling and scrolls back to the top; choosing the original
     * page runs readOriginal every time, including repeat taps on that tab.
     */
    private void showOriginal(boolean original) {
        analysisPage.setVisibility(original ? View.GONE : View.VISIBLE);
        originalPage.setVisibility(original ? View.VISIBLE : View.GONE);
        summaryTab.setSelected(!original);
        originalTab.setSelected(original);
        PhoneUi.segment(owner, summaryTab, !original);
        PhoneUi.segment(owner, originalTab, original);
        scroll.scrollTo(0, 0);
        if (original) {
            readOriginal.run();
        }
    }

    /**
     * The next render sets the button's enabled state and label again, so this lasts only until
     * then.
     */
    void allowPlaybackWhenAnalysisFinishes() {
        listen.setEnabled(true);
        PhoneUi.text(listen, "完成后播放");
    }

    /**
     * Does nothing when no entry is selected. A non-empty message disables the generate and listen
     * buttons and is shown in place of the playback line.
     */
    void render(RemoteWorkClient.Entry selected, RemoteReportDetail.State detailState, String playback, String message, boolean playbackBusy, boolean legacySpeech, String legacyReport, boolean finalAnalysisRunning, String speechUnavailableReason) {
        if (selected == null) {
            return;
        }
        PhoneUi.text(meta, RemoteReportSummary.metadata(selected, speechUnavailableReason, legacySpeech));
        analysis.render(selected, legacyReport);
        boolean analysisGenerated = RemoteReportSummary.ready(selected);
        String savedSummaryText = selected.report.summaryText.trim();
        // The saved summary appears, under a heading line, only when no analysis has been
        // generated and the trimmed summary text is not empty.
        PhoneUi.text(savedSummary, analysisGenerated || savedSummaryText.isEmpty() ? "" : "手机已保存的报告摘要\n" + savedSummaryText);
        savedSummary.setVisibility(analysisGenerated || savedSummaryText.isEmpty() ? View.GONE : View.VISIBLE);
        // The generate button is hidden only when the analysis is ready and there is no legacy
        // analysis.
        generate.setVisibility(analysisGenerated && !RemoteReportSummary.hasLegacyAnalysis(selected) ? View.GONE : View.VISIBLE);
        generate.setEnabled(message.isEmpty() && !playbackBusy);
        PhoneUi.text(generate, RemoteReportSummary.analysisButtonLabel(selected, playbackBusy, finalAnalysisRunning));

        // If the detail state belongs to another report, this report shows the loading text with
        // no original text, and retry stays enabled so a load can be started.
        boolean sameReport = detailState.key.equals(selected.report.key());
        RemoteWorkProtocol.Detail detail = sameReport ? detailState.detail : null;
        PhoneUi.text(status, sameReport ? detailState.message : "正在读取报告全文…");
        // Retry stays visible until a complete detail is loaded, so a partial text can be fetched
        // again.
        retry.setVisibility(detail == null || !detail.complete ? View.VISIBLE : View.GONE);
        retry.setEnabled(!sameReport || !detailState.loading);
        PhoneUi.text(retry, sameReport && detailState.loading ? "正在读取全文…" : "重新获取全文");
        // A loaded detail with empty text shows a notice that the computer kept no original; with
        // no detail the text stays blank.
        PhoneUi.text(original, detail != null ? (detail.text.isEmpty() ? "电脑未保存这份报告的原文。" : detail.text) : "");

        PhoneUi.text(phase, !message.isEmpty() ? message : playback);
        listen.setEnabled(message.isEmpty() && !playbackBusy);
        // At a font scale of 1.3 or more the label splits over two lines; for example, 1.3 gives
        // two lines and 1.15 gives one.
        PhoneUi.text(listen, playbackBusy ? "处理中…" : owner.getResources().getConfiguration().fontScale >= 1.3f ? "听完整\n汇报" : "听完整汇报");
    }

    void showAnalysis() {
        showOriginal(false);
    }

    void showFullText() {
        showOriginal(true);
    }

    void setSectionPlayer(RemoteReportSummary.SectionPlayer player) {
        analysis.setSectionPlayer(player);
    }

    void showPlaying(int section) {
        analysis.showPlaying(section);
    }

    /**
     * Gives both buttons equal width (weight 1 each) with an 8 dp gap, and reduces their side
     * padding to 8 dp while keeping the top and bottom padding.
     */
    private void addPair(LinearLayout row, Button first, Button second) {
        for (Button button : new Button[]{first, second}) {
            button.setPadding(dp(8), button.getPaddingTop(), dp(8), button.getPaddingBottom());
        }
        row.addView(first, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layout.leftMargin = dp(8);
        row.addView(second, layout);
    }

    private int dp(int value) {
        return PhoneUi.dp(owner, value);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(owner);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Every text view shares the ink colour and 5 dp top and bottom padding; size is in scaled
     * pixels.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(owner);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(PhoneUi.INK);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }
}
