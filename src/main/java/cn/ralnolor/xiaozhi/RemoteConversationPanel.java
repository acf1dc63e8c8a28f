/*
 * A phone-side chat panel for picking a reply-capable desktop conversation (or a new-chat
 * profile), typing or dictating a message, sending it through a background runner, and showing a
 * merged transcript with a receipt status. render() loads the draft and labels, and
 * renderControls() recomputes enabled states, status and transcript from the controller's stored
 * events. The flags busy, closed and editing gate actions and draft saving. The generation counter
 * rises on target switches and on close, so a dictation started earlier stops being accepted.
 * resume() starts a three-second poll, and pause() and close() stop it.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The worker lambdas passed to runtime.run change panel state through ui.post, so busy, error and
 * the views are updated on the main thread.
 */
final class RemoteConversationPanel {
  final LinearLayout root;
  private final LinearLayout transcript, composer, shortcuts;
  private final ScrollView transcriptScroll;
  /**
   * existing, query, useCreated and original are not added to a layout in this class; showTools
   * offers them as menu items, and renderControls sets the visibility that decides which of them
   * appear.
   */
  final Button choose, newChat, send, speak, existing, query, useCreated, original;
  final TextView status;
  final EditText input;
  final CheckBox review;
  /**
   * When true, the picker button and shortcut row are left out, the composer is always shown, and
   * speak and send become 48dp icon buttons around the input.
   */
  private final boolean inboxHost;
  private final Activity activity;
  private final RemoteWorkRuntime runtime;
  private final RemoteMessages controller;
  private final RemoteWorkClient directory;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * current() is checked before polling, sending and reconciling, and is handed to the dictation
   * dialog as its foreground test.
   */
  private final RemoteMessages.Live foreground;
  private RemoteDictationDialog voice;
  private RemoteQuestions questions;
  private final FrameLayout dictationDock;
  /**
   * busy is true while a send or reconcile runs on the runtime. editing suppresses the text
   * watcher while code rewrites the input, so a programmatic change is not stored as a draft.
   * storageFailed disables send and speak until a later draft save succeeds or the selection
   * changes.
   */
  private boolean busy, closed, editing, storageFailed;
  /**
   * dictate() captures this value, and the captured value must still match for a non-draft
   * transcription to be used.
   */
  private int generation;
  /**
   * shownTask is the selection key whose draft is loaded into the input, and historySignature
   * identifies the transcript that was last drawn.
   */
  private String shownTask = "", error = "", historySignature = "";
  /**
   * Re-arms itself every 3000 ms until the panel is closed or leaves the foreground. The progress
   * check is skipped while another send or reconcile is in flight.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (closed || !foreground.current()) return;
      render();
      if (!busy) reconcile(false);
      ui.postDelayed(this, 3_000);
    }
  };

  /**
   * Builds the standalone layout, with the picker and shortcuts included.
   */
  RemoteConversationPanel(
      Activity activity, RemoteWorkRuntime runtime, RemoteMessages controller,
      RemoteMessages.Live foreground) {
    this(activity, runtime, controller, foreground, false);
  }

  RemoteConversationPanel(
      Activity activity, RemoteWorkRuntime runtime, RemoteMessages controller,
      RemoteMessages.Live foreground, boolean inboxHost) {
    this.inboxHost = inboxHost;
    this.activity = activity;
    this.runtime = runtime;
    this.controller = controller;
    // Supplies the conversation list, single report entries and per-conversation reports.
    this.directory = runtime.coordinator.client;
    this.foreground = foreground;
    root = PhoneUi.column(activity);
    root.setTag("independent-conversation");
    root.setPadding(PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 6),
        PhoneUi.dp(activity, 16), PhoneUi.dp(activity, 8));
    boolean landscape = PhoneUi.landscape(activity);
    // In portrait both hosts are root, so everything stacks in one column. In landscape the left
    // column holds the picker, transcript, status and dock, and a 212dp scrolling column on the
    // right holds the shortcuts, composer and voice row.
    LinearLayout controlColumn = landscape ? PhoneUi.column(activity) : root;
    LinearLayout controlHost = landscape ? PhoneUi.column(activity) : root;
    if (landscape) {
      root.setOrientation(LinearLayout.HORIZONTAL);
      root.addView(controlColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      ScrollView composerScroll = new ScrollView(activity);
      composerScroll.setTag("direct-composer-scroll");
      composerScroll.addView(controlHost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      LinearLayout.LayoutParams landscapeLayout = new LinearLayout.LayoutParams(
          PhoneUi.dp(activity, 212), ViewGroup.LayoutParams.MATCH_PARENT);
      landscapeLayout.leftMargin = PhoneUi.dp(activity, 12);
      root.addView(composerScroll, landscapeLayout);
    }
    choose = PhoneUi.button(activity, "选择电脑上的对话", false);
    choose.setTag("message-target");
    choose.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    choose.setMaxLines(1);
    choose.setEllipsize(TextUtils.TruncateAt.END);
    PhoneUi.leading(activity, choose, "chat", PhoneUi.BLUE);
    choose.setOnClickListener(v -> choose());
    if (!inboxHost) controlColumn.addView(choose, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    transcript = PhoneUi.column(activity);
    transcript.setTag("message-transcript");
    transcriptScroll = new ScrollView(activity);
    transcriptScroll.setFillViewport(true);
    transcriptScroll.addView(transcript, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 lets the transcript take whatever vertical space the other rows
    // leave.
    controlColumn.addView(transcriptScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    status = PhoneUi.label(activity, "", 13, PhoneUi.MUTED);
    status.setTag("message-status");
    status.setMaxLines(2);
    status.setEllipsize(TextUtils.TruncateAt.END);
    controlColumn.addView(status);
    // Stays hidden here; the dictation dialog is docked into this frame by voice.dockIn.
    dictationDock = new FrameLayout(activity);
    dictationDock.setTag("direct-dictation-dock");
    dictationDock.setVisibility(View.GONE);
    controlColumn.addView(dictationDock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    shortcuts = PhoneUi.row(activity);
    newChat = PhoneUi.button(activity, "新建对话", false);
    newChat.setTag("message-new-chat");
    newChat.setOnClickListener(v -> switchChatMode());
    shortcuts.addView(newChat, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button tools = PhoneUi.button(activity, "", false);
    PhoneUi.iconButton(activity, tools, "menu", PhoneUi.BLUE, 20);
    tools.setContentDescription("更多对话选项");
    tools.setTag("message-tools");
    shortcuts.addView(tools, new LinearLayout.LayoutParams(
        PhoneUi.dp(activity, 52), ViewGroup.LayoutParams.WRAP_CONTENT));
    tools.setOnClickListener(v -> showTools(tools));
    if (!inboxHost) controlHost.addView(shortcuts);
    composer = PhoneUi.column(activity);
    // Starts hidden; showInput toggles it, and in inbox mode it is always made visible.
    composer.setVisibility(View.GONE);
    input = new EditText(activity);
    input.setTag("message-input");
    input.setHint("输入给电脑对话的指令");
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    PhoneUi.input(activity, input);
    input.setMinLines(inboxHost ? 1 : 2);
    input.setMaxLines(landscape ? 4 : 6);
    input.setHorizontallyScrolling(false);
    input.setVerticalScrollBarEnabled(true);
    input.setScrollBarSize(PhoneUi.dp(activity, 3));
    composer.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Every user edit is saved as the draft of the current target. A failed save sets
    // storageFailed and an error, and renderControls then re-evaluates send, which also depends on
    // the text being non-blank.
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        if (editing) return;
        try { controller.draft(controller.target(), s.toString()); storageFailed = false; }
        catch (Exception e) { storageFailed = true; error = "草稿未能保存，请重试"; }
        renderControls();
      }
      @Override public void afterTextChanged(Editable s) {}
    });
    send = PhoneUi.button(activity, "发送", true);
    send.setTag("message-send");
    // Reads the target at click time; submit rejects the call if the target has changed since
    // then.
    send.setOnClickListener(v -> submit(input.getText().toString(), controller.target()));
    send.setTextSize(13);
    send.setPadding(PhoneUi.dp(activity, 8), PhoneUi.dp(activity, 6),
        PhoneUi.dp(activity, 8), PhoneUi.dp(activity, 6));
    send.setVisibility(View.GONE);
    LinearLayout voiceRow = PhoneUi.row(activity);
    speak = PhoneUi.button(activity, "开始说话", true);
    speak.setMaxLines(1);
    speak.setTextSize(13);
    speak.setPadding(PhoneUi.dp(activity, 4), PhoneUi.dp(activity, 7),
        PhoneUi.dp(activity, 4), PhoneUi.dp(activity, 7));
    speak.setTag("message-speak");
    speak.setOnClickListener(v -> dictate());
    // Inbox mode puts mic, input and send in one bottom-aligned row; otherwise the composer sits
    // above a voice row holding speak, a text toggle and send.
    if (inboxHost) {
      int size = PhoneUi.dp(activity, 48);
      voiceRow.setGravity(Gravity.BOTTOM);
      PhoneUi.plainIconButton(activity, speak, "mic", PhoneUi.INK, 22);
      speak.setContentDescription("开始说话");
      voiceRow.addView(speak, new LinearLayout.LayoutParams(size, size));
      LinearLayout.LayoutParams entryLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      entryLayout.setMarginStart(PhoneUi.dp(activity, 7));
      entryLayout.setMarginEnd(PhoneUi.dp(activity, 7));
      input.setMinHeight(size);
      voiceRow.addView(composer, entryLayout);
      PhoneUi.plainIconButton(activity, send, "send", PhoneUi.BLUE, 22);
      send.setContentDescription("发送消息");
      voiceRow.addView(send, new LinearLayout.LayoutParams(size, size));
    } else {
      PhoneUi.add(controlHost, composer, 6);
      PhoneUi.leading(activity, speak, "mic", Color.WHITE);
      voiceRow.addView(speak, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      Button inputToggle = PhoneUi.button(activity, landscape ? "" : "文字", false);
      inputToggle.setContentDescription("切换文字输入");
      if (landscape) {
        PhoneUi.iconButton(activity, inputToggle, "keyboard", PhoneUi.BLUE, 22);
      } else {
        inputToggle.setTextSize(13);
        inputToggle.setPadding(PhoneUi.dp(activity, 8), PhoneUi.dp(activity, 6),
            PhoneUi.dp(activity, 8), PhoneUi.dp(activity, 6));
      }
      inputToggle.setTag("message-text-toggle");
      LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
          landscape ? PhoneUi.dp(activity, 50) : -2, ViewGroup.LayoutParams.WRAP_CONTENT);
      toggleParams.leftMargin = PhoneUi.dp(activity, 6);
      voiceRow.addView(inputToggle, toggleParams);
      // The toggle flips the composer, and showInput also swaps the mic icon and the shortcut row.
      inputToggle.setOnClickListener(v -> showInput(!inputVisible()));
      LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      sendParams.leftMargin = PhoneUi.dp(activity, 6);
      voiceRow.addView(send, sendParams);
    }
    PhoneUi.add(controlHost, voiceRow, 8);
    // Keep the input at roughly a third of the panel height, between 2 and 6 lines.
    if (!landscape) root.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> {
          int textHeight = input.getLineHeight();
          int available = (bottom - top) / 3 - input.getCompoundPaddingTop()
              - input.getCompoundPaddingBottom();
          // Example: a 900 px panel with 60 px of vertical padding and a 50 px line height gives
          // 900/3 - 60 = 240 and 240/50 = 4 lines, which the clamp keeps within 2 to 6.
          // Math.max(1, …) avoids dividing by a zero line height.
          int lines = Math.max(2, Math.min(6, available / Math.max(1, textHeight)));
          if (input.getMaxLines() != lines) input.setMaxLines(lines);
        });

    existing = PhoneUi.button(activity, "回复已有对话", false);
    existing.setTag("message-existing-chat");
    // In existing-conversation mode this only opens the picker. In new-chat mode it first leaves
    // new chat (after the recording check) and then opens the picker.
    existing.setOnClickListener(v -> {
      if (busy) return;
      if (!controller.newChat()) { choose(); return; }
      beforeLeavingRecording(() -> {
      try {
        // Bumping generation before stopping voice makes any pending transcription for the old
        // target unusable.
        generation++; stopUnpinnedVoice();
        controller.existingConversation();
        error = "";
        render();
        choose();
      } catch (Exception e) {
        error = RemoteWorkCoordinator.describe(e);
        render();
      }
      });
    });
    review = new CheckBox(activity);
    review.setChecked(controller.review());
    review.setTag("message-review");
    // A failed save only shows an error; the checkbox keeps its new checked state.
    review.setOnCheckedChangeListener((v, checked) -> {
      try { controller.review(checked); }
      catch (Exception e) { error = "设置未保存"; render(); }
    });
    query = PhoneUi.button(activity, "查询上一条回执", false);
    query.setTag("message-reconcile");
    query.setOnClickListener(v -> reconcile(true));
    useCreated = PhoneUi.button(activity, "继续已创建的对话", false);
    useCreated.setTag("message-use-created");
    // Switches to the conversation created by the new chat's first message, leaving a portable
    // recording running.
    useCreated.setOnClickListener(v -> beforeLeavingRecording(() -> {
      try {
        controller.useCreated(); stopUnpinnedVoice(); generation++; error = "已切换到已创建的对话"; render();
      } catch (Exception e) { error = RemoteWorkCoordinator.describe(e); render(); }
    }));
    original = PhoneUi.button(activity, "查看上一条消息原文", false);
    original.setTag("message-original");
    original.setOnClickListener(v -> showOriginal());
    render();
  }

  /**
   * In new-chat mode this reuses the "existing" button's handler; otherwise it starts a new chat
   * once any recording has been resolved.
   */
  private void switchChatMode() {
    if (controller.newChat()) existing.performClick();
    else beforeLeavingRecording(this::startNewChat);
  }

  boolean inputVisible() { return composer.getVisibility() == View.VISIBLE; }

  /**
   * In inbox mode the argument is ignored and the composer is always opened. Otherwise opening the
   * composer drops the mic icon, hides shortcuts in portrait and limits status to one line.
   */
  void showInput(boolean open) {
    if (inboxHost) { composer.setVisibility(View.VISIBLE); send.setVisibility(View.VISIBLE); render(); return; }
    composer.setVisibility(open ? View.VISIBLE : View.GONE);
    send.setVisibility(open ? View.VISIBLE : View.GONE);
    if (open) {
      speak.setCompoundDrawables(null, null, null, null);
      speak.setCompoundDrawablePadding(0);
    } else PhoneUi.leading(activity, speak, "mic", Color.WHITE);
    shortcuts.setVisibility(open && !PhoneUi.landscape(activity) ? View.GONE : View.VISIBLE);
    status.setMaxLines(open ? 1 : 2);
    if (!open) input.clearFocus();
    render();
  }

  /**
   * Returns false when busy or when the conversation cannot take replies. It rebinds only when in
   * new-chat mode or pointing at another task, so reopening the current conversation keeps its
   * state. A bind failure also returns false.
   */
  boolean openFromInbox(RemoteWorkDirectory.Conversation conversation) {
    if (busy || !conversation.canReply) return false;
    if (controller.newChat() || !controller.target().equals(conversation.taskId)) {
      try {
        generation++; stopUnpinnedVoice();
        controller.bind(conversation.taskId, conversation.title); error = ""; render();
      } catch (Exception ignored) { return false; }
    }
    return true;
  }

  /**
   * Returns false while busy or if the controller refuses the switch; on success the status
   * explains that the chat is created by the first message.
   */
  boolean newFromInbox() {
    if (busy) return false;
    try {
      generation++; stopUnpinnedVoice();
      controller.newConversation();
      error = "发送第一条消息后，就会创建新对话"; render(); return true;
    } catch (Exception e) { return false; }
  }

  /**
   * If the new-chat profile has no target yet, the picker opens so a working-directory template
   * can be chosen.
   */
  private void startNewChat() {
    if (busy) return;
    try {
      stopUnpinnedVoice();
      generation++;
      controller.newConversation();
      error = "发送第一条消息后，就会创建新对话";
      render();
      if (controller.target().isEmpty()) choose();
    } catch (Exception e) { error = RemoteWorkCoordinator.describe(e); render(); }
  }

  /**
   * The menu is rebuilt on each open from the hidden buttons' current visibility. The first item
   * depends on host mode: inbox in new-chat mode offers directory choice, inbox in existing mode
   * offers none, and standalone offers switching.
   */
  void showTools(View anchor) {
    PopupMenu menu = new PopupMenu(activity, anchor);
    if (inboxHost && controller.newChat()) {
      menu.getMenu().add("选择工作目录").setOnMenuItemClickListener(item -> {
        choose();
        return true;
      });
    } else if (!inboxHost) {
      menu.getMenu().add("切换到已有对话").setOnMenuItemClickListener(item -> {
        existing.performClick();
        return true;
      });
    }
    menu.getMenu().add("语音发送前核对").setCheckable(true)
        .setChecked(controller.review())
        .setOnMenuItemClickListener(item -> {
          // Goes through the checkbox so that its listener persists the setting.
          review.setChecked(!controller.review());
          return true;
        });
    if (query.getVisibility() == View.VISIBLE) {
      menu.getMenu().add("查询上一条回执").setOnMenuItemClickListener(item -> {
        query.performClick();
        return true;
      });
    }
    if (original.getVisibility() == View.VISIBLE) {
      menu.getMenu().add("查看上一条消息原文").setOnMenuItemClickListener(item -> {
        original.performClick();
        return true;
      });
    }
    if (useCreated.getVisibility() == View.VISIBLE) {
      menu.getMenu().add("继续已创建的对话").setOnMenuItemClickListener(item -> {
        useCreated.performClick();
        return true;
      });
    }
    menu.show();
  }

  /**
   * Shows the target title and request text of the latest stored event for the current target. A
   * missing key throws and is reported as unreadable.
   */
  private void showOriginal() {
    try {
      JSONObject event = controller.latest(controller.target());
      if (event == null) return;
      TextView text = PhoneUi.label(activity, event.getString("target_title") + "\n\n"
          + event.getJSONObject("request").getString("text"), 17, PhoneUi.INK);
      text.setTextIsSelectable(true);
      LinearLayout content = PhoneUi.column(activity);
      content.addView(text);
      new AlertDialog.Builder(activity).setTitle("已保存的消息")
          .setView(PhoneUi.scroll(activity, content))
          .setPositiveButton("关闭", null).show();
    } catch (Exception e) {
      error = "消息原文无法读取";
      render();
    }
  }

  /**
   * Each stored event gives an outgoing line, plus a reply line when its progress is completed.
   * For the current target, unmatched reports (up to 12) and open question cards (up to 12) are
   * added. Lines are sorted by time; Collections.sort is stable, so equal times keep insertion
   * order.
   */
  private void renderTranscript(List<JSONObject> events) throws Exception {
    List<TranscriptLine> lines = new ArrayList<>();
    Set<String> directReplyIds = new HashSet<>();
    for (JSONObject event : events) {
      RemoteMessageProtocol.Request request =
          new RemoteMessageProtocol.Request(event.getJSONObject("request"));
      lines.add(new TranscriptLine(request.createdAt, true, request.text));
      JSONObject progress = event.optJSONObject("progress");
      if (progress == null || !"completed".equals(progress.optString("state"))) continue;
      String eventId = progress.optString("event_id");
      RemoteWorkClient.Entry reply = directory.get(controller.installationId
          + "/codex/" + request.taskId + "/" + eventId);
      // A reply counts as ready only when its entry exists with a non-empty summary. Otherwise a
      // placeholder is dated by progress updated_at, falling back to the request time.
      boolean ready = reply != null && !reply.report.summaryText.isEmpty();
      // Recorded even when not ready, so the report loop below does not add the same reply a
      // second time.
      directReplyIds.add(eventId);
      String replyText = ready ? reportText(reply, "AI 回复摘要")
          : "已有对应回复，请在汇报中查看";
      lines.add(new TranscriptLine(ready ? reply.report.finishedAt
          : progress.optLong("updated_at", request.createdAt), false, replyText));
    }
    if (!controller.newChat() && !controller.target().isEmpty()) {
      String taskId = controller.target();
      int reports = 0;
      for (RemoteWorkClient.Entry report : directory.conversationReports(taskId)) {
        if (directReplyIds.contains(report.report.eventId)
            || report.report.summaryText.isEmpty()) continue;
        lines.add(new TranscriptLine(report.report.finishedAt, false,
            reportText(report, "电脑回复摘要")));
        reports++;
        // The cap of 12 counts only reports actually added; skipped ones do not count.
        if (reports == 12) break;
      }
      if (questions != null) {
        int taskQuestions = 0;
        for (RemoteQuestionProtocol.Question question : questions.store.all()) {
          if (!question.taskId.equals(taskId) || "closed".equals(question.state)) continue;
          RemoteQuestionPresentation presentation = questions.presentation(question);
          // History-section questions are shown only once they are answered.
          if ("history".equals(presentation.section)
              && !presentation.answered) continue;
          StringBuilder card = new StringBuilder("电脑提问 · ").append(presentation.status);
          for (RemoteQuestionProtocol.Item item : question.items) card.append('\n').append(item.title);
          lines.add(new TranscriptLine(question.created, false, card.toString()));
          taskQuestions++;
          if (taskQuestions == 12) break;
        }
      }
    }
    Collections.sort(lines, (a, b) -> Long.compare(a.time, b.time));
    JSONArray snapshot = new JSONArray();
    for (TranscriptLine line : lines)
      snapshot.put(new JSONArray().put(line.outgoing).put(line.value));
    // The signature holds the selection key plus [outgoing, text] pairs, without timestamps.
    // Example: [[true,"hi"],[false,"…"]] unchanged on the next poll means the views are not
    // rebuilt.
    String signature = controller.selectionKey() + snapshot.toString();
    if (signature.equals(historySignature)) return;
    // Measured before rebuilding. If the user was already at the bottom, the view follows new
    // content; if they had scrolled up, their position is not forced.
    boolean stickToBottom = !transcriptScroll.canScrollVertically(1);
    historySignature = signature;
    transcript.removeAllViews();
    if (lines.isEmpty()) PhoneUi.add(transcript, PhoneUi.label(activity, controller.target().isEmpty()
            ? "选择一个电脑对话后，就能发消息。"
            : "说句话，继续这个对话。", 15, PhoneUi.MUTED), 16);
    for (TranscriptLine line : lines) {
      String value = line.value;
      // Lines with empty text produce no bubble but still count toward the signature.
      if (value.isEmpty()) continue;
      boolean out = line.outgoing;
      TextView bubble = PhoneUi.label(activity, value, 16, PhoneUi.INK);
      bubble.setTag(out ? "message-bubble-out" : "message-bubble-reply");
      int pad = PhoneUi.dp(activity, 12);
      bubble.setPadding(pad, pad, pad, pad);
      bubble.setTextIsSelectable(true);
      bubble.setBackground(PhoneUi.surface(activity, out ? PhoneUi.ICE : Color.WHITE, 15));
      LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      item.gravity = out ? Gravity.END : Gravity.START;
      item.setMargins(out ? PhoneUi.dp(activity, 24) : 0, PhoneUi.dp(activity, 12),
          out ? 0 : PhoneUi.dp(activity, 24), 0);
      transcript.addView(bubble, item);
    }
    // Posted so that the scroll runs after layout has measured the new transcript height.
    if (stickToBottom) transcriptScroll.post(() -> transcriptScroll.scrollTo(0, transcript.getHeight()));
  }

  private static final class TranscriptLine {
    final long time; final boolean outgoing; final String value;
    TranscriptLine(long time, boolean outgoing, String value) {
      this.time = time; this.outgoing = outgoing; this.value = value;
    }
  }

  /**
   * Uses the analysis text when RemoteReportSummary.ready accepts the entry, and the raw summary
   * otherwise.
   */
  private static String reportText(
      RemoteWorkClient.Entry report, String heading) {
    return heading + "\n"
        + (RemoteReportSummary.ready(report) ? report.analysis.text : report.report.summaryText);
  }

  /**
   * The check order matters: the two special codes win first, then the state is read from progress
   * (or from the event's status if there is no progress). A failed reply code is read from the
   * same object, and the expired-queue check runs only for states not matched above.
   */
  private String receiptStatus(JSONObject event) throws Exception {
    if (event == null) return "";
    if ("relay_request_missing_after_expiry".equals(event.optString("code")))
      return "上一条已过期，服务器未收到。原文已保留，可以继续发送。";
    JSONObject progress = event.optJSONObject("progress");
    if ("desktop_queue_no_turn".equals(event.optString("code")))
      return "上一条未进入电脑对话，原文已保留。可以发送新消息。";
    String state = progress == null ? event.optString("status") : progress.optString("state");
    if ("completed".equals(state))
      return (progress == null ? event : progress).optString("code").equals("reply_failed")
          ? "电脑返回了一条错误报告" : "已收到回复";
    if ("accepted".equals(state)) return "等待电脑接收";
    if ("delivered".equals(state)) return "电脑已接收，等待回复";
    if ("failed".equals(state)) return "发送未成功，可查询回执";
    if (RemoteMessages.expiredDesktopQueue(event, System.currentTimeMillis() / 1000)) {
      return "上一条仍未确认送达，原文已保留。现在可以发送新消息。";
    }
    return "发送结果待确认，可查询回执";
  }

  /**
   * A matching directory entry that cannot reply yields null without consulting the pin. A target
   * missing from the directory is synthesized as replyable only when the controller has a created
   * pin. A null result disables sending and dictation.
   */
  private RemoteWorkDirectory.Conversation selected() {
    for (RemoteWorkDirectory.Conversation conversation : directory.conversations())
      if (conversation.taskId.equals(controller.target()))
        return conversation.canReply ? conversation : null;
    return controller.createdPin()
        ? new RemoteWorkDirectory.Conversation(controller.target(),
        controller.title(), true, false) : null;
  }

  /**
   * Lists only replyable conversations; checked stays -1 when the current target is not among
   * them. Picking the current target again does nothing, and any other choice passes through the
   * recording check before bind.
   */
  void choose() {
    if (busy) { error = "正在发送或核对，请稍候再切换对话"; render(); return; }
    List<RemoteWorkDirectory.Conversation> candidates = new ArrayList<>();
    for (RemoteWorkDirectory.Conversation candidate : directory.conversations())
      if (candidate.canReply) candidates.add(candidate);
    if (candidates.isEmpty()) {
      error = "暂无可回复对话，请同步目录或检查电脑会话登记。Kimi / WorkBuddy 暂不支持新指令。";
      render();
      return;
    }
    CharSequence[] labels = new CharSequence[candidates.size()];
    int checked = -1;
    for (int i = 0; i < candidates.size(); i++) {
      labels[i] = candidates.get(i).title;
      if (candidates.get(i).taskId.equals(controller.target())) checked = i;
    }
    new AlertDialog.Builder(activity)
        .setTitle(controller.newChat() ? "选择新聊天的工作目录模板" : "固定回复到哪个对话")
        .setSingleChoiceItems(labels, checked, (dialog, which) -> {
          dialog.dismiss();
          RemoteWorkDirectory.Conversation selected = candidates.get(which);
          if (selected.taskId.equals(controller.target())) return;
          beforeLeavingRecording(() -> {
          try { bind(selected); } catch (Exception e) {
            error = RemoteWorkCoordinator.describe(e); render(); }
          });
        })
        .setNegativeButton("取消", null).show();
  }

  /**
   * No visible dialog runs the action at once. A portable dialog is told to save its result as a
   * draft and the action runs. Otherwise the user must confirm discarding the recording, and
   * cancelling leaves the action unrun.
   */
  void beforeLeavingRecording(Runnable action) {
    if (voice == null || !voice.showing()) { action.run(); return; }
    if (voice.portable()) {
      voice.saveAsDraftOnFinish();
      action.run();
      return;
    }
    new AlertDialog.Builder(activity).setTitle("录音还没结束")
        .setMessage("现在切换会放弃这段录音。你也可以先点「结束」，把话发给当前对话。")
        .setNegativeButton("继续录音", null)
        .setPositiveButton("放弃并切换", (dialog, which) -> action.run()).show();
  }

  /**
   * Rejects report-only conversations. In new-chat mode the choice becomes the profile template
   * instead of the reply target.
   */
  void bind(RemoteWorkDirectory.Conversation conversation) throws Exception {
    if (!conversation.canReply) throw new IllegalArgumentException("此对话仅报告");
    generation++;
    stopUnpinnedVoice();
    if (controller.newChat()) controller.profile(conversation.taskId, conversation.title);
    else controller.bind(conversation.taskId, conversation.title);
    error = "";
    render();
  }

  /**
   * When the selection key changes, the stored draft is loaded under the editing flag so the
   * watcher does not write it back. storageFailed is cleared because it applied to the previous
   * target.
   */
  void render() {
    if (closed) return;
    if (!shownTask.equals(controller.selectionKey())) {
      shownTask = controller.selectionKey();
      editing = true;
      input.setText(controller.draft());
      editing = false;
      storageFailed = false;
    }
    PhoneUi.text(choose, controller.newChat()
        ? "新对话 · " + controller.profileTitle()
        : controller.target().isEmpty() ? "选择电脑上的对话"
        : "Codex · " + controller.title() + "  ›");
    PhoneUi.text(newChat, controller.newChat() ? "回到已有对话" : "新建对话");
    if (inboxHost) input.setHint(controller.newChat()
        ? "输入第一条消息" : "输入消息");
    else {
      PhoneUi.text(send, "发送");
      PhoneUi.text(speak, inputVisible() || PhoneUi.landscape(activity) ? "说话"
          : controller.newChat() ? "说第一条" : "开始说话");
      input.setHint(controller.newChat()
          ? "给电脑新聊天的第一条指令" : "给已选对话的新指令");
    }
    renderControls();
  }

  /**
   * The null guard covers text-watcher calls made before the constructor has assigned send and
   * status.
   */
  private void renderControls() {
    if (send == null || status == null) return;
    try {
      RemoteWorkDirectory.Conversation active = selected();
      boolean ready = active != null && controller.current();
      // blocked stops send and speak but leaves the input editable, as does a storage failure.
      boolean blocked = controller.unresolved(controller.target());
      boolean recording = voice != null && voice.showing();
      send.setEnabled(ready && !busy && !recording && !storageFailed && !blocked
          && !input.getText().toString().trim().isEmpty());
      speak.setEnabled(ready && !busy && !recording && !storageFailed && !blocked);
      input.setEnabled(ready && !busy && !recording);
      choose.setEnabled(!busy);
      newChat.setEnabled(!busy && controller.current());
      existing.setEnabled(!busy && controller.current());
      if (inboxHost) {
        send.setAlpha(send.isEnabled() ? 1f : 0.5f);
        speak.setAlpha(speak.isEnabled() ? 1f : 0.5f);
      }
      JSONObject latest = controller.latest(controller.target());
      // The receipt query is hidden when there is no event or when the relay reported the request
      // missing after expiry.
      query.setVisibility(latest == null
          || "relay_request_missing_after_expiry".equals(latest.optString("code"))
          ? View.GONE : View.VISIBLE);
      original.setVisibility(latest == null ? View.GONE : View.VISIBLE);
      // Offered only in new-chat mode when the latest event names a created task and its status is
      // not delivered.
      useCreated.setVisibility(controller.newChat() && latest != null
          && !latest.optString("created_task_id").isEmpty()
          && !latest.optString("status").equals("delivered")
          ? View.VISIBLE : View.GONE);
      useCreated.setEnabled(!busy);
      query.setEnabled(!busy && controller.current());
      // Status priority: connection switched, then unreplyable target, then error, then busy, then
      // the receipt of the latest event.
      String text = !controller.current() ? "连接已切换，请重新打开"
          : !controller.target().isEmpty() && !ready ? "对话暂不可回复，请切换"
          : !error.isEmpty() ? error : busy ? "正在核对进度…" : receiptStatus(latest);
      PhoneUi.text(status, text);
      status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
      renderTranscript(controller.recent(controller.target(), 12));
    } catch (Exception e) {
      send.setEnabled(false);
      speak.setEnabled(false);
      status.setText("消息记录无法读取，已停止发送");
      status.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Guards reject stale calls: a dictation result for a target that is no longer selected, or one
   * arriving while recording, is dropped silently. The request is prepared and stored before busy
   * is set, and the input is cleared under editing so the clear is not saved as a draft.
   */
  void submit(String raw, String taskId) {
    if (closed || busy || !foreground.current() || storageFailed || selected() == null
        || !taskId.equals(controller.target())
        || voice != null && voice.showing()) return;
    try {
      RemoteMessageProtocol.Request request = controller.prepare(
          taskId, raw, System.currentTimeMillis() / 1000);
      busy = true;
      error = "";
      editing = true;
      input.setText("");
      editing = false;
      render();
      // runtime.run returning false means no worker started, so the request is marked locally
      // failed and busy is reset here. In the worker the target is re-checked, because it may have
      // stopped accepting replies. The error post is queued before the finally post, so the last
      // render sees it.
      if (!runtime.run(() -> {
        try {
          if (selected() == null) controller.localFailure(
              request, "failed", "conversation_not_replyable");
          else controller.send(request, System.currentTimeMillis() / 1000);
        } catch (Exception e) {
          ui.post(() -> error = "发送结果待核对："
              + RemoteWorkCoordinator.describe(e));
        } finally { ui.post(() -> { busy = false; render(); }); }
      })) {
        busy = false;
        controller.localFailure(request, "failed", "worker_not_started");
        error = "发送未开始";
        render();
      }
    } catch (Exception e) {
      // A full history shows the exception's own message; other errors go through the shared
      // describer.
      error = e instanceof RemoteMessages.HistoryFull ? e.getMessage() : RemoteWorkCoordinator.describe(e);
      render();
    }
  }

  /**
   * An explicit query runs whenever a latest event exists. The poll runs only when the event still
   * needs progress and is not an expired desktop-queue entry.
   */
  void reconcile(boolean explicit) {
    if (busy || closed || !foreground.current() || !controller.current()) return;
    try {
      JSONObject event = controller.latest(controller.target());
      if (event == null || (!explicit && (!RemoteMessages.needsProgress(event)
          || RemoteMessages.expiredDesktopQueue(event, System.currentTimeMillis() / 1000)))) return;
      RemoteMessageProtocol.Request request =
          new RemoteMessageProtocol.Request(event.getJSONObject("request"));
      busy = true;
      render();
      if (!runtime.run(() -> {
        try { controller.reconcile(request); ui.post(() -> error = ""); }
        catch (Exception e) { ui.post(() -> error = "回执尚未核对："
            + RemoteWorkCoordinator.describe(e)); }
        finally { ui.post(() -> { busy = false; render(); }); }
      })) { busy = false; error = "查询未开始，请重试"; render(); }
    } catch (Exception e) { error = RemoteWorkCoordinator.describe(e); render(); }
  }

  /**
   * Captures the target, selection key, title and generation at start. The acceptance check passes
   * when the dialog is saving as a draft, or when the same generation and key are still selected
   * with a replyable target.
   */
  void dictate() {
    if ((voice != null && voice.showing()) || DirectDictationTravel.ongoing()
        || selected() == null || busy) return;
    String taskId = controller.target();
    String key = controller.selectionKey();
    String title = controller.title();
    int owner = generation;
    voice = new RemoteDictationDialog(activity, title, () ->
        !closed && controller.current() && ((voice != null && voice.savesAsDraft())
        || owner == generation && key.equals(controller.selectionKey()) && selected() != null),
        foreground::current, value -> {
          // Draft mode saves to the captured key even if another conversation is now selected.
          if (voice.savesAsDraft()) {
            saveTravelledDraft(key, title, value);
            return;
          }
          // A blank transcription just opens the text input for typing.
          if (value.trim().isEmpty()) { showInput(true); input.requestFocus(); return; }
          try {
            controller.draft(taskId, value);
            editing = true;
            input.setText(value);
            editing = false;
          } catch (Exception e) { error = "转写未能保存，未发送"; render(); return; }
          // With review on, the text waits in the input for confirmation; otherwise it is sent to
          // the captured task, and submit drops it if that task is no longer selected.
          if (controller.review()) {
            showInput(true);
            input.setSelection(input.length());
            error = "请核对后点发送";
            render();
          } else submit(value, taskId);
        },
        true);
    voice.dockIn(dictationDock);
    voice.onClosed(this::render);
    voice.show();
    render();
  }

  /**
   * Fills the input only when the saved key is still the selection. If saving fails, the text is
   * shown in a dialog with a clipboard copy so it is not lost.
   */
  private void saveTravelledDraft(String key, String title, String text) {
    if (text.trim().isEmpty()) return;
    try {
      String draft = controller.saveVoiceDraft(key, text);
      if (key.equals(controller.selectionKey())) {
        editing = true; input.setText(draft); editing = false; showInput(true);
      }
      Toast.makeText(activity, "录音已存到「" + title + "」的草稿", Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      new AlertDialog.Builder(activity).setTitle("录音转写未能保存").setMessage(text)
          .setPositiveButton("复制", (d, w) -> {
            ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("语麦转写", text));
          })
          .setNegativeButton("关闭", null).show();
    }
  }

  boolean handlingPermission() { return voice != null && voice.handlingPermission(); }
  void permission(boolean granted) { if (voice != null) voice.permissionResult(granted); }
  /**
   * Reloads the questions source on each resume and registers this panel. Removing the callbacks
   * before running the poll keeps a single poll chain.
   */
  void resume() {
    if (voice != null) voice.resumeIfForeground();
    try { questions = runtime.questions(activity); if (questions != null) questions.enterForeground(this); }
    catch (Exception e) { questions = null; }
    ui.removeCallbacks(poll);
    poll.run();
  }
  void pause() {
    if (questions != null) questions.leaveForeground(this);
    ui.removeCallbacks(poll);
    // A recording survives pause while a permission request is pending or when
    // DirectDictationTravel keeps it.
    if (!handlingPermission() && !DirectDictationTravel.keeps(voice)) stopVoice();
  }
  /**
   * Portable dialogs are left running across target switches.
   */
  private void stopUnpinnedVoice() { if (voice != null && !voice.portable()) stopVoice(); }
  void stopVoice() {
    if (voice != null) { voice.dismiss(); voice = null; }
  }
  /**
   * Setting closed stops render and poll. Bumping generation invalidates dictation results, and
   * clearing the handler drops the poll and any queued posts.
   */
  void close() {
    if (questions != null) questions.leaveForeground(this);
    closed = true;
    generation++;
    ui.removeCallbacksAndMessages(null);
    stopVoice();
  }
}
