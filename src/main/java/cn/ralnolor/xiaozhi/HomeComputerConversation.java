/*
 * Shows the computer-conversation area: a FrameLayout with an inbox list and, created on demand, a
 * RemoteConversationPanel stacked over it, with only one of them visible. setActive binds to the
 * shared RemoteWorkRuntime and its message ledger, registers refresh as an observer, and starts
 * polling; setDetail switches between the inbox and the panel. refresh redraws whichever view is
 * showing and tells the host the title may have changed. releasePanel drops the panel, runtime and
 * ledger together, so the next activation binds again from scratch.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class HomeComputerConversation {
    final FrameLayout root;
    private final Activity activity;
    private final ConversationInbox inbox;
    private final Runnable openDetail, titleChanged;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private RemoteWorkRuntime runtime;
    private RemoteMessages messages;
    private RemoteConversationPanel panel;
    /**
     * active means the area is on screen and detail means the panel is wanted. showInput keeps the
     * input bar setting while no panel exists. panelActive records whether the panel was last
     * resumed, so resume and pause run once per change.
     */
    private boolean active, detail, showInput, panelActive;
    /**
     * Kept in a field so that the same object is passed to observe and to remove; a new method
     * reference each time would not match the registered one.
     */
    private final Runnable refresh = this::refresh;
    /**
     * Polls every 3 s while active with messages; removing the callback is the only way to stop
     * it.
     */
    private final Runnable sync = new Runnable() {
        @Override public void run() {
            if (!active || messages == null) return;
            runtime.sync(); ui.postDelayed(this, 3000);
        }
    };
    HomeComputerConversation(Activity activity, boolean showInput, Runnable phoneChat, Runnable pair, Runnable openDetail, Runnable titleChanged) {
        this.activity = activity; this.showInput = showInput; this.openDetail = openDetail; this.titleChanged = titleChanged;
        root = new FrameLayout(activity); root.setTag("home-computer-conversation");
        // The inbox calls open when a conversation in its list is picked.
        inbox = new ConversationInbox(activity, phoneChat, pair, this::open);
        root.addView(inbox.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    void setActive(boolean value) {
        if (active == value) return;
        active = value;
        // Going inactive stops polling and observing and pauses the panel through updatePanel, but
        // keeps the runtime, ledger and panel for the next activation.
        if (!active) { ui.removeCallbacks(sync); if (runtime != null) runtime.remove(refresh); updatePanel(); return; }
        try {
            RemoteWorkRuntime next = RemoteWorkRuntime.get(activity);
            // A panel bound to an earlier runtime and message ledger is released before switching.
            if (runtime != next) { releasePanel(); runtime = next; messages = runtime.messages(activity); }
            // With no message ledger there is nothing to poll, and the inbox renders in its
            // unbound state.
            if (messages != null) { runtime.observe(refresh); sync.run(); }
            // Re-applies the current detail state so the panel is created and resumed for the new
            // message ledger.
            setDetail(detail);
        } catch (Exception error) { releasePanel(); refresh(); }
    }
    void setDetail(boolean value) {
        detail = value;
        // A panel is only built once a ledger exists; otherwise detail stays requested, but the
        // inbox remains visible.
        if (detail && messages != null) ensurePanel();
        updatePanel(); refresh();
    }
    private void ensurePanel() {
        if (panel != null) return;
        panel = new RemoteConversationPanel(activity, runtime, messages, () -> panelActive, true);
        panel.showInput(showInput);
        root.addView(panel.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    private void updatePanel() {
        boolean show = detail && panel != null; inbox.root.setVisibility(show ? View.GONE : View.VISIBLE); if (panel == null) return;
        // When a focused panel is being hidden, the soft keyboard is closed first, so it does not
        // stay on screen over the inbox.
        if (!show && panel.root.getVisibility() == View.VISIBLE && panel.input.hasFocus()) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(panel.input.getWindowToken(), 0);
            panel.input.clearFocus();
        }
        panel.root.setVisibility(show ? View.VISIBLE : View.GONE);
        // The panel counts as running only while the area is active and the panel is showing.
        boolean value = active && show; if (panelActive == value) return; panelActive = value;
        if (panelActive) panel.resume(); else panel.pause();
    }
    private List<RemoteWorkDirectory.Conversation> targets() {
        List<RemoteWorkDirectory.Conversation> list = new ArrayList<>(); if (messages == null) return list;
        // Only conversations that accept replies are offered.
        for (RemoteWorkDirectory.Conversation target : runtime.coordinator.client.conversations()) if (target.canReply) list.add(target);
        // Keep a freshly created conversation visible until the computer reports it.
        if (messages.createdPin()) { boolean found = false; for (RemoteWorkDirectory.Conversation target : list) if (target.taskId.equals(messages.target())) found = true; if (!found) list.add(new RemoteWorkDirectory.Conversation(messages.target(), messages.title(), true, false)); }
        return list;
    }
    private void refresh() {
        if (detail && panel != null) panel.render(); else inbox.render(messages != null, items());
        titleChanged.run();
    }
    private List<ConversationInbox.Item> items() {
        List<ConversationInbox.Item> items = new ArrayList<>(); if (messages == null) return items;
        Map<String, JSONObject> prompts = messages.latestInboxRequests(); Map<String, RemoteWorkClient.Entry> reports = runtime.coordinator.client.latestInboxReports();
        for (RemoteWorkDirectory.Conversation target : targets()) {
            JSONObject prompt = prompts.get(target.taskId); RemoteWorkClient.Entry report = reports.get(target.taskId);
            long promptTime = prompt == null ? 0 : prompt.optLong("created_at"), reportTime = report == null ? 0 : report.report.finishedAt;
            // The report preview wins when it is at least as new as the prompt. For example, a
            // prompt at 100 and a report at 100 show the report summary; with neither, a
            // placeholder is shown.
            String preview = report != null && reportTime >= promptTime ? report.report.summaryText : prompt != null ? "你：" + prompt.optString("text") : "暂无聊天记录";
            items.add(new ConversationInbox.Item(target, preview, Math.max(promptTime, reportTime)));
        }
        // Sorted newest first by the later of the two times.
        Collections.sort(items, (left, right) -> Long.compare(right.time, left.time)); return items;
    }
    private void open(RemoteWorkDirectory.Conversation target) {
        for (RemoteWorkDirectory.Conversation known : targets()) if (known.taskId.equals(target.taskId)) {
            // Only a target that is still in the current list can be opened, and the panel may
            // refuse while it is busy sending or checking messages.
            ensurePanel(); if (panel.openFromInbox(known)) openDetail.run(); else notice("正在发送或核对消息，请稍候再切换。"); return;
        }
        notice("这条对话暂时不可回复。");
    }
    void newChat(Runnable pair) {
        // Without a bound ledger, starting a chat falls back to pairing.
        if (messages == null) { pair.run(); return; }
        if (targets().isEmpty()) { notice("电脑还没有可用的对话模板。"); return; }
        ensurePanel(); if (!panel.newFromInbox()) { notice("正在发送或核对消息，请稍候再试。"); return; }
        // If the new chat has no target yet, panel.choose is called right after the panel opens.
        openDetail.run(); if (messages.target().isEmpty()) panel.choose();
    }
    private void notice(String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
    String title() { return messages == null ? "电脑对话" : messages.title(); }
    boolean hasDetail() { return detail && panel != null; }
    void showTools(View anchor) { if (panel != null) panel.showTools(anchor); }
    /**
     * Before any panel exists, the stored preference answers.
     */
    boolean inputVisible() { return panel == null ? showInput : panel.inputVisible(); }
    void permission(boolean granted) { if (panel != null) panel.permission(granted); }
    void close() { setActive(false); releasePanel(); }
    private void releasePanel() {
        ui.removeCallbacks(sync); if (runtime != null) runtime.remove(refresh);
        // The panel's input visibility is saved, so a panel created later starts with the same
        // setting.
        if (panel != null) { showInput = panel.inputVisible(); panel.close(); root.removeView(panel.root); panel = null; }
        panelActive = false; messages = null; runtime = null;
    }
}
