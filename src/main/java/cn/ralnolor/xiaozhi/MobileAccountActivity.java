/*
 * Runs the account screen: phone-and-password sign-in, a check of any saved session, and pairing
 * the phone with a computer through a scanned or picked QR code, ending with sign-out. Every
 * network or decode step goes through run(), which sets busy and a progress note, re-renders, does
 * the work on the single worker thread, then posts success or failure back to the UI thread.
 * render() rebuilds the whole view from profile, note and busy after each state change. A scan
 * handed in by the launching intent waits in pendingScan until a signed-in profile exists, then
 * goes to preview(), which leads to a confirm dialog and redeem().
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ReaderException;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MobileAccountActivity extends Activity {
    private static final int CAMERA = 201;
    private static final int IMAGE = 202;
    /**
     * A single thread, so requests started by run() and background revoke tasks execute one at a
     * time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MobileAccountStore vault;
    private MobileAccountClient client;
    private LinearLayout content;
    private JSONObject profile;
    private TextView status;
    private EditText phone;
    private EditText password;
    /**
     * Text for the status label on every render; an empty value hides the label.
     */
    private String note = "";
    /**
     * Refills the phone field each time render() rebuilds the login form, because that form's
     * editors are recreated and have state saving turned off.
     */
    private String lastNumber = "";
    /**
     * Scan payload waiting for a signed-in profile; it is cleared once handed to preview().
     */
    private String pendingScan = "";
    /**
     * True while run() has work in flight; render() disables every input and button while it is
     * set, and run() refuses a second job.
     */
    private boolean busy;
    /**
     * Set in onDestroy so callbacks posted by the worker after the activity ends do nothing.
     */
    private boolean closed;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On first creation the scan comes from the intent; after recreation the saved bundle
        // wins, so the intent's scan is not replayed.
        pendingScan = bundle == null
                ? getIntent().getStringExtra(TaskPairScanner.RESULT)
                : bundle.getString("pending_scan");
        // Dropping the extra keeps later reads of this intent from seeing the same scan again.
        getIntent().removeExtra(TaskPairScanner.RESULT);
        if (pendingScan == null) {
            pendingScan = "";
        }
        vault = new MobileAccountStore(getApplicationContext());
        content = PhoneUi.column(this);
        int margin = PhoneUi.dp(this, 18);
        content.setPadding(margin, margin, margin, margin);
        content.setFocusableInTouchMode(true);
        content.setBackgroundColor(PhoneUi.PAGE);
        setContentView(PhoneUi.scroll(this, content));
        // If the client cannot be built, client stays null and run() ignores every later action;
        // if reading fails, profile stays null and the login form shows with this error note.
        try {
            client = new MobileAccountClient();
            profile = vault.read();
        } catch (Exception e) {
            note = "登录状态无法读取，请重新登录。";
        }
        // The scan hint is shown only when no error note was already set.
        if (profile == null && !pendingScan.isEmpty() && note.isEmpty()) {
            note = "已扫描电脑二维码，登录后可以确认连接。";
        }
        render();
        // A stored profile is shown at once, and its token is then checked with the server; that
        // check's success also continues a pending scan.
        if (profile != null) {
            checkSession();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keeps an unconsumed scan across recreation, for example a rotation before sign-in
        // finishes.
        state.putString("pending_scan", pendingScan);
    }

    /**
     * pendingScan is cleared before preview() runs, so a failed preview does not resubmit the same
     * code on the next login or session check.
     */
    private void continueScannedPair() {
        if (pendingScan.isEmpty()) {
            return;
        }
        String value = pendingScan;
        pendingScan = "";
        preview(value);
    }

    /**
     * Builds one of two layouts: the login card when profile is null (returning early), otherwise
     * identity, connection card and sign-out button. Since busy is read while building, controls
     * made during work come out disabled.
     */
    private void render() {
        content.removeAllViews();

        LinearLayout bar = PhoneUi.row(this);
        Button back = PhoneUi.button(this, "", false);
        PhoneUi.plainIconButton(this, back, "back", PhoneUi.INK, 21);
        back.setContentDescription("返回");
        back.setOnClickListener(view -> finish());
        int touch = PhoneUi.dp(this, 48);
        bar.addView(back, new LinearLayout.LayoutParams(touch, touch));
        TextView heading = PhoneUi.label(this, "语麦账号", 22, PhoneUi.INK);
        heading.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headingParams.setMarginStart(PhoneUi.dp(this, 12));
        bar.addView(heading, headingParams);
        content.addView(bar);

        status = PhoneUi.label(this, note, 14, PhoneUi.MUTED);
        status.setTag("account-status");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(PhoneUi.dp(this, 4), 0, PhoneUi.dp(this, 4), 0);
        // An empty note leaves the label in the tree but hidden, so later direct setText calls can
        // reveal it.
        status.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        PhoneUi.add(content, status, 10);

        if (profile == null) {
            LinearLayout card = panel();
            TextView entry = PhoneUi.label(this, "登录语麦账号", 20, PhoneUi.INK);
            entry.setTypeface(null, Typeface.BOLD);
            card.addView(entry);
            PhoneUi.add(card, PhoneUi.label(this,
                    "使用电脑版「云端账号」的手机号和密码。", 14, PhoneUi.MUTED), 6);
            phone = input(card, "手机号", InputType.TYPE_CLASS_PHONE);
            // The editors are new on every render, so the last submitted number is put back by
            // hand.
            phone.setText(lastNumber);
            password = input(card, "密码", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
                password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            }
            action(card, "登录", true, this::login);
            return;
        }

        AccountUi.Identity account = new AccountUi.Identity(this, null);
        account.show(profile);
        PhoneUi.add(content, account, 12);

        RemoteWorkConnection current = connection();
        LinearLayout connectionCard = panel();
        TextView sectionHeading = PhoneUi.label(this, "电脑连接", 17, PhoneUi.INK);
        sectionHeading.setTypeface(null, Typeface.BOLD);
        connectionCard.addView(sectionHeading);
        TextView connectionState = PhoneUi.label(this, current == null
                        ? "扫描电脑版语麦的配对二维码"
                        : (managed(current) ? "已保存扫码连接" : "已保存原有连接"),
                14, PhoneUi.MUTED);
        connectionState.setTag("account-connection-state");
        PhoneUi.add(connectionCard, connectionState, 6);
        // The scanner's result comes back through onActivityResult under CAMERA.
        action(connectionCard, "扫码连接电脑", true, () -> startActivityForResult(
                new Intent(this, TaskPairScanner.class), CAMERA));
        action(connectionCard, "从图片识别二维码", false, this::chooseImage);
        if (current != null) {
            action(connectionCard, "打开 AI 汇报", false,
                    () -> PhoneNavigation.open(this, PhoneNavigation.REPORTS));
        }
        // Added straight to content rather than a card, so it sits below the connection card.
        Button logout = action(content, "退出登录", false, this::confirmLogout);
        // Disabled state uses the muted color; every other state uses the red tone.
        logout.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]
        }, new int[]{PhoneUi.MUTED, 0xffa63e52}));
    }

    /**
     * The new card is appended to content before it is returned, so cards appear in the order they
     * are created.
     */
    private LinearLayout panel() {
        LinearLayout layout = PhoneUi.column(this);
        int padding = PhoneUi.dp(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(PhoneUi.outlined(this, Color.WHITE, 0xffe6e8ee, 1, 10));
        PhoneUi.add(content, layout, 14);
        return layout;
    }

    private EditText input(LinearLayout layout, String hint, int inputType) {
        EditText editor = new EditText(this);
        editor.setId(View.generateViewId());
        // Only the plain phone input type gets the "phone" tag; any other type, including the
        // password combination, is tagged "password".
        editor.setTag("account-" + (inputType == InputType.TYPE_CLASS_PHONE
                ? "phone" : "password"));
        TextView label = PhoneUi.label(this, hint, 14, PhoneUi.INK);
        label.setLabelFor(editor.getId());
        PhoneUi.add(layout, label, 13);
        editor.setSingleLine(true);
        editor.setHint(hint);
        editor.setInputType(inputType);
        // With saving off, Android does not restore typed text on recreation, so a typed password
        // is not brought back.
        editor.setSaveEnabled(false);
        editor.setEnabled(!busy);
        editor.setTextSize(16);
        editor.setTextColor(PhoneUi.INK);
        editor.setHintTextColor(PhoneUi.MUTED);
        editor.setMinHeight(PhoneUi.dp(this, 49));
        int horizontal = PhoneUi.dp(this, 12);
        int vertical = PhoneUi.dp(this, 8);
        editor.setPadding(horizontal, vertical, horizontal, vertical);
        editor.setBackground(PhoneUi.outlined(this, 0xfff8f9fb, 0xffdce0e8, 1, 8));
        PhoneUi.add(layout, editor, 5);
        return editor;
    }

    /**
     * The background shows gray when disabled and, when enabled, blue for primary or outlined
     * white otherwise, under a ripple. Enabled state follows busy at build time.
     */
    private Button action(LinearLayout layout, String text, boolean primary, Runnable click) {
        Button button = PhoneUi.button(this, text, primary);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{-android.R.attr.state_enabled},
                PhoneUi.surface(this, 0xffeeeff2, 8));
        state.addState(new int[0], primary ? PhoneUi.surface(this, PhoneUi.BLUE, 8)
                : PhoneUi.outlined(this, Color.WHITE, 0xffe0e3ea, 1, 8));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary
                ? 0x30ffffff : 0x105051b8), state, null));
        button.setEnabled(!busy);
        button.setOnClickListener(view -> click.run());
        PhoneUi.add(layout, button, 10);
        return button;
    }

    private void login() {
        String number = phone.getText().toString().trim();
        String secret = password.getText().toString();
        // The number must be exactly 11 digits starting with 1 (13800000000 passes, 23800000000
        // fails), and any non-empty password is accepted. The error updates the label directly
        // without render(), so typed text stays.
        if (!number.matches("1[0-9]{10}") || secret.isEmpty()) {
            note = "请输入 11 位手机号和密码。";
            status.setText(note);
            status.setVisibility(View.VISIBLE);
            return;
        }
        lastNumber = number;
        // The field is cleared before the request; from here on the password lives only in the
        // work closure.
        password.setText("");
        run("正在登录…", () -> {
            JSONObject value = client.request("login", null,
                    new JSONObject().put("phone", number).put("password", secret));
            // The response must echo the same phone and carry a token of at least 32 characters,
            // or the error goes to failed(). The profile is stored only after these checks pass.
            if (!number.equals(value.getString("phone"))
                    || value.getString("account_token").length() < 32) {
                throw new IllegalArgumentException("账户响应无效");
            }
            vault.save(value);
            return value;
        }, result -> {
            profile = (JSONObject) result;
            note = "已登录，可以扫码连接电脑。";
            render();
            continueScannedPair();
        });
    }

    private void checkSession() {
        String token = profile.optString("account_token");
        // Success only clears the note, leaving the stored profile in place; a 401 rejection goes
        // to failed(), which signs the user out.
        run("正在核对登录…", () -> client.request("session", token, new JSONObject()), result -> {
            note = "";
            render();
            continueScannedPair();
        });
    }

    // A connection counts as managed when it was issued through account pairing.
    private static boolean managed(RemoteWorkConnection value) {
        // A null value yields false, so callers can pass connection()'s result straight in.
        return value != null && value.base.toString().equals("https://relay.example/remote-work/v1/")
                && value.phoneBearer.startsWith("mob1_");
    }

    /**
     * Reads the saved connection config from private preferences; an empty value or one that fails
     * to parse gives null, the same as no connection.
     */
    private RemoteWorkConnection connection() {
        try {
            String raw = getSharedPreferences("remote_work_connection",
                    MODE_PRIVATE).getString("config", "");
            return raw.isEmpty() ? null : new RemoteWorkConnection(new JSONObject(raw));
        } catch (Exception e) {
            return null;
        }
    }

    private void chooseImage() {
        Intent select = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(select, IMAGE);
        } catch (RuntimeException e) {
            note = "无法打开选图界面，请使用相机扫码。";
            render();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Canceled results, missing data and a signed-out state are all ignored, since preview()
        // needs the profile's token.
        if (result != RESULT_OK || data == null || profile == null) {
            return;
        }
        if (request == CAMERA) {
            preview(data.getStringExtra(TaskPairScanner.RESULT));
        }
        if (request == IMAGE && data.getData() != null) {
            Uri image = data.getData();
            // Decoding runs on the worker thread; the decoded string reaches preview() back on the
            // UI thread.
            run("正在识别二维码…", () -> scanImage(image), value -> preview((String) value));
        }
    }

    /**
     * Decodes twice: first for dimensions only, then a downsampled bitmap that ZXing reads. Every
     * failure surfaces as IllegalArgumentException, so failed() shows its message.
     */
    private String scanImage(Uri image) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(image)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Zero dimensions after the bounds pass mean the stream could not be read as an image.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            throw new IllegalArgumentException("无法读取二维码图片");
        }
        // Downsample so the longer side stays at or below 1600 pixels.
        bounds.inSampleSize = 1;
        // Integer division with power-of-two steps: a 4000x3000 image gives 4000, then 2000, then
        // 1000, so inSampleSize ends at 4 and the bitmap is about 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / bounds.inSampleSize > 1600) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        try (InputStream input = getContentResolver().openInputStream(image)) {
            Bitmap picture = BitmapFactory.decodeStream(input, null, bounds);
            if (picture == null) {
                throw new IllegalArgumentException("无法读取二维码图片");
            }
            try {
                return TaskPairScanner.decode(picture);
            } catch (ReaderException e) {
                throw new IllegalArgumentException("图片里没有读到二维码");
            } finally {
                // Recycling in finally frees the bitmap whether decoding succeeds or throws.
                picture.recycle();
            }
        }
    }

    /**
     * The payload is checked locally first, and a bad one shows its message with no request. The
     * server then returns the computer's name for a confirm dialog, and confirming hands the same
     * token and code to redeem().
     */
    private void preview(String scanned) {
        String value;
        try {
            value = MobileAccountClient.code(scanned);
        } catch (IllegalArgumentException e) {
            note = e.getMessage();
            render();
            return;
        }
        String token = profile.optString("account_token");
        run("正在核对电脑…", () -> client.request("pair/preview", token,
                new JSONObject().put("code", value)), result -> {
            String computer = ((JSONObject) result).optString("computer");
            note = "";
            render();
            new AlertDialog.Builder(this)
                    .setTitle("连接到「" + computer + "」")
                    .setMessage("连接后可以接收这台电脑的任务汇报，"
                            + "并回复已授权的对话。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认连接", (dialog, which) ->
                            redeem(token, value, computer))
                    .show();
        });
    }

    /**
     * Fetches the new connection, requires it to be managed, and probes it by listing
     * conversations before returning. Any failure aborts before configure(), so the existing
     * connection stays in place.
     */
    private void redeem(String token, String value, String computer) {
        run("正在连接电脑…", () -> {
            JSONObject response = client.request("pair/redeem", token,
                    new JSONObject().put("code", value));
            RemoteWorkConnection replacement =
                    new RemoteWorkConnection(response.getJSONObject("connection"));
            if (!managed(replacement)) {
                throw new IllegalArgumentException("未收到有效的手机连接");
            }
            RemoteWorkHttp probe = new RemoteWorkHttp(replacement);
            try {
                probe.conversations(null);
            } finally {
                probe.close();
            }
            return replacement;
        }, result -> {
            // Read before configure() replaces it, so the old bearer is still known.
            RemoteWorkConnection previous = connection();
            RemoteWorkRuntime.configure(this, (RemoteWorkConnection) result);
            note = "已连接「" + computer + "」，可以打开 AI 汇报。";
            render();
            // Only a managed old connection is revoked, in the background after the new one is
            // active; revoke failures are ignored.
            if (managed(previous)) {
                worker.execute(() -> {
                    try {
                        client.request("device/revoke",
                                previous.phoneBearer, new JSONObject());
                    } catch (Exception ignored) {
                    }
                });
            }
        });
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this).setTitle("退出语麦账号")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> logout()).show();
    }

    /**
     * The connection and token are captured before the work starts. The device is revoked before
     * the account logout; if either call fails, failed() runs and local state stays unless the
     * server answered 401.
     */
    private void logout() {
        RemoteWorkConnection current = connection();
        String token = profile.optString("account_token");
        run("正在退出登录…", () -> {
            if (managed(current)) {
                client.request("device/revoke", current.phoneBearer, new JSONObject());
            }
            client.request("logout", token, new JSONObject());
            return null;
        }, result -> {
            // Only a managed connection is cleared; any other saved connection stays configured.
            if (managed(current)) {
                RemoteWorkRuntime.configure(this, null);
            }
            vault.clear();
            profile = null;
            note = "已退出登录。";
            render();
        });
    }

    /**
     * Runs on the worker thread; its return value is handed to Result on the UI thread.
     */
    private interface Work {
        Object call() throws Exception;
    }

    private interface Result {
        void success(Object value) throws Exception;
    }

    /**
     * Returns silently with no client, during other work, or after close. Exceptions from the work
     * or from the success callback both end in failed(), which is given the error.
     */
    private void run(String label, Work work, Result result) {
        if (client == null || busy || closed) {
            return;
        }
        note = label;
        busy = true;
        render();
        worker.execute(() -> {
            try {
                Object value = work.call();
                runOnUiThread(() -> {
                    // busy is reset only while the activity is alive, right before success or
                    // failure is handled.
                    if (!closed) {
                        busy = false;
                        try {
                            result.success(value);
                        } catch (Exception e) {
                            failed(e);
                        }
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!closed) {
                        busy = false;
                        failed(e);
                    }
                });
            }
        });
    }

    /**
     * Messages from Rejected and IllegalArgumentException are shown as they are; any other error
     * gets the generic network-or-save message.
     */
    private void failed(Exception error) {
        boolean rejected = error instanceof MobileAccountClient.Rejected;
        note = rejected || error instanceof IllegalArgumentException
                ? error.getMessage() : "连接或保存失败，请检查网络后重试。";
        // A 401 while signed in means the token is no longer accepted: a managed connection is
        // cleared and revoked in the background, and the stored profile is erased so render()
        // shows the login form.
        if (rejected && ((MobileAccountClient.Rejected) error).status == 401
                && profile != null) {
            try {
                RemoteWorkConnection current = connection();
                if (managed(current)) {
                    RemoteWorkRuntime.configure(this, null);
                    worker.execute(() -> {
                        try {
                            client.request("device/revoke",
                                    current.phoneBearer, new JSONObject());
                        } catch (Exception ignored) {
                        }
                    });
                }
                vault.clear();
                profile = null;
            } catch (Exception ignored) {
            }
        }
        render();
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks still queued on the UI thread skip their work.
        closed = true;
        if (password != null) {
            password.setText("");
        }
        if (client != null) {
            client.close();
        }
        // Interrupts any job still running and drops queued ones, after the client has cancelled
        // its calls.
        worker.shutdownNow();
        super.onDestroy();
    }
}
