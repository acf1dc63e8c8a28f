/*
 * Drives four phone features end to end on Robolectric: dictating a follow-up for a remote-work
 * conversation, pinning a launcher shortcut, importing and playing local songs, and downloading
 * and installing an APK. Before each test a MockWebServer voice cloud is started with a Cloud
 * listener, and a synthetic tone is fed to AudioRecord. After each test those are torn down along
 * with any MainActivity the test built. Cloud records every text message the app sends into
 * `received` and keeps the server-side socket in `phone`. software() pushes MCP tool calls through
 * that socket and waits for the matching reply in `received`.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Dictation, the desktop shortcut, local music import and the software centre. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFeaturesTest {
    /**
     * Text messages the app sends to the cloud, in arrival order. software() drains and discards
     * anything that is not the reply it waits for.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because the MockWebServer thread sets it in onOpen while the test thread reads it.
     */
    private volatile WebSocket phone;
    private MockWebServer cloud;
    /**
     * Only set by tests that build MainActivity; stop() checks it for null.
     */
    private ActivityController<MainActivity> main;

    @Before public void start() throws Exception {
        cloud = TestServers.voiceCloud(app, Cloud::new);
        // The microphone hears a tone.
        VoiceMode.choose(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read sleeps 20 ms to pace audio frames, then fills `size` samples of a sine with
        // amplitude 8000 that advances 1/6 radian per sample. For example, sample 9 is
        // 8000·sin(1.5), about 7980. An interrupt returns 0 samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (8000 * Math.sin(i / 6.0));
                return size;
            }
        });
    }

    @After public void stop() throws Exception {
        // Teardown order: the activity goes first, so nothing records or talks to the cloud while
        // the audio source, the saved remote-work connection and the server are removed.
        if (main != null) main.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        RemoteWorkRuntime.configure(app, null);
        cloud.shutdown();
    }

    /** The voice cloud: a dictation session (hello without MCP) gets a draft while audio comes, a final after stop. */
    private final class Cloud extends WebSocketListener {
        /**
         * `dictation` is true for a session whose hello says mcp is off. `drafted` makes the
         * partial transcript go out once. `frames` counts binary audio messages.
         */
        private boolean dictation, drafted;
        private int frames;
        @Override public void onOpen(WebSocket socket, Response response) { phone = socket; }
        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            frames++;
            // Binary messages are audio frames. The first frame of a dictation session triggers
            // one non-final stt draft. `drafted` takes send's result, so a refused send is retried
            // on the next frame.
            if (dictation && !drafted) drafted = socket.send("{\"type\":\"stt\",\"text\":\"核对发布说明\",\"is_final\":false,\"session_id\":\"s1\"}");
        }
        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                received.add(message);
                if ("hello".equals(message.optString("type"))) {
                    // Decides the session type from the app's hello. The reply echoes session id
                    // s1 and asks for 24000 Hz output audio.
                    dictation = !message.getJSONObject("features").getBoolean("mcp");
                    socket.send(new JSONObject().put("type", "hello").put("transport", "websocket").put("session_id", "s1")
                            .put("audio_params", new JSONObject().put("sample_rate", 24000)).toString());
                }
                // The final transcript embeds the frame count, so the test can prove audio
                // actually arrived; any parsing error closes the socket with 1011.
                if (dictation && "stop".equals(message.optString("state")))
                    socket.send("{\"type\":\"stt\",\"text\":\"核对发布说明，补上" + frames + "帧里说的\",\"session_id\":\"s1\"}");
            } catch (Exception e) { socket.close(1011, e.toString()); }
        }
    }

    @Test public void dictatedNextStepReachesTheConversation() throws Exception {
        // Collects only the submit_followup command bodies the relay receives; every request still
        // goes to the reports route.
        List<JSONObject> commands = new CopyOnWriteArrayList<>();
        RelayJson.Route reports = RelayJson.reports(RelayJson.report("e1", RelayJson.INSTALLATION, "发布说明已整理完毕"), "分析");
        MockWebServer relay = RelayJson.relay((method, path, body) -> {
            if (path.equals("commands") && "submit_followup".equals(body.getString("action"))) commands.add(body);
            return reports.answer(method, path, body);
        });
        try {
            // The saved connection makes RemoteWorkActivity talk to the mock relay.
            RelayJson.runtime();
            View root = Robolectric.buildActivity(RemoteWorkActivity.class).setup().get().getWindow().getDecorView();
            // Waits until the report's summary is polled and shown before opening its details;
            // that dialog is dismissed, and the next-step button is reached from the page
            // underneath.
            RelayJson.await(() -> RelayJson.texts(root).contains("发布说明已整理完毕"));
            root.findViewWithTag("open-report-details").performClick();
            ShadowDialog.getLatestDialog().dismiss();
            RelayJson.find(root, "说下一步").performClick();
            AlertDialog dictation = (AlertDialog) ShadowDialog.getLatestDialog();
            // texts() ends each TextView with a newline, so the trailing newline requires the
            // draft as a whole line, not as a prefix of the final text.
            RelayJson.await(() -> RelayJson.texts(dictation.getWindow().getDecorView()).contains("核对发布说明\n"));
            dictation.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 结束收音
            // Pressing the positive button ends recording; the app then replaces the dictation
            // dialog with a preview once the final transcript arrives.
            RelayJson.await(() -> ShadowDialog.getLatestDialog() != dictation);
            AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
            // [1-9]\d* demands a frame count of at least one with no leading zero, e.g.
            // "补上12帧里说的", so a session that sent no audio fails here.
            assertTrue(RelayJson.texts(preview.getWindow().getDecorView()).matches("(?s).*\n核对发布说明，补上[1-9]\\d*帧里说的\n.*"));
            preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 回复到此对话
            RelayJson.await(() -> !commands.isEmpty());
            assertTrue(commands.get(0).getString("text").matches("核对发布说明，补上[1-9]\\d*帧里说的"));
        } finally {
            relay.shutdown();
        }
    }

    @Test public void desktopIconPinsTheLauncherAlias() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View root = main.get().getWindow().getDecorView();
        // Opens the third navigation tab, then the desktop-icon entry; the dialog's positive
        // button confirms the pin.
        root.findViewWithTag("navigation-2").performClick();
        root.findViewWithTag("my-desktop-icon").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the pin request has reached ShortcutManager before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("语麦新版", pinned.get(0).getShortLabel().toString());
        // The shortcut targets the launcher alias component, and the package manager resolves that
        // alias back to MainActivity through targetActivity.
        ComponentName alias = pinned.get(0).getIntent().getComponent();
        assertEquals("cn.ralnolor.xiaozhi.RalnoLorDesktopLauncher", alias.getClassName());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getActivityInfo(alias, 0).targetActivity);
    }

    /** The system's document picker's part: a picked song's display name. */
    public static class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row, whatever columns are asked for, with the display name built
         * from the last path segment. For example, .../document/晴天 gives 晴天.mp3.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment() + ".mp3"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test public void importedSongIsListedAndPlays() throws Exception {
        // Registers Picker under the document authority, so display-name lookups on the picked
        // URIs resolve through it.
        Robolectric.setupContentProvider(Picker.class, "com.android.externalstorage.documents");
        Uri song = Uri.parse("content://com.android.externalstorage.documents/document/晴天"),
                other = Uri.parse("content://com.android.externalstorage.documents/document/稻香");
        // Only the first song gets media info, with a duration of 180000 ms and a preparation
        // delay of 50 ms. The test plays only that one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), new ShadowMediaPlayer.MediaInfo(180_000, 50));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View root = main.get().getWindow().getDecorView();
        // 我的 → 手机功能 → 音乐 → 添加本地歌曲: the picker returns both songs with a persistable read grant.
        root.findViewWithTag("navigation-2").performClick();
        root.findViewWithTag("my-phone").performClick();
        // The music tile is the parent of the label view, because the click handler sits on the
        // tile rather than on its text.
        View musicTile = (View) RelayJson.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "音乐").getParent();
        musicTile.performClick();
        // Item 0 of the music menu starts the add-songs flow, which must launch the system
        // document picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult picker = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Two ClipData items model a multi-select pick. The flags carry the read grant and
        // persistable grant that the app receives with the result.
        Intent picked = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        picked.setClipData(new ClipData("songs", new String[] {"audio/mpeg"}, new ClipData.Item(song)));
        picked.getClipData().addItem(new ClipData.Item(other));
        shadowOf(main.get()).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // Waits for the import summary, which must report zero items that failed to add.
        RelayJson.await(() -> RelayJson.texts(root).contains("歌曲已导入。未能添加 0 项。"));
        // 音乐 → 本地歌单 lists them, and a tap plays one.
        musicTile.performClick();
        // Item 1 of the music menu opens the local list. It must show both imported names in pick
        // order, and tapping item 0 must start playback.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("晴天.mp3", "稻香.mp3"), List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RelayJson.await(() -> RelayJson.texts(root).contains("正在播放 晴天.mp3"));
    }

    @Test public void softwareDownloadReachesTheInstaller() throws Exception {
        // Allowing package installs and registering an activity that handles APK views over
        // content URIs lets the app find an installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "Installer");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataScheme("content");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apk);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View root = main.get().getWindow().getDecorView();
        RelayJson.find(root.findViewWithTag("chat-controls"), "连接").performClick();
        // The MCP calls need the cloud-side socket, so the test waits both for onOpen and for the
        // connected label.
        RelayJson.await(() -> phone != null && RelayJson.texts(root.findViewWithTag("chat-controls")).contains("已连接"));
        JSONObject download = software(1, new JSONObject().put("action", "download").put("title", "高德地图")
                .put("url", "https://download.updates.example/amap.apk"));
        // DownloadManager's part: the package arrives (this app's own resource package is a real APK).
        String id = download.getString("download_id");
        // Looks up the shadow request by the id the tool returned, then completes the download by
        // writing a file to its destination and marking it successful.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(
                app.getSystemService(DownloadManager.class))).getRequest(Long.parseLong(id)));
        Files.copy(new File("target/resources.ap_").toPath(), new File(request.getDestination().getPath()).toPath());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The install action is accepted with status queued; the actual hand-off happens when the
        // user presses the installer button.
        assertEquals("queued", software(2, new JSONObject().put("action", "install").put("download_id", id)).getString("status"));
        RelayJson.find(root, "打开系统安装器").performClick();
        Intent install = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer intent must point at the download's content URI, built from the same id
        // the tool returned.
        assertEquals("content://downloads/all_downloads/" + id, install.getData().toString());
    }

    /** Calls the phone's self.software tool the way the voice cloud does, over MCP. */
    private JSONObject software(int id, JSONObject arguments) throws Exception {
        // Wraps the arguments in a JSON-RPC tools/call request inside an mcp envelope for session
        // s1, sent from the cloud side of the socket.
        phone.send(new JSONObject().put("type", "mcp").put("session_id", "s1").put("payload", new JSONObject().put("jsonrpc", "2.0")
                .put("id", id).put("method", "tools/call").put("params", new JSONObject().put("name", "self.software")
                        .put("arguments", arguments))).toString());
        // Polls for up to 10 s. Each round idles the main looper so the app can run the tool and
        // answer, then waits 20 ms for a message. Unrelated messages, or MCP replies with another
        // id, are consumed and dropped.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject message = received.poll(20, TimeUnit.MILLISECONDS);
            // The tool's answer is itself JSON, carried as the text of the first content item of
            // the result, and is parsed again before being returned.
            if (message != null && "mcp".equals(message.optString("type")) && message.getJSONObject("payload").optInt("id") == id)
                return new JSONObject(message.getJSONObject("payload").getJSONObject("result").getJSONArray("content")
                        .getJSONObject(0).getString("text"));
        }
        // Reached only when no reply with this id arrived within the deadline.
        throw new AssertionError("no MCP reply to " + id);
    }
}
