package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 遥控页：搜索同一 Wi-Fi 下的电脑，核对六位数字配对，然后触摸板、文字与按键、预设按键和远程麦克风。
 * MainActivity 把它嵌入首页第 2 页（embeddedRemote() 为 true）；单独打开时自成一屏。
 */
public class BluetoothRemoteActivity extends Activity {
    private static final int MICROPHONE = 40;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final WifiSearchEpoch epoch = new WifiSearchEpoch();
    private View page;
    private TextView status, code, found;
    private LinearLayout computers, presets, keyboard;
    private TouchpadView touchpad;
    private Button microphone;
    private EditText typing;
    private JSONArray shownActions;
    private boolean pageActive, resumed, running, wasConnected;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!embeddedRemote()) {
            setContentView(remotePageView());
            pageActive = true;
        }
    }

    protected View remotePageView() {
        if (page == null) page = buildPage();
        return page;
    }

    /** Starts the refresh and a search when the page becomes visible, stops both when it leaves. */
    protected void setRemotePageActive(boolean active) {
        pageActive = active;
        apply();
    }

    protected void resetRemoteKeys() {
        touchpad.cancelGesture();
    }

    protected boolean embeddedRemote() { return false; }

    protected void leaveRemotePage() { finish(); }

    protected void moreOptions() { details(); }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        apply();
    }

    @Override protected void onPause() {
        resumed = false;
        apply();
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(request, permissions, result);
        if (request != MICROPHONE) return;
        if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) command("mic", null);
        else Toast.makeText(this, "远程麦克风需要允许麦克风权限", Toast.LENGTH_SHORT).show();
    }

    private void apply() {
        boolean on = pageActive && resumed;
        if (on == running) return;
        running = on;
        ui.removeCallbacks(refresh);
        if (on) {
            epoch.resume();
            ui.post(refresh);
            if (!WifiRemoteService.active) search();
        } else {
            epoch.pause();
        }
    }

    private View buildPage() {
        LinearLayout root = PhoneUi.column(this);
        root.setTag("remote-page");
        root.setPadding(dp(16), dp(10), dp(16), dp(18));
        LinearLayout header = PhoneUi.row(this);
        if (!embeddedRemote()) {
            Button back = new Button(this);
            PhoneUi.plainIconButton(this, back, "back", PhoneUi.INK, 22);
            back.setContentDescription("返回");
            back.setOnClickListener(v -> leaveRemotePage());
            header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        TextView title = PhoneUi.label(this, "遥控电脑", 20, PhoneUi.INK);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button search = new Button(this);
        PhoneUi.plainIconButton(this, search, "wifi", PhoneUi.BLUE, 22);
        search.setContentDescription("搜索电脑");
        search.setTag("remote-search");
        search.setOnClickListener(v -> search());
        header.addView(search, new LinearLayout.LayoutParams(dp(44), dp(44)));
        Button more = new Button(this);
        PhoneUi.plainIconButton(this, more, "more", PhoneUi.INK, 22);
        more.setContentDescription("更多");
        more.setOnClickListener(v -> moreOptions());
        header.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(header);

        LinearLayout device = PhoneUi.card(this, android.graphics.Color.WHITE);
        status = PhoneUi.label(this, WifiRemoteService.status, 15, PhoneUi.INK);
        status.setTag("remote-status");
        device.addView(status);
        code = PhoneUi.label(this, "", 30, PhoneUi.BLUE);
        code.setTag("remote-code");
        code.setTypeface(null, Typeface.BOLD);
        code.setVisibility(View.GONE);
        device.addView(code);
        found = PhoneUi.label(this, "点右上角搜索同一 Wi-Fi 下开启了语麦的电脑", 12, PhoneUi.MUTED);
        found.setTag("remote-search-result");
        device.addView(found);
        computers = PhoneUi.column(this);
        device.addView(computers);
        LinearLayout connection = PhoneUi.row(this);
        Button details = PhoneUi.button(this, "连接详情", false);
        details.setOnClickListener(v -> details());
        connection.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button disconnect = PhoneUi.button(this, "断开", false);
        disconnect.setOnClickListener(v -> { if (WifiRemoteService.active) command("disconnect", null); });
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        right.leftMargin = dp(8);
        connection.addView(disconnect, right);
        PhoneUi.add(device, connection, 10);
        root.addView(device);

        LinearLayout modes = PhoneUi.row(this);
        modes.setBackground(PhoneUi.surface(this, PhoneUi.ICE, 14));
        Button pad = PhoneUi.button(this, "触摸板", false);
        Button keys = PhoneUi.button(this, "键盘", false);
        PhoneUi.leading(this, pad, "touchpad", PhoneUi.BLUE);
        PhoneUi.leading(this, keys, "keyboard", PhoneUi.BLUE);
        keys.setTag("remote-keyboard-mode");
        modes.addView(pad, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        modes.addView(keys, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        PhoneUi.add(root, modes, 14);

        touchpad = new TouchpadView(this, new TouchpadView.Output() {
            public boolean ready() { return WifiRemoteService.connected && WifiRemoteService.touchpad; }
            public long generation() { return WifiRemoteService.generation; }
            public boolean dragAvailable() { return WifiRemoteService.drag; }
            public void send(byte[] packet) { WifiRemoteService.pointer(packet); }
        });
        touchpad.setTag("remote-touchpad");
        LinearLayout.LayoutParams padParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260));
        padParams.topMargin = dp(8);
        root.addView(touchpad, padParams);

        keyboard = PhoneUi.column(this);
        typing = new EditText(this);
        PhoneUi.input(this, typing);
        typing.setMinLines(2);
        typing.setHint("输入要发到电脑的文字");
        typing.setTag("remote-text");
        keyboard.addView(typing);
        Button send = PhoneUi.button(this, "发送到电脑", true);
        send.setTag("remote-text-send");
        send.setOnClickListener(v -> sendText());
        PhoneUi.add(keyboard, send, 8);
        LinearLayout line = PhoneUi.row(this);
        keyButton(line, "delete", "删除", new byte[]{(byte) 0xF8, 8});
        keyButton(line, "enter", "回车", PointerProtocol.text('\n'));
        keyButton(line, "right", "Tab", PointerProtocol.text('\t'));
        keyButton(line, "back", "Esc", new byte[]{(byte) 0xF8, 27});
        PhoneUi.add(keyboard, line, 8);
        keyboard.setVisibility(View.GONE);
        PhoneUi.add(root, keyboard, 8);
        pad.setOnClickListener(v -> mode(pad, keys, false));
        keys.setOnClickListener(v -> mode(pad, keys, true));
        mode(pad, keys, false);

        LinearLayout media = PhoneUi.row(this);
        actionButton(media, "mute", "静音");
        actionButton(media, "volume_down", "音量减");
        actionButton(media, "volume_up", "音量加");
        actionButton(media, "play_pause", "播放或暂停");
        PhoneUi.add(root, media, 12);

        TextView presetTitle = PhoneUi.label(this, "预设按键", 16, PhoneUi.INK);
        presetTitle.setTypeface(null, Typeface.BOLD);
        PhoneUi.add(root, presetTitle, 16);
        presets = PhoneUi.column(this);
        presets.setTag("remote-presets");
        root.addView(presets);

        microphone = PhoneUi.button(this, "开启远程麦克风", true);
        microphone.setTag("remote-microphone");
        microphone.setOnClickListener(v -> {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE);
                return;
            }
            command("mic", null);
        });
        PhoneUi.add(root, microphone, 16);

        Button receiver = PhoneUi.button(this, "局域网接收端（配对密钥连接）", false);
        receiver.setTag("remote-receiver");
        receiver.setOnClickListener(v -> startActivity(new Intent(this, RemoteActivity.class)));
        PhoneUi.add(root, receiver, 10);
        TextView note = PhoneUi.label(this, "手机和电脑需在同一 Wi-Fi，电脑版语麦需开启 Wi-Fi 接收。首次连接请核对两端显示的六位数字，再在电脑上确认。远程录音会暂时暂停手机端语音唤醒。", 12, PhoneUi.MUTED);
        PhoneUi.add(root, note, 10);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(PhoneUi.PAGE);
        scroll.addView(root);
        return scroll;
    }

    private void mode(Button pad, Button keys, boolean typingMode) {
        PhoneUi.segment(this, pad, !typingMode);
        PhoneUi.segment(this, keys, typingMode);
        resetRemoteKeys();
        touchpad.setVisibility(typingMode ? View.GONE : View.VISIBLE);
        keyboard.setVisibility(typingMode ? View.VISIBLE : View.GONE);
    }

    private void keyButton(LinearLayout line, String icon, String description, byte[] packet) {
        Button key = new Button(this);
        PhoneUi.iconButton(this, key, icon, PhoneUi.BLUE, 22);
        key.setContentDescription(description);
        key.setOnClickListener(v -> {
            if (!WifiRemoteService.pointer(packet)) info("请先连接电脑");
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        line.addView(key, params);
    }

    private void actionButton(LinearLayout line, String id, String description) {
        Button key = new Button(this);
        PhoneUi.iconButton(this, key, id, PhoneUi.BLUE, 22);
        key.setContentDescription(description);
        key.setOnClickListener(v -> action(id));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        line.addView(key, params);
    }

    private void sendText() {
        String value = typing.getText().toString();
        if (value.isEmpty()) return;
        if (!WifiRemoteService.connected) { info("请先连接电脑"); return; }
        int sent = 0;
        for (int index = 0; index < value.length(); ) {
            int point = value.codePointAt(index);
            // Control characters other than newline and tab have no text packet and are skipped.
            if (point >= 32 || point == '\n' || point == '\r' || point == '\t') {
                if (!WifiRemoteService.pointer(PointerProtocol.text(point))) break;
            }
            index += Character.charCount(point);
            sent = index;
        }
        if (sent == value.length()) typing.setText("");
        else {
            typing.setText(value.substring(sent));
            info("文字未全部发出，剩余部分保留在输入框，可稍后再发");
        }
    }

    private void action(String id) {
        if (!WifiRemoteService.connected) { info("请先连接电脑"); return; }
        command("action", id);
    }

    private void command(String action, String id) {
        startService(new Intent(this, WifiRemoteService.class).setAction(action).putExtra("id", id));
    }

    private void connect(WifiDiscoveryCore.Computer computer) {
        Intent intent = new Intent(this, WifiRemoteService.class).setAction("connect")
                .putExtra("host", computer.host).putExtra("name", computer.name)
                .putExtra("pin", computer.pin);
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent); else startService(intent);
    }

    private void search() {
        WifiSearchEpoch.Job job = epoch.begin();
        if (job == null) return;
        PhoneUi.text(found, "正在搜索同一 Wi-Fi 下的电脑…");
        computers.removeAllViews();
        Context context = getApplicationContext();
        new Thread(() -> {
            WifiDiscoveryCore.Result result = WifiDiscovery.search(context, () -> !epoch.current(job));
            ui.post(() -> {
                if (!epoch.complete(job)) return;
                WifiDiscovery.lastDiagnostic = result.diagnostic();
                show(result);
            });
        }, "RalnoLorWifiSearch").start();
    }

    private void show(WifiDiscoveryCore.Result result) {
        PhoneUi.text(found, result.summary());
        computers.removeAllViews();
        WifiDiscoveryCore.Computer paired = null;
        for (WifiDiscoveryCore.Computer computer : result.computers) {
            Button item = PhoneUi.button(this, computer.name + "\n" + computer.host
                    + (computer.paired ? " · 已配对" : " · 点按配对"), false);
            item.setTag("remote-computer-" + computer.host);
            item.setOnClickListener(v -> connect(computer));
            PhoneUi.add(computers, item, 8);
            if (computer.paired && paired == null) paired = computer;
        }
        // Only a computer whose identity matches the saved pairing is connected without a tap.
        if (paired != null && !WifiRemoteService.active) connect(paired);
    }

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            PhoneUi.text(status, WifiRemoteService.status);
            String digits = WifiRemoteService.code;
            code.setVisibility(digits.isEmpty() ? View.GONE : View.VISIBLE);
            PhoneUi.text(code, digits);
            boolean connected = WifiRemoteService.connected;
            if (connected != wasConnected) {
                wasConnected = connected;
                if (connected) computers.removeAllViews();
                touchpad.invalidate();
            }
            if (WifiRemoteService.actions != shownActions) presets(WifiRemoteService.actions);
            PhoneUi.text(microphone, WifiRemoteService.microphone ? "■  关闭远程麦克风"
                    : WifiRemoteService.microphoneBusy ? "正在准备 / 释放麦克风…" : "开启远程麦克风");
            microphone.setEnabled(connected && (!WifiRemoteService.microphoneBusy || WifiRemoteService.microphone));
            ui.postDelayed(this, 500);
        }
    };

    private void presets(JSONArray list) {
        shownActions = list;
        presets.removeAllViews();
        if (list.length() == 0) {
            presets.addView(PhoneUi.label(this, "连接电脑后显示电脑提供的按键", 12, PhoneUi.MUTED));
            return;
        }
        LinearLayout line = null;
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item == null) continue;
            if (line == null || line.getChildCount() == 2) {
                line = PhoneUi.row(this);
                PhoneUi.add(presets, line, 8);
            }
            String id = item.optString("id");
            Button button = PhoneUi.button(this, item.optString("label", id), false);
            button.setTag("remote-preset-" + id);
            button.setOnClickListener(v -> action(id));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(line.getChildCount() == 0 ? 0 : dp(5), 0, line.getChildCount() == 0 ? dp(5) : 0, 0);
            line.addView(button, params);
        }
    }

    private void details() {
        LinearLayout body = PhoneUi.column(this);
        body.setPadding(dp(20), dp(16), dp(20), dp(12));
        TextView title = PhoneUi.label(this, "连接详情", 18, PhoneUi.INK);
        title.setTypeface(null, Typeface.BOLD);
        body.addView(title);
        WifiSavedComputer saved = WifiDiscovery.saved(this);
        String pin = WifiRemoteService.pin;
        body.addView(PhoneUi.label(this, "电脑：" + (WifiRemoteService.computer.isEmpty() ? "未连接" : WifiRemoteService.computer)
                + (WifiRemoteService.host.isEmpty() ? "" : "（" + WifiRemoteService.host + "）")
                + "\n阶段：" + (WifiRemoteService.host.isEmpty() ? "未开始" : WifiFailure.label(WifiRemoteService.stage))
                + "\n状态：" + WifiRemoteService.status
                + "\n证书指纹：" + (pin.length() == 64 ? pin.substring(0, 16) + "…" : "无")
                + "\n已保存配对：" + (saved == null ? "无" : saved.name + "（" + saved.host + "）"), 13, PhoneUi.INK));
        TextView diagnostic = PhoneUi.label(this, "最近一次搜索：\n" + WifiDiscovery.lastDiagnostic, 12, PhoneUi.MUTED);
        diagnostic.setTag("remote-diagnostic");
        PhoneUi.add(body, diagnostic, 8);
        ScrollView scroll = PhoneUi.scroll(this, body);
        ConnectionSheet sheet = new ConnectionSheet(this, scroll);
        Button forget = PhoneUi.button(this, "清除 Wi-Fi 配对", false);
        forget.setOnClickListener(v -> {
            if (WifiRemoteService.active) command("disconnect", null);
            getSharedPreferences("wifi_remote", MODE_PRIVATE).edit().clear().apply();
            sheet.dismiss();
            info("已清除配对，重新搜索后可再次配对");
        });
        PhoneUi.add(body, forget, 12);
        sheet.show();
    }

    private void info(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) { return PhoneUi.dp(this, value); }
}
