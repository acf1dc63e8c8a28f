/*
 * Builds a three-page home screen entirely in code (chat, the inherited remote page, and a "my"
 * settings page) and switches between them with a navigation bar or rail. The chat page shows
 * either a computer conversation or a phone voice chat. The phone chat connects in steps: a single
 * worker thread discovers the service config and may hand back a device binding code, and the main
 * thread then opens a VoiceSession. The generation counter makes any result from an earlier
 * attempt harmless once the user cancels or disconnects. While the activity is visible, a 750 ms
 * poll on the main looper copies the background VoiceService's state and the remote transports'
 * microphone flags into the status line and buttons. restoreVoice auto-connects only when all of
 * its guards pass, and request codes send activity and permission results to music import, scan
 * pairing, background wake or recording.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends BluetoothRemoteActivity implements VoiceSession.Listener, PhoneTools.Actions {
    /**
     * The first three are the values chatScreen can take. CHAT_SCAN is the request code for the
     * pairing scanner, kept apart from the small codes (1 to 6) used for the audio picker and for
     * permission requests.
     */
    private static final int CHAT_LIST = 0, CHAT_PHONE = 1, CHAT_DESKTOP = 2, CHAT_SCAN = 301;

    /**
     * One client is shared by activation, discovery and the voice socket. disconnect() cancels
     * every in-flight call through its dispatcher, and onDestroy evicts its pool. Redirects are
     * turned off, so a 3xx response reaches the caller instead of being followed. The 20 s ping
     * interval keeps the long-lived socket checked.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    /**
     * With a single thread, connect attempts and music imports run one at a time in the order they
     * were submitted. onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posted by scheduleVoiceRetry. restoreVoice clears autoConnectOnResume whenever it starts a
     * connect, so the retry has to re-arm the flag. restoreVoice's guards still decide whether
     * anything happens.
     */
    private final Runnable retryVoice = () -> {
        autoConnectOnResume = true;
        restoreVoice();
    };
    /**
     * Runs on the main looper, so the status poll, the voice retry and the microphone-release
     * recheck can all touch views directly.
     */
    private final Handler backgroundUi = new Handler(Looper.getMainLooper());
    /**
     * A background reply is added to the transcript only when it differs from this value, so the
     * same reply is not appended again on every 750 ms tick.
     */
    private String lastBackgroundReply = "";
    /**
     * Reschedules itself every 750 ms. onResume removes and re-posts it, which keeps a single copy
     * running, and onStop removes it.
     */
    private final Runnable backgroundStatus = new Runnable() { public void run() {
        if (VoiceService.active) {
            wasBackground = true;
            status.setText(VoiceService.currentStatus);
            if (!VoiceService.lastReply.equals(lastBackgroundReply)) {
                lastBackgroundReply = VoiceService.lastReply;
                // Replies carry the speaker and the text separated by two spaces, for example "Bot
                // hello", which becomes speaker "Bot" and text "hello". gap > 0 means a leading
                // double space is not taken as the separator. With no separator, the whole reply
                // is attributed to the phone speaker.
                int gap = lastBackgroundReply.indexOf("  ");
                transcript(gap > 0 ? lastBackgroundReply.substring(0, gap) : "手机",
                        gap > 0 ? lastBackgroundReply.substring(gap + 2) : lastBackgroundReply);
            }
        } else if (wasBackground) {
            wasBackground = false;
            status.setText(VoiceService.currentStatus); // publish terminal status too
            if (!connecting && session == null) chatConnectLabel("连接", "连接小麦语音");
        }
        // True when any of the three remote transports holds the microphone. Both the connect and
        // talk buttons are hidden while it is true.
        boolean mic = RemoteService.microphoneBusy || BleRemoteService.microphoneBusy
                || WifiRemoteService.microphoneBusy;
        if (RemoteService.microphoneBusy || BleRemoteService.microphoneBusy
                || WifiRemoteService.microphoneBusy) status.setText("远程麦克风使用中 · 手机唤醒暂时暂停");
        connect.setVisibility(mic ? View.GONE : View.VISIBLE);
        // Runs after the terminal-status branch above, so a running service always wins and the
        // button offers to disconnect.
        if (VoiceService.active) chatConnectLabel("断开", "断开小麦语音");
        // Resume after remote dictation ends.
        if (autoConnectOnResume && !mic && !ReportPlaybackService.active()) restoreVoice();
        talk.setVisibility(VoiceService.active||RemoteService.microphoneBusy
                ||BleRemoteService.microphoneBusy||WifiRemoteService.microphoneBusy ? View.GONE : View.VISIBLE);
        // Reflects either a running service or the saved background-mode preference. Only the
        // accessibility description changes here, not the label.
        boolean wake = VoiceService.active || VoiceMode.background(MainActivity.this);
        backgroundButton.setContentDescription(wake ? "后台唤醒模式，打开语音模式设置" : "按键模式，打开语音模式设置");
        backgroundUi.postDelayed(this, 750);
    }};

    private final int accent = PhoneUi.BLUE;
    private final int muted = Color.rgb(115, 128, 149);
    /**
     * The single phone Intent prepared by PhoneTools through prepare(). executePendingAction opens
     * it and clears it, and disconnect drops it.
     */
    private Intent pendingAction;
    /**
     * Created lazily on the worker thread the first time connect() runs.
     */
    private XiaozhiService service;
    private VoiceSession session;
    private PhoneTools phoneTools;
    private PhoneMusic music;
    /**
     * The instruction carrying a device binding code. While it is non-null, the connect button
     * reads "check binding", the portal button is shown, and the next connect sends this
     * instruction for activation. startSession clears it.
     */
    private JSONObject activation;
    private boolean connecting;
    /**
     * Incremented by every connect and every disconnect. Async callbacks capture the value and
     * return early if it has moved on. For example, connect sets it to 5, the user taps cancel so
     * disconnect makes it 6, and the worker's later startSession(5, …) does nothing.
     */
    private int generation;
    /**
     * foregroundVisible spans onResume to onStop. autoConnectOnResume is a one-shot request that
     * restoreVoice consumes. wasBackground records that the poll saw VoiceService active, so its
     * terminal status is published exactly once.
     */
    private boolean foregroundVisible, autoConnectOnResume, wasBackground;
    /**
     * Exponent for the retry backoff. It is reset when the session reports it is connected and on
     * every resume.
     */
    private int voiceRetryCount;
    /**
     * hasConversation records that the placeholder text was removed. conversationCharacters is the
     * sum of the shown lengths of the rows still in messages, kept in step through each row's tag.
     */
    private boolean hasConversation;
    private int conversationCharacters;
    private ScrollView scroll;
    private LinearLayout messages;
    private TextView status;
    private LinearLayout homeHeader;
    private TextView pageTitle;
    private Button portal, phoneAction, connect, talk, backgroundButton, backToChats, chatAdd, chatOptions;
    private View phoneChat;
    private HomeComputerConversation computerChat;
    /**
     * Indexed by PhoneNavigation's CHAT, REMOTE and SETTINGS values. buildHome and onNewIntent
     * check page numbers against this array's length.
     */
    private final View[] pageViews = new View[3];
    private int chatScreen = CHAT_LIST;
    /**
     * Stays -1 until the first selectPage call, which buildHome makes before anything else can
     * read it.
     */
    private int selectedPage = -1;
    private PhoneNavigation navigation;
    private TextView accountComputerStatus;
    private AccountUi.Identity accountIdentity;
    private FrameLayout pages;
    /**
     * True only between onResume and onPause. It gates the computer chat's active state and
     * auto-connect.
     */
    private boolean homeResumed;

    /**
     * music is built before phoneTools because PhoneTools takes it as a dependency. Music messages
     * go to the transcript under the music speaker.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        music = new PhoneMusic(this, t -> transcript("音乐", t));
        phoneTools = new PhoneTools(this, this, music);
        buildHome(bundle);
        RemoteWorkBackground.ensure(this);
    }

    @Override protected boolean embeddedRemote() { return true; }
    /**
     * Leaving the embedded remote page lands the user on the chat page.
     */
    @Override protected void leaveRemotePage() { selectPage(PhoneNavigation.CHAT); }

    private void buildHome(Bundle saved) {
        View remote = remotePageView();
        // A view can have only one parent, and the remote page may already be attached elsewhere,
        // so it is detached before being added to the page stack.
        if (remote.getParent() instanceof ViewGroup) ((ViewGroup) remote.getParent()).removeView(remote);
        LinearLayout root = column();
        root.setBackgroundColor(PhoneUi.PAGE);
        pages = new FrameLayout(this);
        root.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // chatScreen must be restored before chatHome runs, because chatHome's updateChatHome
        // reads it.
        chatScreen = saved == null ? CHAT_LIST : saved.getInt("chat_screen", CHAT_LIST);
        pageViews[PhoneNavigation.CHAT] = chatHome(saved);
        pageViews[PhoneNavigation.REMOTE] = remote;
        pageViews[PhoneNavigation.SETTINGS] = profilePage();
        // All three pages sit stacked in one FrameLayout. selectPage shows one of them and hides
        // the others.
        for (View page : pageViews)
            pages.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        boolean wide = PhoneUi.landscape(this);
        // The reports entry opens on its own instead of being a page in this stack.
        navigation = new PhoneNavigation(this, wide, index -> {
            if (index == PhoneNavigation.REPORTS) PhoneNavigation.open(this, index);
            else selectPage(index);
        });
        // In landscape, an 82 dp navigation rail goes on the left and a content column holds the
        // pages above the dictation dock. In portrait, the dock and then the navigation bar sit
        // under the pages.
        if (wide) {
            root.removeView(pages);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(navigation, new LinearLayout.LayoutParams(dp(82), ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout content = column();
            content.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            DirectDictationTravel.addDock(content);
            root.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        } else {
            DirectDictationTravel.addDock(root);
            root.addView(navigation);
        }
        setContentView(root);
        // Saved state wins, then the intent's page extra, then the last page stored under
        // "home_page". Any index outside the page array falls back to the chat page (0).
        int initialPage = saved != null ? saved.getInt("page", 0)
                : getIntent().getIntExtra(PhoneNavigation.PAGE,
                        getSharedPreferences("app", MODE_PRIVATE).getInt("home_page", 0));
        selectPage(initialPage >= 0 && initialPage < pageViews.length ? initialPage : 0);
    }

    private void openUpdates() {
        startActivity(new Intent(this, UpdateActivity.class));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // The clamp keeps -1 out of saved state.
        out.putInt("page", Math.max(0, selectedPage));
        out.putInt("chat_screen", chatScreen);
        // Passed back to HomeComputerConversation on recreation. Without saved state the input
        // starts visible.
        out.putBoolean("computer_chat_input", computerChat.inputVisible());
        super.onSaveInstanceState(out);
    }

    @Override protected void moreOptions() { selectPage(PhoneNavigation.SETTINGS); }

    /**
     * Builds the chat page: a header row (back, title, add, options) over a frame that stacks the
     * computer chat and the phone chat. updateChatHome then picks which of the two is visible.
     */
    private View chatHome(Bundle saved) {
        LinearLayout root = column();
        homeHeader = PhoneUi.row(this);
        homeHeader.setPadding(dp(16), dp(5), dp(14), dp(5));
        backToChats = chatHeaderButton("back", "返回会话列表", "chat-back");
        backToChats.setOnClickListener(v -> showChatScreen(CHAT_LIST));
        homeHeader.addView(backToChats, new LinearLayout.LayoutParams(dp(44), dp(44)));
        pageTitle = label("小麦", 20);
        pageTitle.setTypeface(null, Typeface.BOLD);
        pageTitle.setSingleLine();
        pageTitle.setEllipsize(TextUtils.TruncateAt.END);
        pageTitle.setTag("chat-title");
        homeHeader.addView(pageTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        chatAdd = chatHeaderButton("plus", "添加或扫一扫", "chat-add");
        chatAdd.setOnClickListener(this::showChatAdd);
        homeHeader.addView(chatAdd, new LinearLayout.LayoutParams(dp(44), dp(44)));
        chatOptions = chatHeaderButton("more", "对话设置", "chat-options");
        // updateChatHeader shows this button only while a desktop conversation detail is open.
        chatOptions.setOnClickListener(v -> computerChat.showTools(v));
        homeHeader.addView(chatOptions, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(homeHeader);
        FrameLayout pageStack = new FrameLayout(this);
        pageStack.setFocusableInTouchMode(true);
        // The callbacks let the computer chat open the phone chat, start a scan, open the desktop
        // detail and refresh this header.
        computerChat = new HomeComputerConversation(this,
                saved == null || saved.getBoolean("computer_chat_input", true),
                () -> showChatScreen(CHAT_PHONE), this::scanComputer,
                () -> showChatScreen(CHAT_DESKTOP), this::updateChatHeader);
        phoneChat = conversationPage();
        pageStack.addView(computerChat.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pageStack.addView(phoneChat, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(pageStack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Has to come last, because it touches both chat views and every header button.
        updateChatHome();
        return root;
    }

    /**
     * The plus icon is tinted blue and the others ink. The tag lets each button be found by name.
     */
    private Button chatHeaderButton(String iconName, String label, String tag) {
        Button button = PhoneUi.button(this, "", false);
        PhoneUi.plainIconButton(this, button, iconName,
                "plus".equals(iconName) ? PhoneUi.BLUE : PhoneUi.INK, 22);
        button.setContentDescription(label);
        button.setTag(tag);
        return button;
    }

    /**
     * Offers either a scan, or a new computer conversation that is given scanComputer to fall back
     * on.
     */
    private void showChatAdd(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "扫一扫").setOnMenuItemClickListener(item -> {
            scanComputer(); return true;
        });
        menu.getMenu().add(0, 2, 1, "新建电脑对话").setOnMenuItemClickListener(item -> {
            computerChat.newChat(this::scanComputer); return true;
        });
        menu.show();
    }

    private void scanComputer() {
        // The scanned code comes back in onActivityResult under CHAT_SCAN.
        startActivityForResult(new Intent(this, TaskPairScanner.class), CHAT_SCAN);
    }

    /**
     * Does nothing when the requested screen is already showing.
     */
    private void showChatScreen(int screen) {
        if (chatScreen == screen) return;
        ((View) phoneChat.getParent()).requestFocus();
        // Leaving the phone chat with a live session or attempt disconnects it. Auto-connect is
        // re-armed unless the user opted out, so coming back to the phone chat reconnects through
        // restoreVoice.
        if (chatScreen == CHAT_PHONE && (session != null || connecting)) {
            disconnect("返回后将自动连接"); autoConnectOnResume = !voiceOptedOut();
        }
        chatScreen = screen;
        updateChatHome();
        restoreVoice();
    }

    /**
     * Example: on CHAT_DESKTOP with no open detail, the back button is hidden, the title is the
     * app name, the add button is visible and options is hidden. On CHAT_PHONE, the back button
     * shows and add is hidden.
     */
    private void updateChatHeader() {
        boolean detail = chatScreen == CHAT_DESKTOP && computerChat.hasDetail();
        boolean detailNav = chatScreen == CHAT_PHONE || detail;
        backToChats.setVisibility(detailNav ? View.VISIBLE : View.GONE);
        pageTitle.setPadding(detailNav ? dp(8) : dp(2), 0, dp(8), 0);
        pageTitle.setText(chatScreen == CHAT_PHONE ? "手机小麦"
                : detail ? computerChat.title() : "小麦");
        chatAdd.setVisibility(detailNav ? View.GONE : View.VISIBLE);
        chatOptions.setVisibility(detail ? View.VISIBLE : View.GONE);
    }

    /**
     * Recomputes everything that depends on both selectedPage and chatScreen. selectPage,
     * showChatScreen, chatHome and onResume all call it.
     */
    private void updateChatHome() {
        boolean phone = chatScreen == CHAT_PHONE;
        boolean detail = chatScreen == CHAT_DESKTOP;
        computerChat.root.setVisibility(phone ? View.GONE : View.VISIBLE);
        phoneChat.setVisibility(phone ? View.VISIBLE : View.GONE);
        boolean homePage = selectedPage == PhoneNavigation.CHAT;
        // Dictation travel counts as within this page only while the desktop detail of the chat
        // page is on screen, and it is given a way back to it.
        DirectDictationTravel.withinPage(this, homePage && detail,
                this::returnToComputerChat);
        computerChat.setDetail(detail);
        // The computer chat is active only while resumed, on the chat page and not showing the phone
        // chat.
        computerChat.setActive(homeResumed && homePage && !phone);
        updateChatHeader();
    }

    /**
     * Used by dictation travel to bring the user back. It switches the chat screen first, then the
     * page if needed.
     */
    private void returnToComputerChat() {
        showChatScreen(CHAT_DESKTOP);
        if (selectedPage != PhoneNavigation.CHAT) selectPage(PhoneNavigation.CHAT);
    }

    /**
     * Builds the phone chat: a transcript card with the controls card and the prepared-action
     * button below it. In landscape, the controls and the action button move into a 190 dp
     * scrolling column to the right of the transcript.
     */
    private View conversationPage() {
        LinearLayout root = column();
        root.setPadding(dp(14), dp(4), dp(14), dp(2));

        LinearLayout controls = card();
        controls.setTag("chat-controls");
        controls.setPadding(dp(10), dp(4), dp(10), dp(4));
        status = label("小麦语音", 13);
        status.setTextColor(muted);
        status.setPadding(dp(2), 0, dp(2), dp(5));
        controls.addView(status);
        LinearLayout row = PhoneUi.row(this);
        controls.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        connect = chatButton(row, "连接", true);
        connect.setContentDescription("开始小麦聊天");
        // Acts as a toggle. If a session, an attempt or the background service exists, it saves
        // the opt-out, cancels any pending retry, stops VoiceService and disconnects. Otherwise it
        // saves the opt-in and either starts background wake (background mode, a bound identity,
        // no pending binding) or connects, passing any pending activation.
        connect.setOnClickListener(v -> {
            if (session != null || connecting || VoiceService.active) {
                saveVoiceConnection(false);
                autoConnectOnResume = false;
                backgroundUi.removeCallbacks(retryVoice);
                stopService(new Intent(this, VoiceService.class));
                disconnect("已断开小麦语音"); return;
            }
            saveVoiceConnection(true);
            if (VoiceMode.background(this) && activation == null
                    && XiaozhiService.hasBoundIdentity(getSharedPreferences("xiaozhi", MODE_PRIVATE))) enableBackground();
            else connect(activation);
        });
        // Hidden until showBinding displays a device code.
        portal = button(controls, "打开语麦控制台"); styleButton(portal, false); portal.setVisibility(View.GONE);
        portal.setOnClickListener(v -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://xiaozhi.me/"))); }
            catch (Exception error) { status.append("\n请用浏览器访问 xiaozhi.me"); }
        });
        // Stays disabled until the session reports an enabled state through state().
        talk = chatButton(row, "说话", true); talk.setEnabled(false); talk.setAlpha(.5f);
        backgroundButton = chatButton(row, "模式", false);
        backgroundButton.setContentDescription("语音模式设置");
        backgroundButton.setOnClickListener(v -> showBackgroundSettings());
        // Ignored while the background service owns voice. Request code 1 comes back to
        // onRequestPermissionsResult, which starts recording if permission was granted.
        talk.setOnClickListener(v -> {
            if (VoiceService.active) return;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            else if (session != null) session.toggleRecording();
        });

        LinearLayout transcript = card();
        transcript.setPadding(dp(12), dp(7), dp(12), dp(4));
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setTag("chat-history");
        messages = column();
        messages.setPadding(0, dp(10), 0, dp(8));
        // Placeholder text that the first real transcript line removes.
        TextView empty = label("说出你的想法。\n\n可以试试：播放音乐、设置闹钟、保存联系人，或看看眼前是什么。", 15);
        empty.setTextColor(muted); empty.setLineSpacing(dp(5), 1);
        messages.addView(empty);
        // A polite live region lets accessibility services announce each new bubble.
        messages.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scroll.addView(messages); transcript.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(transcript, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlsParams.topMargin = dp(10);
        root.addView(controls, controlsParams);
        phoneAction = button(root, "打开已准备的手机操作"); styleButton(phoneAction, true); phoneAction.setVisibility(View.GONE);
        phoneAction.setOnClickListener(v -> executePendingAction());
        if (PhoneUi.landscape(this)) {
            root.removeView(controls);
            root.removeView(transcript);
            root.removeView(phoneAction);
            root.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout side = column();
            side.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            side.addView(phoneAction);
            ScrollView sideScroll = new ScrollView(this);
            sideScroll.setTag("chat-controls-scroll");
            sideScroll.addView(side);
            root.addView(transcript, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(dp(190), ViewGroup.LayoutParams.MATCH_PARENT);
            sideParams.leftMargin = dp(10);
            root.addView(sideScroll, sideParams);
        }
        return root;
    }

    private void chatConnectLabel(String text, String accessibility) {
        PhoneUi.text(connect, text); connect.setContentDescription(accessibility);
    }

    /**
     * Buttons share a row with equal weight. Only buttons after the first get a left margin, so
     * the gaps fall between them.
     */
    private Button chatButton(LinearLayout row, String text, boolean primary) {
        Button button = PhoneUi.button(this, text, primary);
        button.setTextSize(13); button.setPadding(dp(5), dp(4), dp(5), dp(4));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (row.getChildCount() != 0) params.leftMargin = dp(5);
        row.addView(button, params); return button;
    }

    /**
     * Builds a 4×2 tile grid from parallel arrays. The index row*2+col picks the name,
     * description, icon and click action; for example, row 2, column 1 gives 5, the remote tile.
     * The three arrays and the action chain must stay in the same order.
     */
    private View phonePage() {
        ScrollView page = new ScrollView(this);
        LinearLayout root = column(); root.setPadding(dp(20), dp(10), dp(20), dp(16));
        page.addView(root);
        root.addView(label("说出需求，轻松完成", 22));
        TextView detail = label("语音助手与电脑遥控，都在这里", 13);
        detail.setTextColor(muted); detail.setPadding(0, dp(5), 0, dp(18)); root.addView(detail);

        final String[] names = {"音乐", "高德地图", "发送短信", "联系人", "拍照识物", "遥控电脑", "软件搜索", "更多手机功能"};
        final String[] info = {"本地歌曲与音乐应用", "搜索路线与出行提醒", "编辑内容并发送", "保存姓名和号码",
                "看物体、读文字", "预设按键与远程麦克风", "查找官网与安装APK", "亮度、音量与系统工具"};
        final String[] icons = {"tool_music", "tool_navigation", "tool_sms", "tool_contact",
                "tool_camera", "tool_remote", "tool_download", "tool_more"};
        for (int row=0; row<4; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col=0; col<2; col++) {
                int action = row*2+col;
                LinearLayout tile = card(); tile.setGravity(Gravity.TOP);
                tile.setPadding(dp(15), dp(16), dp(12), dp(14));
                ImageView mark = new ImageView(this);
                Drawable icon = getDrawable(getResources().getIdentifier(
                        icons[action], "drawable", getPackageName())).mutate();
                icon.setTint(accent); mark.setImageDrawable(icon);
                mark.setPadding(dp(7), dp(7), dp(7), dp(7));
                mark.setBackground(surface(Color.rgb(235, 242, 255), 12));
                tile.addView(mark, new LinearLayout.LayoutParams(dp(38), dp(38)));
                TextView title = label(names[action], 16);
                title.setPadding(0, dp(12), 0, dp(4)); tile.addView(title);
                TextView text = label(info[action], 11);
                text.setTextColor(muted); tile.addView(text);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Each column gives up 6 dp on its inner side, which makes a 12 dp gap between the
                // two tiles.
                params.setMargins(col == 0 ? 0 : dp(6), 0, col == 0 ? dp(6) : 0, dp(12));
                tile.setMinimumHeight(dp(145));
                line.addView(tile, params);
                tile.setClickable(true); tile.setForeground(getDrawable(android.R.drawable.list_selector_background));
                tile.setOnClickListener(v -> {
                    if (action == 0) showMusic();
                    else if (action == 1) showAmap();
                    else if (action == 2) composeSms();
                    else if (action == 3) addContact();
                    else if (action == 4) photograph();
                    else if (action == 5) startActivity(new Intent(this, BluetoothRemoteActivity.class));
                    else if (action == 6) SoftwareCenter.show(this); else showPhoneFunctions();
                });
            }
            root.addView(line);
        }
        TextView note = label("部分功能需要先授权；实际可用状态见「我的」。", 12);
        note.setTextColor(muted); root.addView(note);
        return page;
    }

    /**
     * Builds the "my" page as groups of rows. The account rows share one openAccount action, and
     * each row gets a tag of its own.
     */
    private View profilePage() {
        LinearLayout root = column();
        root.setTag("my-page");
        root.setPadding(dp(16), dp(14), dp(16), dp(18));
        TextView title = label("我的", 20);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(2), 0, 0, dp(12));
        root.addView(title);

        Runnable openAccount = () -> startActivity(new Intent(this,
                MobileAccountActivity.class));
        accountIdentity = new AccountUi.Identity(this, openAccount);
        root.addView(accountIdentity);
        LinearLayout computer = AccountUi.group(this, root, "电脑与任务");
        accountComputerStatus = AccountUi.row(this, computer, "my-pair", "电脑连接",
                "qr", "扫码配对", openAccount);
        accountComputerStatus.setTag("my-pair-status");
        AccountUi.row(this, computer, "my-reports", "AI 汇报", "reports", "",
                () -> PhoneNavigation.open(this, PhoneNavigation.REPORTS));

        LinearLayout settings = AccountUi.group(this, root, "应用设置");
        AccountUi.row(this, settings, "my-voice", "小麦语音", "mic", "",
                this::showBackgroundSettings);
        AccountUi.row(this, settings, "my-permissions", "必要权限", "shield", "",
                this::showCapabilities);
        AccountUi.row(this, settings, "my-phone", "手机功能", "menu", "",
                () -> new AlertDialog.Builder(this).setTitle("手机功能").setView(phonePage())
                        .setNegativeButton("关闭", null).show());
        AccountUi.row(this, settings, "my-updates", "检查更新", "download", "", this::openUpdates);
        AccountUi.row(this, settings, "my-desktop-icon", "添加桌面图标", "home", "",
                this::confirmDesktopShortcut);
        AccountUi.row(this, settings, "my-about", "关于语麦", "info",
                "安卓版 " + appVersion(),
                () -> showInfo("语麦",
                        "小麦聊天、后台唤醒与电脑遥控。\n导航、音乐、联系人等手机操作，可直接通过语音使用。\n\n语音问答和识物需要联网；播报中自动打断尚未实现。"));
        return PhoneUi.scroll(this, root);
    }

    /**
     * Called when the settings page is selected or resumed. Any failure to read the stored account
     * shows the identity with null.
     */
    private void refreshProfile() {
        accountComputerStatus.setText(RemoteWorkBackground.configured(this) ? "已保存连接" : "扫码配对");
        try {
            accountIdentity.show(new MobileAccountStore(this).read());
        } catch (Exception error) {
            accountIdentity.show(null);
        }
    }

    /**
     * Reports one of three outcomes: the request was accepted, the launcher declined it, or a
     * runtime exception was thrown.
     */
    private void confirmDesktopShortcut() {
        new AlertDialog.Builder(this).setTitle("添加新版语麦图标？")
                .setMessage("这会向当前桌面提交蓝色方块图标，名称为「语麦新版」。若系统询问，请点允许，再返回桌面查看。")
                .setPositiveButton("请求添加", (dialog, which) -> {
                    try {
                        if (DesktopShortcut.request(this)) {
                            showInfo("已请求添加", "请返回桌面找「语麦新版」。如果没出现，检查系统设置里语麦的「桌面快捷方式」权限。");
                        } else {
                            showInfo("桌面未接受请求", "当前桌面可能不支持从应用请求添加快捷方式。");
                        }
                    } catch (RuntimeException error) {
                        showInfo("未能提交请求", "请检查语麦的桌面快捷方式权限后再试。");
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Returns an empty version string if the package lookup fails.
     */
    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Order matters. The remote page is activated or deactivated first, and its keys are reset
     * only on an actual exit. The choice is then persisted for buildHome's fallback, the pages are
     * shown or hidden, the profile is refreshed, and updateChatHome and restoreVoice run last
     * because they read the new selectedPage.
     */
    private void selectPage(int index) {
        homeHeader.setVisibility(index == PhoneNavigation.CHAT ? View.VISIBLE : View.GONE);
        setRemotePageActive(index == PhoneNavigation.REMOTE);
        // Remote keys are reset only when actually leaving the remote page.
        if (selectedPage == PhoneNavigation.REMOTE && index != PhoneNavigation.REMOTE) resetRemoteKeys();
        selectedPage = index;
        getSharedPreferences("app", MODE_PRIVATE).edit().putInt("home_page", index).apply();
        for (int page = 0; page < pageViews.length; page++)
            pageViews[page].setVisibility(page == index ? View.VISIBLE : View.GONE);
        navigation.select(index);
        if (index == PhoneNavigation.SETTINGS) refreshProfile();
        updateChatHome();
        restoreVoice();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setBackground(surface(Color.WHITE, 20));
        layout.setPadding(dp(18), dp(16), dp(18), dp(12));
        return layout;
    }

    /**
     * Primary buttons get a translucent white ripple on the accent colour, and secondary ones a
     * translucent blue ripple on pale blue. The white rounded mask clips the ripple to the
     * corners. Removing elevation and the state animator keeps the button flat.
     */
    private void styleButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : accent);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary
                ? 0x30ffffff : 0x202467eb), surface(primary ? accent
                : Color.rgb(237, 243, 255), 14), surface(Color.WHITE, 14)));
        button.setElevation(0); button.setStateListAnimator(null);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
    }

    /**
     * A null message is replaced by a generic "check permissions" text.
     */
    private void showInfo(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(
                message == null ? "操作未完成，请检查权限" : message).setPositiveButton("知道了", null).show();
    }

    /**
     * Refuses to start while a report is playing or a remote transport holds the microphone. It
     * then claims a new generation and runs the network steps on the worker thread. Every result
     * returns to the main thread tagged with that generation, so a cancel made meanwhile wins.
     */
    private void connect(JSONObject instruction) {
        if (ReportPlaybackService.active()) {
            showInfo("正在听汇报", "请先在播放通知中停止汇报，再开始手机语音对话。");
            return;
        }
        if (RemoteService.microphoneBusy || BleRemoteService.microphoneBusy
                || WifiRemoteService.microphoneBusy) {
            showInfo("麦克风使用中", "请先关闭远程麦克风，再开始手机语音对话");
            return;
        }
        int current = ++generation;
        connecting = true; chatConnectLabel("取消", "取消连接");
        portal.setVisibility(View.GONE); status.setText("正在获取语麦服务配置…");
        worker.execute(() -> {
            try {
                // The field is created and read only from the worker thread here.
                if (service == null) service = new XiaozhiService(getSharedPreferences("xiaozhi", MODE_PRIVATE));
                // An instruction with a challenge is activated first. If activation fails, the
                // same instruction is shown again as a binding code instead of continuing.
                if (instruction != null && instruction.has("challenge")
                        && !service.activate(http, instruction)) {
                    runOnUiThread(() -> showBinding(current, instruction)); return;
                }
                JSONObject config = service.discover(http);
                JSONObject nextActivation = config.optJSONObject("activation");
                // When discovery returns an activation with a non-empty code, the device still
                // needs binding, so the code is shown and no socket is opened.
                if (nextActivation != null && !nextActivation.optString("code").isEmpty()) {
                    runOnUiThread(() -> showBinding(current, nextActivation)); return;
                }
                Request request = service.socketRequest(config);
                runOnUiThread(() -> startSession(current, request));
            } catch (SSLException error) {
                runOnUiThread(() -> connectionError(current, "无法验证服务证书，请检查手机日期和系统证书"));
            } catch (Exception error) {
                String message = error.getMessage();
                // Only messages the service phrased itself (starting with the service prefix or
                // the save-failure prefix) reach the user. Anything else becomes a generic network
                // message.
                if (message == null || (!message.startsWith("语麦") && !message.startsWith("无法保存")))
                    message = "连接失败，请检查网络后重试";
                String finalMessage = message;
                runOnUiThread(() -> connectionError(current, finalMessage));
            }
        });
    }

    /**
     * Stores the instruction so the next connect tap sends it for activation. The connect button
     * now reads "check binding".
     */
    private void showBinding(int current, JSONObject instruction) {
        if (current != generation) return;
        connecting = false; activation = instruction;
        status.setText("设备验证码 " + instruction.optString("code")
                + "\n请在语麦控制台添加设备，再回来点「检查绑定」。");
        chatConnectLabel("绑定", "检查绑定"); portal.setVisibility(View.VISIBLE);
    }

    /**
     * Playback is checked again because a report may have started while the worker ran. If
     * background mode was chosen in the meantime, the service takes over instead of opening a
     * foreground session.
     */
    private void startSession(int current, Request request) {
        if (current != generation) return;
        if (ReportPlaybackService.active()) {
            disconnect("正在听汇报，停止汇报后可连接聊天");
            return;
        }
        connecting = false; activation = null;
        if (VoiceMode.background(this)) { enableBackground(); return; }
        session = new VoiceSession(this, phoneTools);
        chatConnectLabel("断开", "断开连接"); status.setText("正在建立语音连接…");
        session.connect(http, request);
    }

    /**
     * Only the current attempt may disconnect and schedule a retry. Stale errors are dropped.
     */
    private void connectionError(int current, String message) {
        if (current == generation) { disconnect(message); scheduleVoiceRetry(); }
    }

    /**
     * Called by VoiceSession, and by disconnect with enabled=false. Reaching the connected state
     * resets the retry backoff. Recording pauses music, and a reply lowers music for speech. Long
     * action labels are shortened for the button, while the full action remains its accessibility
     * description.
     */
    @Override public void state(String value, String action, boolean enabled) {
        if ("已连接".equals(value)) voiceRetryCount = 0;
        if (music != null && "正在录音".equals(value)) music.pause();
        if (music != null && "语麦正在回复".equals(value)) music.silenceForSpeech();
        status.setText(value); PhoneUi.text(talk, switch (action) {
            case "开始说话" -> "说话"; case "结束并发送" -> "发送";
            case "正在播放…" -> "播放中"; case "请稍候…" -> "等待";
            default -> action; });
        talk.setContentDescription(action); talk.setEnabled(enabled);
        talk.setAlpha(enabled ? 1 : .5f);
    }

    /**
     * Adds a chat bubble and trims history. Blank text is ignored. Text is capped at 4000
     * characters plus an ellipsis. User lines align right in accent blue, and everything else
     * aligns left.
     */
    @Override public void transcript(String speaker, String text) {
        if (text == null || text.trim().isEmpty()) return;
        if (!hasConversation) { messages.removeAllViews(); hasConversation = true; }
        String shown = text.length() > 4000 ? text.substring(0, 4000) + "…" : text;
        boolean user = "你".equals(speaker);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(user ? Gravity.RIGHT : Gravity.LEFT);
        LinearLayout bubble = column();
        bubble.setPadding(dp(13), dp(10), dp(13), dp(11));
        bubble.setBackground(surface(user ? accent : Color.rgb(241, 245, 251), 15));
        TextView name = label(speaker, 11);
        name.setTextColor(user ? Color.rgb(212, 229, 255) : muted);
        bubble.addView(name);
        TextView message = label(shown, 16);
        message.setTextColor(user ? Color.WHITE : Color.rgb(40, 57, 80));
        message.setPadding(0, dp(4), 0, 0);
        message.setLineSpacing(dp(3), 1);
        message.setTextIsSelectable(true);
        // At least 140 dp wide; otherwise the screen width minus 110 dp for the margins and the
        // bubble padding.
        message.setMaxWidth(Math.max(dp(140), getResources().getDisplayMetrics().widthPixels - dp(110)));
        bubble.addView(message);
        row.addView(bubble, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(12);
        // The row remembers its shown length so that trimming can subtract exactly what it
        // removes.
        row.setTag(shown.length());
        messages.addView(row, rowParams);
        conversationCharacters += shown.length();
        // Drops the oldest rows while there are more than 40 or more than 12,000 characters.
        // Example: three capped messages of 4001 characters make 12,003, so the first is removed,
        // leaving 8,002.
        while (messages.getChildCount() > 40 || conversationCharacters > 12_000) {
            Object size = messages.getChildAt(0).getTag();
            conversationCharacters -= size instanceof Integer ? (Integer) size : 0;
            messages.removeViewAt(0);
        }
        // Posted so that the scroll happens after the new row has been laid out.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    @Override public void ended(String reason) { disconnect(reason); scheduleVoiceRetry(); }

    /**
     * Retries only while visible, opted in and not waiting for binding, and at most three times.
     * The delay doubles: 5 s, then 10 s, then 20 s, because the count is incremented after the
     * shift. Any retry already pending is replaced.
     */
    private void scheduleVoiceRetry() {
        if (!foregroundVisible || voiceOptedOut() || activation != null || voiceRetryCount >= 3) return;
        backgroundUi.removeCallbacks(retryVoice);
        backgroundUi.postDelayed(retryVoice, 5_000L << voiceRetryCount++);
    }

    /**
     * Bumping generation invalidates in-flight callbacks, and cancelAll aborts every call on the
     * shared client, including discovery on the worker. The pending phone action is dropped. The
     * talk button is disabled through state(). The connect label depends on whether a binding is
     * pending.
     */
    private void disconnect(String value) {
        generation++; connecting = false; pendingAction = null;
        phoneAction.setVisibility(View.GONE);
        if (session != null) { session.close(); session = null; }
        http.dispatcher().cancelAll(); state(value, "开始说话", false);
        if (activation == null) chatConnectLabel("连接", "开始小麦聊天");
        else chatConnectLabel("绑定", "检查绑定");
        portal.setVisibility(activation != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds a single slot. A second prepare before the first action is opened throws, and
     * PhoneTools receives that error.
     */
    @Override public void prepare(String message, Intent action) {
        if (pendingAction != null)
            throw new IllegalArgumentException("已有待打开的手机页面，请先执行当前操作");
        pendingAction = action; phoneAction.setText(message);
        phoneAction.setVisibility(View.VISIBLE);
    }

    @Override public void report(String message) { transcript("手机", message); }

    /**
     * At the end of a reply turn, queued music starts first and then the prepared phone page
     * opens.
     */
    @Override public void turnFinished() { music.startPending(); executePendingAction(); }

    @Override public void silence() { disconnect("没有听到讲话，可以重新开始"); }

    /**
     * The mode chooser saves the choice as soon as it is tapped. Wake mode opts in and starts the
     * service. Button mode stops the service and connects at once when the user is opted in and
     * idle.
     */
    private void showBackgroundSettings() {
        new AlertDialog.Builder(this).setTitle("小麦小麦 · 后台语音")
                .setMessage("说「小麦小麦」，听到提示音后讲话，停顿约1.2秒自动发送。回复后直接继续说话，约18秒无讲话回到等待唤醒。悬浮条可拖动并记住位置。")
                .setPositiveButton("切换使用模式", (dialog, which) -> new AlertDialog.Builder(this)
                        .setTitle("使用模式（自动保存）")
                        .setSingleChoiceItems(new String[]{"后台唤醒：小麦小麦，连续对话",
                                        "按键对话：打开语麦手动开始"}, VoiceMode.background(this) ? 0 : 1,
                                (modeDialog, choice) -> {
                                    VoiceMode.choose(this, choice == 0);
                                    modeDialog.dismiss();
                                    if (choice == 0) {
                                        saveVoiceConnection(true); enableBackground();
                                    } else {
                                        stopService(new Intent(this, VoiceService.class));
                                        if (!voiceOptedOut() && session == null && !connecting) connect(null);
                                        else status.setText("已切换按键对话");
                                    }
                                })
                        .setNegativeButton("取消", null).show())
                .setNeutralButton("权限与保活设置", (dialog, which) ->
                        new AlertDialog.Builder(this).setTitle("后台权限").setItems(new String[]
                                {"允许显示悬浮条", "设置电池优化", "打开应用设置（通知、自启动）",
                                        "修改系统设置（亮度）", "音乐控制权限", "无障碍手机控制",
                                        "拍照识物/手电筒相机权限",
                                        "短信权限", "联系人读写权限"}, (menu, choose) -> {
                            try {
                                Intent intent;
                                // Items 0–5 open system settings screens. Item 6 requests the
                                // camera (code 4), item 7 SMS (code 5) and item 8 contacts (code
                                // 6); their results arrive in onRequestPermissionsResult.
                                if (choose == 0) intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                else if (choose == 1) intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                else if (choose == 2) intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                else if (choose == 3) intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                else if (choose == 4) intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                else if (choose == 5) intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                else if (choose == 6) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 4); return;
                                } else {
                                    requestPermissions(choose == 7
                                            ? new String[]{Manifest.permission.SEND_SMS}
                                            : new String[]{Manifest.permission.READ_CONTACTS,
                                                    Manifest.permission.WRITE_CONTACTS}, choose == 7 ? 5 : 6);
                                    return;
                                }
                                startActivity(intent);
                            } catch (Exception error) {
                                transcript("手机", "请到系统设置中允许语麦悬浮窗、通知和后台运行。");
                            }
                        }).setNegativeButton("关闭", null).show())
                .setNegativeButton("取消", null).show();
    }

    /**
     * Background mode is saved before the permission check, so when request code 3 is granted,
     * enableBackground runs again and completes. The old session is captured before disconnect
     * nulls the field, so its microphone release can be awaited.
     */
    private void enableBackground() {
        if (RemoteService.microphoneBusy || BleRemoteService.microphoneBusy
                || WifiRemoteService.microphoneBusy) {
            showInfo("麦克风使用中", "请先关闭远程麦克风，再开启手机唤醒");
            return;
        }
        VoiceMode.choose(this, true);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            return;
        }
        VoiceSession oldSession = session;
        disconnect("正在开启后台唤醒，首次准备模型可能需要一些时间");
        music.stop();
        startBackgroundAfterRelease(oldSession);
    }

    /**
     * Checks every 100 ms until the old session lets go of the microphone, so the service does not
     * start while the old session still holds it. It gives up if the activity is finishing or no
     * longer visible. On Android O and later, startForegroundService is used to start the service.
     */
    private void startBackgroundAfterRelease(VoiceSession oldSession) {
        if (isFinishing() || isDestroyed() || !foregroundVisible) return;
        if (oldSession != null && oldSession.microphoneBusy()) {
            backgroundUi.postDelayed(() -> startBackgroundAfterRelease(oldSession), 100);
            return;
        }
        try {
            Intent intent = new Intent(this, VoiceService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch (Exception error) {
            transcript("手机", "后台服务未能启动，请允许麦克风和后台运行权限后重试。");
        }
    }

    /**
     * The preference defaults to true, so a user who never touched the connect button counts as
     * opted in.
     */
    private boolean voiceOptedOut() {
        return !getSharedPreferences("chat_connection", MODE_PRIVATE)
                .getBoolean("auto_connect", true);
    }

    private void saveVoiceConnection(boolean enabled) {
        getSharedPreferences("chat_connection", MODE_PRIVATE).edit()
                .putBoolean("auto_connect", enabled).apply();
    }

    private void restoreVoice() {
        // Every guard must pass. Auto-connect only happens on the phone chat screen of the chat page,
        // while visible and resumed, with no session, connect attempt or dictation already
        // running.
        if (!autoConnectOnResume || !foregroundVisible || !homeResumed
                || selectedPage != PhoneNavigation.CHAT || chatScreen != CHAT_PHONE
                || voiceOptedOut() || VoiceService.active || session != null || connecting
                || DirectDictationTravel.ongoing()) return;
        if (ReportPlaybackService.active() || RemoteService.microphoneBusy
                || BleRemoteService.microphoneBusy || WifiRemoteService.microphoneBusy) return;
        if (VoiceMode.background(this)) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Without microphone permission the flag stays armed, so a later poll tick tries
            // again.
            autoConnectOnResume = false; enableBackground();
        } else {
            autoConnectOnResume = false; connect(null);
        }
    }

    /**
     * Dictation travel gets the back press first. Then a chat sub-screen returns to the
     * conversation list, and otherwise the default behaviour applies.
     */
    @Override public void onBackPressed() {
        if (DirectDictationTravel.back(this)) return;
        if (selectedPage == PhoneNavigation.CHAT && chatScreen != CHAT_LIST) showChatScreen(CHAT_LIST);
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume(); DirectDictationTravel.resume(this);
        RemoteWorkBackground.ensure(this);
        // Both flags are set before updateChatHome, so the computer chat can become active.
        foregroundVisible = true; homeResumed = true;
        if (selectedPage == PhoneNavigation.SETTINGS) refreshProfile();
        updateChatHome(); voiceRetryCount = 0;
        // Poll while shown to refresh the status text.
        backgroundUi.removeCallbacks(backgroundStatus);
        backgroundUi.post(backgroundStatus);
        // Auto-connect is armed only for users who are opted in and have a bound identity. This
        // keeps unbound devices from trying to connect on every resume.
        autoConnectOnResume = !voiceOptedOut() && XiaozhiService.hasBoundIdentity(
                getSharedPreferences("xiaozhi", MODE_PRIVATE));
        restoreVoice();
        // A running service is started again through the same API used to start it first.
        if (VoiceService.active) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(
                    new Intent(this, VoiceService.class));
            else startService(new Intent(this, VoiceService.class));
        }
        // The intent is replaced so that a later resume does not repeat the action. The action
        // itself is taken from the service, which hands it over.
        if ("execute-phone".equals(getIntent().getAction())) {
            setIntent(new Intent(this, MainActivity.class));
            Intent action = VoiceService.takePendingAction();
            if (action != null) {
                try {
                    startActivity(action);
                } catch (Exception error) {
                    transcript("手机", "手机操作打开失败");
                }
            }
        }
    }

    /**
     * A missing page extra gives -1, which fails the range check, so the current page is kept.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        int page = intent.getIntExtra(PhoneNavigation.PAGE, -1);
        if (page >= 0 && page < pageViews.length) selectPage(page);
    }

    /**
     * Prefers the service's player while it exists, so menu controls act on the music that is
     * actually playing.
     */
    private PhoneMusic localMusic() {
        PhoneMusic serviceMusic = VoiceService.localMusic();
        return serviceMusic != null ? serviceMusic : music;
    }

    /**
     * Item 0 opens a multi-select audio picker with a persistable read grant; its result arrives
     * as request code 2. An IllegalArgumentException's message is shown as it is, and other
     * failures get a generic hint.
     */
    private void showMusic() {
        new AlertDialog.Builder(this).setTitle("音乐").setItems(new String[]
                {"添加本地歌曲", "本地歌单", "执行待播放歌曲", "暂停", "继续播放", "停止",
                        "用音乐应用搜歌", "查看音乐应用状态", "开启音乐控制权限"}, (dialog, choose) -> {
            try {
                if (choose == 0) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 2);
                else if (choose == 1) showSongs();
                else if (choose == 2) localMusic().startPending();
                else if (choose == 3) { localMusic().control("pause"); transcript("音乐", "已暂停"); }
                else if (choose == 4) { localMusic().control("resume"); localMusic().startPending(); }
                else if (choose == 5) { localMusic().control("stop"); transcript("音乐", "已停止"); }
                else if (choose == 6) searchMusic();
                else if (choose == 7) {
                    JSONObject app = new MusicApps(this).status();
                    new AlertDialog.Builder(this).setTitle("音乐应用状态").setMessage(
                            "歌曲 " + app.optString("title", "暂无") + "\n歌手 "
                                    + app.optString("artist", "暂无") + "\n"
                                    + (app.optBoolean("playing") ? "正在播放" : "未播放")
                                    + "\n" + (app.optBoolean("supports_search")
                                    ? "应用支持按歌名搜索播放" : "应用未提供按歌名搜索接口"))
                            .setPositiveButton("确定", null).show();
                } else startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            } catch (Exception error) {
                transcript("音乐", error instanceof IllegalArgumentException ? error.getMessage()
                        : "音乐操作失败，请检查歌曲文件或音乐应用");
            }
        }).setNegativeButton("关闭", null).show();
    }

    /**
     * Dialog indices match song indices, so a tap plays the song in the same position.
     */
    private void showSongs() throws Exception {
        JSONArray songs = localMusic().songs();
        if (songs.length() == 0) {
            transcript("音乐", "请先点「音乐 → 添加本地歌曲」，选择手机或存储卡里的歌曲。");
            return;
        }
        String[] names = new String[songs.length()];
        for (int index = 0; index < names.length; index++)
            names[index] = songs.getJSONObject(index).getString("name");
        new AlertDialog.Builder(this).setTitle("选择歌曲播放").setItems(names,
                (dialog, index) -> {
                    try {
                        localMusic().play(index);
                    } catch (Exception error) {
                        transcript("音乐", "文件打开失败，请确认存储卡已插入并重新添加歌曲");
                    }
                }).setNegativeButton("关闭", null).show();
    }

    private void searchMusic() {
        EditText input = new EditText(this);
        input.setHint("歌名或歌名加歌手");
        new AlertDialog.Builder(this).setTitle("在音乐应用搜歌").setView(input)
                .setPositiveButton("搜索播放", (dialog, which) -> {
                    try {
                        phoneTools.execute("music_player.search_and_play",
                                new JSONObject().put("source", "app")
                                        .put("title", input.getText().toString()));
                        executePendingAction();
                    } catch (Exception error) {
                        transcript("音乐", error instanceof IllegalArgumentException
                                ? error.getMessage() : "音乐应用暂不可用，可以先添加本地歌曲。");
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * A scanned code is checked first: MobileAccountClient.code throws IllegalArgumentException
     * for an unusable code, and its message is shown. Otherwise the raw code goes on to the
     * account screen. SoftwareCenter then takes its own results before the audio import is
     * handled.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CHAT_SCAN) {
            if (result == RESULT_OK && data != null) {
                String qr = data.getStringExtra(TaskPairScanner.RESULT);
                try {
                    MobileAccountClient.code(qr);
                    startActivity(new Intent(this, MobileAccountActivity.class)
                            .putExtra(TaskPairScanner.RESULT, qr));
                } catch (IllegalArgumentException error) {
                    showInfo("无法扫码连接", error.getMessage());
                }
            }
            return;
        }
        if (SoftwareCenter.result(this, request, result, data)) return;
        if (request != 2 || result != RESULT_OK || data == null) return;
        List<Uri> selected = new ArrayList<>(); ClipData clip = data.getClipData();
        // Multi-select results come as ClipData and are capped at 200 items. A single pick arrives
        // as the intent's data.
        if (clip != null) for (int index = 0; index < Math.min(clip.getItemCount(), 200); index++)
            selected.add(clip.getItemAt(index).getUri());
        else if (data.getData() != null) selected.add(data.getData());
        // The grant flags are read on the main thread and passed to each add, so persistable read
        // access can be kept.
        int flags = data.getFlags();
        // Imports run on the worker and each failure is counted. The summary is skipped if the
        // activity has gone by the time it finishes.
        worker.execute(() -> {
            int failed = 0;
            for (Uri uri : selected) {
                try { localMusic().add(uri, flags); } catch (Exception error) { failed++; }
            }
            int finalFailed = failed;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                transcript("音乐", "歌曲已导入。未能添加 " + finalFailed + " 项。可点「音乐 → 本地歌单」查看并播放。");
            });
        });
    }

    /**
     * The slot is cleared before starting the activity, so a failed launch does not block the next
     * prepare.
     */
    private void executePendingAction() {
        if (pendingAction == null) return;
        Intent action = pendingAction; pendingAction = null;
        phoneAction.setVisibility(View.GONE);
        try { startActivity(action); }
        catch (Exception error) {
            transcript("手机", "打开失败，请检查目标应用及系统权限");
        }
    }

    /**
     * Item 3 lists apps, items 6 and 7 open fixed target apps, and the final else handles items 4
     * (settings) and 5 (camera). Actions that prepare an Intent are opened right away through
     * executePendingAction.
     */
    private void showPhoneFunctions() {
        new AlertDialog.Builder(this).setTitle("手机功能").setItems(new String[]
                {"查看手机状态", "媒体音量设为50%", "系统亮度设为50%", "打开手机应用",
                        "打开系统设置", "打开相机", "打开网易云音乐", "打开米家",
                        "手机控制权限", "高德搜索与路线", "短信、联系人与拍照权限", "软件下载",
                        "能力与权限状态"}, (dialog, choose) -> {
            try {
                if (choose == 0) {
                    JSONObject status = phoneTools.execute("self.get_device_status", new JSONObject());
                    // The status JSON is shown indented by two spaces.
                    new AlertDialog.Builder(this).setTitle("这是一部安卓手机")
                            .setMessage(status.toString(2))
                            .setPositiveButton("确定", null).show();
                } else if (choose == 1) phoneTools.execute("self.audio_speaker.set_volume",
                        new JSONObject().put("volume", 50));
                else if (choose == 2) phoneTools.execute("self.screen.set_brightness",
                        new JSONObject().put("brightness", 50));
                else if (choose == 3) showApps();
                else if (choose == 6 || choose == 7) {
                    phoneTools.execute("self.phone.target_open", new JSONObject()
                            .put("app", choose == 6 ? "netease" : "mijia"));
                    executePendingAction();
                }
                else if (choose == 8) showBackgroundSettings();
                else if (choose == 9) showAmap();
                else if (choose == 10) showPeoplePermissions();
                else if (choose == 11) SoftwareCenter.show(this);
                else if (choose == 12) showCapabilities();
                else {
                    phoneTools.execute("self.phone.open", new JSONObject()
                            .put("kind", choose == 4 ? "settings" : "camera"));
                    executePendingAction();
                }
            } catch (Exception error) {
                transcript("手机", "操作未完成，请检查系统权限或目标应用");
            }
        }).setNegativeButton("关闭", null).show();
    }

    /**
     * Always asks for a driving route to the typed destination.
     */
    private void showAmap() {
        EditText input = new EditText(this);
        input.setHint("城市和目的地，例如深圳北站");
        new AlertDialog.Builder(this).setTitle("高德地图").setView(input)
                .setPositiveButton("搜索目的地", (dialog, which) -> {
                    try {
                        phoneTools.execute("self.amap.open", new JSONObject()
                                .put("action", "route")
                                .put("destination", input.getText().toString())
                                .put("mode", "driving"));
                        executePendingAction();
                    } catch (Exception error) {
                        transcript("地图", error instanceof IllegalArgumentException
                                ? error.getMessage() : "请先安装高德并允许定位，再尝试搜索路线。");
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Names are listed in the same order as the apps array, so the chosen index is used to read
     * that entry's package.
     */
    private void showApps() throws Exception {
        JSONArray apps = phoneTools.execute("self.application.list", new JSONObject()).getJSONArray("apps");
        String[] names = new String[apps.length()];
        for (int index=0; index<names.length; index++)
            names[index] = apps.getJSONObject(index).getString("name");
        new AlertDialog.Builder(this).setTitle("打开手机应用").setItems(names,
                (dialog, choose) -> {
                    try {
                        phoneTools.execute("self.application.launch", new JSONObject()
                                .put("name", apps.getJSONObject(choose).getString("package")));
                        executePendingAction();
                    } catch (Exception error) { transcript("手机", "应用打开失败"); }
                }).setNegativeButton("关闭", null).show();
    }

    /**
     * Sends each result by request code: the dictation dialog's code to the computer chat, 4 for
     * the camera, 5 and 6 for SMS and contacts, 3 for background wake, and 1 for talk. Only the
     * first result entry is checked.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(request, permissions, result);
        if (request == RemoteDictationDialog.PERMISSION_REQUEST) {
            computerChat.permission(result.length > 0
                    && result[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        if (request == 4) {
            transcript("手机", result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED
                    ? "拍照识物和手电筒相机权限已允许"
                    : "拍照识物和手电筒需要相机权限");
            return;
        }
        if (request == 5 || request == 6) {
            transcript("手机", "权限已返回，请到「能力与权限状态」检查；授权后可直接语音操作。");
            return;
        }
        if (request == 3) {
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) enableBackground();
            else transcript("手机", "后台唤醒需要允许麦克风权限。");
        } else if (request == 1 && session != null) {
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                session.toggleRecording();
            else status.setText("请在系统设置中允许语麦使用麦克风");
        }
    }

    /**
     * Deactivates the computer chat before the base pause runs.
     */
    @Override protected void onPause() {
        homeResumed = false; computerChat.setActive(false);
        DirectDictationTravel.pause(this); super.onPause();
    }

    /**
     * Stops the poll and any pending retry and pauses music. A live phone session is disconnected
     * unless a camera capture is running. The message says whether returning will reconnect.
     */
    @Override protected void onStop() {
        foregroundVisible = false;
        backgroundUi.removeCallbacks(backgroundStatus);
        backgroundUi.removeCallbacks(retryVoice);
        if (music != null) music.pause();
        if (!CameraVision.busy() && (session != null || connecting)) disconnect(voiceOptedOut()
                ? "已断开小麦语音" : "返回后将自动连接");
        super.onStop();
    }

    /**
     * Closes the computer chat and stops music. shutdownNow interrupts a running import or
     * connect, and the pool's idle connections are closed.
     */
    @Override protected void onDestroy() {
        computerChat.close();
        if (music != null) music.stop();
        worker.shutdownNow(); http.connectionPool().evictAll(); super.onDestroy();
    }

    /**
     * Uses the same request codes as the settings menu, so the same result branches apply.
     */
    private void showPeoplePermissions() {
        new AlertDialog.Builder(this).setTitle("短信、联系人、拍照识物").setItems(new String[]
                {"允许发送短信（需SIM卡，可能收费）", "允许读取和新增联系人", "允许相机（照片上传小智识别）",
                        "查看语音用法"}, (dialog, choose) -> {
            if (choose == 0) requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 5);
            else if (choose == 1) requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS}, 6);
            else if (choose == 2) requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
            else new AlertDialog.Builder(this).setTitle("说「小麦小麦」后")
                    .setMessage("保存联系人：把张三、138……存进通讯录。\n发短信：给张三发短信，内容是我十分钟后到。\n拍照识物：帮我看看眼前是什么／读一下这上面的文字。\n\n发送前必须明确号码和正文；同名联系人会询问。没有SIM卡只能准备短信，不能发送。拍照会打开取景页，4秒后自动拍摄，可取消；需小智服务提供视觉接口。")
                    .setPositiveButton("知道了", null).show();
        }).setNegativeButton("关闭", null).show();
    }

    /**
     * Phone fields are single-line with the phone keypad. Text fields can span several lines.
     */
    private EditText formField(LinearLayout form, String hint, boolean number) {
        EditText field = new EditText(this); field.setHint(hint); field.setTextSize(16);
        field.setSingleLine(number);
        if (number) field.setInputType(InputType.TYPE_CLASS_PHONE);
        form.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return field;
    }

    private LinearLayout form() { LinearLayout form = column(); form.setPadding(dp(22), dp(8), dp(22), dp(12)); return form; }

    /**
     * The button listeners are attached in the show listener, which replaces AlertDialog's
     * dismiss-on-click. A validation error therefore keeps the form open. The same draftId is
     * passed on every send tap in this dialog.
     */
    private void composeSms() {
        LinearLayout form = form();
        EditText phone = formField(form, "收件人电话号码", true);
        EditText body = formField(form, "短信内容", false); body.setMinLines(3);
        TextView warning = label("使用默认短信SIM卡，可能产生运营商费用。", 12);
        warning.setTextColor(muted); form.addView(warning);
        String draftId = UUID.randomUUID().toString();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("发送短信").setView(form)
                .setPositiveButton("发送", null).setNeutralButton("系统短信草稿", null)
                .setNegativeButton("取消", null).create();
        dialog.setOnShowListener(shown -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    JSONObject result = PhonePeople.sms(this, draftId,
                            phone.getText().toString(), body.getText().toString());
                    dialog.dismiss();
                    showInfo("短信发送状态", result.optString("status") + "\n已提交时仍需等待系统发送回执，可语音询问短信发送结果。");
                } catch (Exception error) {
                    showInfo("短信未完成", error instanceof IllegalArgumentException
                            ? error.getMessage() : "系统没有接受短信请求，请检查权限和SIM卡");
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
                try {
                    phoneTools.execute("self.sms.compose", new JSONObject()
                            .put("phone", phone.getText().toString())
                            .put("body", body.getText().toString()));
                    executePendingAction(); dialog.dismiss();
                } catch (Exception error) { showInfo("草稿未完成", error.getMessage()); }
            });
        });
        dialog.show();
    }

    /**
     * The name is trimmed before saving. A "saved" status gets a fixed message, and any other
     * status shows the result's own message.
     */
    private void addContact() {
        LinearLayout form = form(); EditText name = formField(form, "联系人姓名", false); name.setSingleLine(true);
        EditText phone = formField(form, "手机号码", true);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("新增联系人").setView(form)
                .setPositiveButton("保存到通讯录", null).setNegativeButton("取消", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        JSONObject result = PhonePeople.add(this,
                                name.getText().toString().trim(), phone.getText().toString());
                        dialog.dismiss();
                        showInfo("联系人", "saved".equals(result.optString("status"))
                                ? "已保存到手机通讯录" : result.optString("message"));
                    } catch (Exception error) {
                        showInfo("保存未完成", error instanceof IllegalArgumentException
                                ? error.getMessage() : "通讯录没有接受保存，请检查读写联系人权限");
                    }
                }));
        dialog.show();
    }

    /**
     * The question comes pre-filled and an empty question is refused. VoiceService handles the
     * photo when it accepts; if it returns false, PhoneTools runs the same request asynchronously.
     * Either way the result goes to the same done callback.
     */
    private void photograph() {
        EditText question = new EditText(this);
        question.setText("请描述眼前的物体");
        question.setTextSize(16);
        LinearLayout form = form(); form.addView(question);
        TextView detail = label("打开取景后4秒自动拍摄，可取消。照片上传当前小智视觉服务识别，不保存相册。", 13);
        detail.setTextColor(muted); form.addView(detail);
        new AlertDialog.Builder(this).setTitle("拍照识物")
                .setView(form).setPositiveButton("打开相机", (dialog, which) -> {
                    try {
                        McpHandler.Done done = (result, failed) -> {
                            // The callback can arrive after the activity has finished, so it
                            // checks before touching any views.
                            if (isFinishing() || isDestroyed()) return;
                            String resultText = result.optString(failed ? "error" : "recognition", "未返回结果");
                            transcript("识物", resultText);
                            showInfo(failed ? "识别未完成" : "识别结果", resultText);
                        };
                        String prompt = question.getText().toString().trim();
                        if (prompt.isEmpty())
                            throw new IllegalArgumentException("请说清想识别什么");
                        if (!VoiceService.photograph(prompt, done))
                            phoneTools.async("self.camera.take_photo", new JSONObject().put(
                                    "question", prompt), done);
                    } catch (Exception error) {
                        showInfo("拍照暂不可用", error instanceof IllegalArgumentException
                                ? error.getMessage() : "请先连接语音服务，允许相机与后台弹出界面后重试");
                    }
                }).setNegativeButton("取消", null).show();
    }

    private String granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? "已允许" : "未允许";
    }

    /**
     * Builds the message from the live permission checks, so it reflects the grants at the moment
     * it opens.
     */
    private void showCapabilities() {
        new AlertDialog.Builder(this).setTitle("语麦 · 手机能力与权限").setMessage(
                "短信发送：" + granted(Manifest.permission.SEND_SMS)
                        + "\n联系人读取：" + granted(Manifest.permission.READ_CONTACTS)
                        + "\n联系人新增：" + granted(Manifest.permission.WRITE_CONTACTS)
                        + "\n拍照识物：相机" + granted(Manifest.permission.CAMERA) + "，还需云端视觉接口"
                        + "\n系统亮度、旋转和息屏时长："
                        + (Settings.System.canWrite(this) ? "已授权" : "需修改系统设置权限")
                        + "\n无障碍：" + ScreenControl.authorization(this)
                        + "\n\n已有能力：音量、亮度、电量查询；Wi-Fi、蓝牙（受安卓版本限制）；手电筒、屏幕旋转、息屏时长；闹钟、倒计时；打开应用和拨号盘；本地音乐、音乐应用控制；高德搜索、导航及路线用时提醒；米家可见设备页面操作；搜索软件官网与安装APK。"
                        + "\n\n首次授权和安装确认需本人操作。米家、网易云、高德能否直接控制取决于当前页面、登录和权限，不能保证所有设备都支持。电脑遥控已加入：配对接收端后使用预设按键和远程麦克风，电脑需保持开机。自动打断语音播报尚未实现。")
                .setPositiveButton("权限设置", (dialog, which) -> { showBackgroundSettings(); })
                .setNegativeButton("关闭", null).show();
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(Color.rgb(20, 39, 51)); return view;
    }

    /**
     * The 48 dp minimum height keeps the button a comfortable touch target.
     */
    private Button button(LinearLayout layout, String text) {
        Button button = new Button(this); button.setText(text); button.setMinHeight(dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8); layout.addView(button, params); return button;
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(5) is 13.75, which becomes 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
