/*
 * Builds a phone remote-control screen entirely in code and turns taps into Intents for
 * RemoteService, whose action string names the command (connect, disconnect, mic, action) with an
 * optional id extra. RemoteService's static fields are the shared state: a 500 ms refresh loop,
 * running only between onResume and onPause, copies them into the labels and the microphone
 * button's enabled state. Eight preset buttons are backed by a JSON array in the private "remote"
 * preferences; load fills it once in onCreate, and edit rewrites one slot and saves the whole
 * array.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public final class RemoteActivity extends Activity {
    /**
     * Runs the refresh loop on the main thread, so its view updates stay on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final int blue = Color.rgb(36, 103, 235), ink = Color.rgb(31, 47, 73), muted = Color.rgb(111, 127, 148);
    private TextView status, desktop, traffic;
    private Button microphone, update;
    /**
     * Indexed line * 2 + half, so edit can relabel the matching button after a save.
     */
    private final Button[] presets = new Button[8];
    /**
     * Exactly eight objects with label, action and optional chord; click listeners read it at tap
     * time, so edits apply without rebuilding listeners.
     */
    private org.json.JSONArray saved;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(245, 247, 251));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ScrollView scroll = new ScrollView(this); LinearLayout root = column();
        root.setPadding(dp(22), dp(18), dp(22), dp(24));
        root.setBackgroundColor(Color.rgb(245, 247, 251));
        // The ScrollView holds one child, the root column, so the whole screen scrolls as one.
        scroll.addView(root); setContentView(scroll);

        TextView back = text("‹  返回语麦", 14, blue);
        back.setPadding(0, 0, 0, dp(18)); back.setOnClickListener(view -> finish());
        root.addView(back);
        root.addView(text("电脑遥控", 27, ink));
        TextView hint = text("把手机变成随身遥控器", 13, muted);
        hint.setPadding(0, dp(5), 0, dp(16)); root.addView(hint);

        LinearLayout device = card();
        status = text(RemoteService.status, 16, ink);
        device.addView(status);
        LinearLayout row = new LinearLayout(this);
        Button connect = button("连接 / 配对电脑", true);
        connect.setOnClickListener(view -> connectDialog());
        Button disconnect = button("断开", false);
        // Sends disconnect only when the service is active, so the tap does not start an idle
        // service through startService.
        disconnect.setOnClickListener(view -> { if (RemoteService.active) command("disconnect", null); });
        // Zero width with weights 2 and 1 gives the connect button two thirds of the row.
        row.addView(connect, new LinearLayout.LayoutParams(0, dp(48), 2));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(48), 1);
        right.leftMargin = dp(8); row.addView(disconnect, right);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(12); device.addView(row, rowParams); root.addView(device);

        LinearLayout desktopCard = card();
        LinearLayout.LayoutParams desktopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        desktopParams.topMargin = dp(14); root.addView(desktopCard, desktopParams);
        desktop = text("连接电脑后可查看电脑版语麦状态", 13, ink);
        desktopCard.addView(desktop);
        LinearLayout assistantRow = new LinearLayout(this);
        String[] actions = {"语麦对话", "语音输入", "停止播报"};
        String[] ids = {"ralnolor_assistant", "ralnolor_typing", "ralnolor_interrupt"};
        // id is copied into a per-iteration local so each lambda sends its own id, not the last
        // one.
        for (int i = 0; i < 3; i++) {
            String id = ids[i]; Button special = button(actions[i], false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
            params.setMargins(dp(2), dp(10), dp(2), 0);
            assistantRow.addView(special, params); special.setOnClickListener(view -> action(id));
        }
        desktopCard.addView(assistantRow);
        update = button("电脑更新", false);
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        updateParams.topMargin = dp(10); desktopCard.addView(update, updateParams);
        update.setOnClickListener(view -> RemoteUpdates.open(this));

        TextView microphoneTitle = text("远程麦克风", 16, ink);
        microphoneTitle.setPadding(0, dp(22), 0, dp(10)); root.addView(microphoneTitle);
        microphone = button("开启远程麦克风", true);
        root.addView(microphone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        microphone.setOnClickListener(view -> {
            // Without RECORD_AUDIO the tap only requests it and returns; the mic command goes out
            // only on a tap made while permission is held.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 10);
                return;
            }
            // The same mic command is sent whether the label reads open or close; refresh shows
            // which state the service reports.
            command("mic", null);
        });
        traffic = text("", 11, muted);
        traffic.setPadding(0, dp(9), 0, dp(16)); root.addView(traffic);

        LinearLayout pad = card();
        // A 3×3 grid where empty strings are placeholders; INVISIBLE keeps their space, so up and
        // down stay centred over enter.
        String[][] keys = {{"", "up", ""}, {"left", "enter", "right"}, {"", "down", ""}};
        for (String[] items : keys) {
            LinearLayout line = new LinearLayout(this);
            for (String item : items) {
                Button key = button(item.equals("up") ? "↑" : item.equals("down") ? "↓" : item.equals("left") ? "←" : item.equals("right") ? "→" : item.equals("enter") ? "确认" : "", false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
                params.setMargins(dp(3), dp(3), dp(3), dp(3)); line.addView(key, params);
                // The key name itself is the action id, e.g. tapping ← sends "left".
                if (item.isEmpty()) key.setVisibility(View.INVISIBLE); else key.setOnClickListener(view -> action(item));
            }
            pad.addView(line);
        }
        root.addView(pad);

        TextView presetTitle = text("按键预设  ·  长按编辑", 16, ink);
        presetTitle.setPadding(0, dp(22), 0, dp(12)); root.addView(presetTitle);
        // load always returns eight objects, so optJSONObject(index) below is non-null for every
        // index 0–7.
        saved = load();
        for (int line = 0; line < 4; line++) {
            LinearLayout presetRow = new LinearLayout(this);
            for (int half = 0; half < 2; half++) {
                int index = line * 2 + half;
                Button button = button(saved.optJSONObject(index).optString("label"), false);
                presets[index] = button;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(56), 1);
                // Inner margins of 5 dp on each button leave a 10 dp gap between the two columns.
                params.setMargins(half == 0 ? 0 : dp(5), 0, half == 0 ? dp(5) : 0, dp(10));
                presetRow.addView(button, params);
                button.setOnClickListener(view -> {
                    org.json.JSONObject preset = saved.optJSONObject(index);
                    String id = preset.optString("action");
                    if (id.equals("microphone")) {
                        // Reuses the main button's click so the same permission check applies; a
                        // disabled button means not connected or the microphone is busy.
                        if (microphone.isEnabled()) microphone.performClick();
                        else info("请先连接电脑，或等待麦克风准备完成");
                    } else if (id.equals("hotkey")) {
                        // Hotkeys bypass action() so the chord extra can be attached; the id sent
                        // is "hotkey".
                        if (RemoteService.connected) startService(new Intent(this, RemoteService.class)
                                .setAction("action").putExtra("id", id).putExtra("chord", preset.optString("chord")));
                        else info("请先连接电脑");
                    } else action(id);
                });
                // Returning true consumes the long press so the click action does not also fire.
                button.setOnLongClickListener(view -> { edit(index); return true; });
            }
            root.addView(presetRow);
        }
        TextView note = text("同一局域网 · 电脑需打开语麦遥控接收端\n先选“语麦对话”或“语音输入”，再开远程麦克风。电脑需将 CABLE Output 选为语麦或输入法的麦克风。\n长按预设可设语麦动作、系统动作或 Ctrl+Alt+K 等快捷键；快捷键作用于电脑当前窗口。远程录音会暂时暂停手机端语音唤醒。", 12, muted);
        note.setPadding(0, dp(12), 0, 0); root.addView(note);
    }

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            status.setText(RemoteService.status);
            desktop.setText(RemoteService.connected ? RemoteService.desktopStatus : "连接电脑后可查看电脑版语麦状态");
            update.setText(RemoteUpdates.available ? "电脑更新 · 有安装包" : "电脑更新");
            // Three states: on shows close, busy while off shows preparing/releasing, otherwise
            // open.
            microphone.setText(RemoteService.microphone ? "■  关闭远程麦克风" : RemoteService.microphoneBusy ? "正在准备 / 释放麦克风…" : "开启远程麦克风");
            // Enabled only when connected and either not busy or already on, so a running
            // microphone can still be stopped while busy.
            microphone.setEnabled(RemoteService.connected && (!RemoteService.microphoneBusy || RemoteService.microphone));
            microphone.setAlpha(microphone.isEnabled() ? 1 : .45f);
            // Locale.ROOT keeps a dot decimal separator; e.g. 2560 sent bytes prints as 2.5 KB.
            traffic.setText(RemoteService.microphone
                    ? String.format(Locale.ROOT, "已发送 %.1f KB · 电脑回执 %.1f KB", RemoteService.sentBytes / 1024d, RemoteService.receivedBytes / 1024d)
                    : "开启后，手机声音传到电脑的 CABLE Output 麦克风");
            // Reschedules itself every 500 ms until onPause removes it.
            ui.postDelayed(this, 500);
        }
    };

    private org.json.JSONArray load() {
        try {
            // A missing entry parses as "[]", length 0, which falls through to the defaults.
            org.json.JSONArray result = new org.json.JSONArray(getSharedPreferences("remote", MODE_PRIVATE).getString("presets", "[]"));
            // Each getString throws on an entry without a string action, so one bad entry replaces
            // all eight with defaults.
            if (result.length() == 8) { for (int i = 0; i < 8; i++) result.getJSONObject(i).getString("action"); return result; }
        } catch (Exception ignored) {}
        // Defaults are not written back; they persist only once an edit saves the array.
        org.json.JSONArray defaults = new org.json.JSONArray();
        String[] actions = {"microphone", "desktop", "volume_up", "volume_down", "play_pause", "switch", "back", "dictation"};
        String[] labels = {"远程麦克风", "显示桌面", "音量 +", "音量 −", "播放 / 暂停", "切换窗口", "返回 / Esc", "Windows语音输入"};
        try { for (int i = 0; i < 8; i++) defaults.put(new org.json.JSONObject().put("action", actions[i]).put("label", labels[i])); } catch (Exception ignored) {}
        return defaults;
    }

    private void edit(int index) {
        // Editing needs a connection because the action list comes from RemoteService.actions.
        if (!RemoteService.connected) { info("请先连接电脑，再从电脑提供的动作中设置预设键"); return; }
        LinearLayout layout = column(); layout.setPadding(dp(20), dp(8), dp(20), dp(12));
        EditText title = new EditText(this); title.setSingleLine(true); title.setText(saved.optJSONObject(index).optString("label"));
        layout.addView(title);
        ArrayList<String> ids = new ArrayList<>(); ArrayList<String> names = new ArrayList<>();
        // ids and names are appended in pairs so a spinner position indexes both; microphone is
        // always position 0.
        ids.add("microphone"); names.add("远程麦克风开关");
        // Any malformed item aborts the dialog rather than showing a partial list.
        try { org.json.JSONArray items = RemoteService.actions; for (int i = 0; i < items.length(); i++) { org.json.JSONObject item = items.getJSONObject(i); ids.add(item.getString("id")); names.add(item.getString("label")); } }
        catch (Exception error) { info("电脑动作列表无效，请重连"); return; }
        if (RemoteService.hotkeys) { ids.add("hotkey"); names.add("自定义电脑快捷键"); }
        Spinner actionSpinner = new Spinner(this);
        actionSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // An action not offered by the computer gives indexOf -1, clamped to 0, the microphone
        // entry.
        actionSpinner.setSelection(Math.max(0, ids.indexOf(saved.optJSONObject(index).optString("action"))));
        layout.addView(actionSpinner);
        EditText chord = new EditText(this); chord.setSingleLine(true); chord.setHint("例如 Ctrl+Alt+K");
        chord.setText(saved.optJSONObject(index).optString("chord")); layout.addView(chord);
        // Set once for the stored selection; the listener below keeps it in step afterwards.
        chord.setVisibility("hotkey".equals(ids.get(actionSpinner.getSelectedItemPosition())) ? View.VISIBLE : View.GONE);
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { chord.setVisibility("hotkey".equals(ids.get(position)) ? View.VISIBLE : View.GONE); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        layout.addView(text("快捷键请与电脑应用已设置的快捷键一致，如 Ctrl+Shift+S；支持字母、数字、F1–F24和方向键。", 11, muted));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("编辑预设键").setView(layout)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        // Replacing the positive button's listener after show lets an invalid entry return without
        // the dialog closing, which the builder's listener would do.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String label = title.getText().toString().trim();
            // An empty label falls back to the action's name; anything over 20 characters is cut
            // to 20.
            if (label.isEmpty()) label = names.get(actionSpinner.getSelectedItemPosition());
            if (label.length() > 20) label = label.substring(0, 20);
            String selected = ids.get(actionSpinner.getSelectedItemPosition());
            String chordValue = chord.getText().toString().trim();
            // Uppercased first, so matching ignores case: up to three CTRL/ALT/SHIFT/WIN
            // modifiers, each followed by + with optional spaces, then one key. "ctrl + alt+k"
            // matches; four modifiers or F25 do not.
            boolean validHotkey = chordValue.toUpperCase(Locale.ROOT).matches(
                    "(?:(?:CTRL|ALT|SHIFT|WIN)\\s*\\+\\s*){0,3}(?:[A-Z0-9]|F(?:[1-9]|1[0-9]|2[0-4])|ENTER|ESC|TAB|SPACE|BACKSPACE|DELETE|UP|DOWN|LEFT|RIGHT|HOME|END|PAGEUP|PAGEDOWN|INSERT)");
            // The check blocks saving only for hotkey; other actions store the chord text
            // unchecked.
            if ("hotkey".equals(selected) && !validHotkey) { chord.setError("请输入有效快捷键，例如 Ctrl+Alt+K"); return; }
            // Replaces one slot, saves the whole array, then relabels that button; a failure
            // leaves the dialog open.
            try { saved.put(index, new org.json.JSONObject().put("label", label).put("action", selected).put("chord", chordValue));
                getSharedPreferences("remote", MODE_PRIVATE).edit().putString("presets", saved.toString()).apply();
                presets[index].setText(label);
                dialog.dismiss(); } catch (Exception error) { info("预设保存失败"); }
        }));
        dialog.show();
    }

    private void connectDialog() {
        LinearLayout content = column(); content.setPadding(dp(20), dp(8), dp(20), dp(12));
        EditText host = new EditText(this); host.setSingleLine(true); host.setHint("电脑地址，例如192.168.1.41");
        host.setText(getSharedPreferences("remote", MODE_PRIVATE).getString("host", ""));
        content.addView(host);
        EditText code = new EditText(this); code.setSingleLine(true); code.setHint("电脑显示的16位配对密钥");
        // Capital letters, and the visible-password variation keeps keyboard suggestions from
        // altering the key.
        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        content.addView(code);
        content.addView(text("首次填写密钥；已配对可留空。电脑接收端和手机需连接同一网络。", 12, muted));
        new AlertDialog.Builder(this).setTitle("连接电脑").setView(content)
                .setPositiveButton("连接", (dialog, button) -> {
                    // The dialog closes either way, so after granting the user has to open it and
                    // connect again.
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 10);
                        info("授权后请重新点连接，麦克风只在你按开启后采集"); return;
                    }
                    try {
                        // An exception from RemoteProtocol.host or key stops the connect and shows
                        // its message.
                        String address = RemoteProtocol.host(host.getText().toString());
                        String token = code.getText().toString().trim();
                        // An empty key skips the key call and sends an empty key extra.
                        if (!token.isEmpty()) RemoteProtocol.key(token);
                        Intent intent = new Intent(this, RemoteService.class).setAction("connect")
                                .putExtra("host", address).putExtra("key", token);
                        // From API 26 the service is started through startForegroundService.
                        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent); else startService(intent);
                    } catch (Exception error) { info(error.getMessage()); }
                })
                .setNeutralButton("清除手机配对", (dialog, button) -> {
                    // Disconnects first, then drops the stored host, token and pin.
                    if (RemoteService.active) command("disconnect", null);
                    getSharedPreferences("remote", MODE_PRIVATE).edit().remove("host").remove("token").remove("pin").apply();
                })
                .setNegativeButton("取消", null).show();
    }

    private void action(String id) {
        // Every remote action is gated on a live connection.
        if (!RemoteService.connected) { info("请先连接电脑"); return; }
        command("action", id);
    }
    /**
     * id may be null; the Intent then carries a null id extra.
     */
    private void command(String command, String id) {
        startService(new Intent(this, RemoteService.class).setAction(command).putExtra("id", id));
    }
    private void info(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("知道了", null).show();
    }

    @Override protected void onResume() { super.onResume(); ui.post(refresh); }
    /**
     * Callbacks are removed before super so refresh cannot run on a paused screen.
     */
    @Override protected void onPause() { ui.removeCallbacks(refresh); super.onPause(); }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL); return result;
    }
    private GradientDrawable background(int color) {
        GradientDrawable result = new GradientDrawable(); result.setColor(color); result.setCornerRadius(dp(17)); return result;
    }
    private LinearLayout card() {
        LinearLayout layout = column(); layout.setPadding(dp(16), dp(16), dp(16), dp(16)); layout.setBackground(background(Color.WHITE)); return layout;
    }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }
    private Button button(String value, boolean primary) {
        // Turns off all-caps and zeroes minimum widths so Latin text keeps its case and narrow
        // weighted buttons fit.
        Button button = new Button(this); button.setText(value); button.setTextSize(14); button.setAllCaps(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(8), dp(4), dp(8), dp(4));
        button.setTextColor(primary ? Color.WHITE : blue);
        // A null state-list animator drops the pressed-elevation animation so flat buttons stay
        // flat.
        button.setBackground(background(primary ? blue : Color.rgb(232, 240, 255))); button.setElevation(0); button.setStateListAnimator(null); return button;
    }
    /**
     * Rounds density-scaled pixels; at density 2.75, dp(22) is 60.5, which rounds to 61.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
