/*
 * Drives ScreenControl, an accessibility service built under Robolectric, through the self.phone
 * tools that PhoneTools executes and through its key-event handler. Tests build fake window trees
 * from shadowed nodes, inspect them for a snapshot and node ids, act on those ids and check what
 * the shadows recorded. The lock-screen test also syncs a RemoteWorkRuntime against a
 * MockWebServer relay so volume keys can start and stop a report.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenControlTest {
    /**
     * Calls go through PhoneTools.execute; the Actions callbacks do nothing, as only tool results
     * and node actions are checked.
     */
    private final PhoneTools tools = new PhoneTools(RuntimeEnvironment.getApplication(),
            new PhoneTools.Actions() {
                @Override public void prepare(String action, Intent intent) {}
                @Override public void report(String line) {}
            });
    /**
     * Set by connect() and destroyed in stop(), so a connected service does not carry into the
     * next test.
     */
    private ServiceController<ScreenControl> controller;
    private MockWebServer relay;

    @After
    public void stop() throws Exception {
        if (controller != null) controller.destroy();
        if (relay != null) {
            RemoteWorkRuntime.configure(RuntimeEnvironment.getApplication(), null);
            relay.shutdown();
        }
    }

    /** Connects the service as the system does once the user enables it, showing root as the active window. */
    private ScreenControl connect(AccessibilityNodeInfo root) {
        // Creates and connects the service before setting the root, as the system would;
        // connect(null) leaves no active window.
        controller = Robolectric.buildService(ScreenControl.class).create();
        controller.get().onServiceConnected();
        Shadows.shadowOf(controller.get()).setRootInActiveWindow(root);
        return controller.get();
    }

    private static AccessibilityNodeInfo node(String app, String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(app); node.setText(text); node.setVisibleToUser(true);
        for (AccessibilityNodeInfo child : children) Shadows.shadowOf(node).addChild(child);
        return node;
    }

    private JSONObject call(String tool, String args) throws Exception {
        return tools.execute(tool, new JSONObject(args));
    }

    /**
     * Passes only if the tool throws IllegalArgumentException whose message contains the fragment;
     * a normal return fails with the tool's name.
     */
    private void refused(String tool, String args, String message) throws Exception {
        try {
            call(tool, args);
            fail(tool + " ran");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void uiToolsReadActOnAndNavigateAnAllowedApp() throws Exception {
        String app = "com.netease.cloudmusic";
        AccessibilityNodeInfo box = node(app, "搜索歌曲"), button = node(app, "搜索");
        box.setEditable(true); button.setClickable(true);
        // Of these four nodes only two are listed, the box as n0 and the button as n1; the root
        // with null text and the child with empty text are not.
        ScreenControl service = connect(node(app, null, box, button, node(app, "")));
        assertTrue(ScreenControl.available());

        JSONObject page = call("self.phone.ui_inspect", "{}");
        assertEquals(app, page.getString("package"));
        JSONArray nodes = page.getJSONArray("nodes");
        assertEquals(2, nodes.length());
        assertEquals("n0", nodes.getJSONObject(0).getString("node"));
        assertTrue(nodes.getJSONObject(0).getBoolean("editable"));
        assertEquals("搜索", nodes.getJSONObject(1).getString("text"));

        // Each later ui_action names this snapshot with a node id, tying the action to this
        // inspection.
        String snapshot = page.getString("snapshot");
        call("self.phone.ui_action", "{'snapshot':'" + snapshot + "','node':'n0','action':'input','value':'晴天'}");
        // The input action arrives as a set-text action whose argument bundle carries the value.
        assertEquals("晴天", Shadows.shadowOf(box).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        call("self.phone.ui_action", "{'snapshot':'" + snapshot + "','node':'n1','action':'click'}");
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) Shadows.shadowOf(button).getPerformedActions().get(0));
        call("self.phone.navigate", "{'action':'back'}");
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) Shadows.shadowOf(service).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void refusesWhenOffStaleOrNotAllowed() throws Exception {
        // With no service connected and nothing enabled in settings, tools refuse and
        // authorization() reports it as not enabled.
        refused("self.phone.ui_inspect", "{}", "开启");
        assertTrue(ScreenControl.authorization(RuntimeEnvironment.getApplication()).startsWith("未开启"));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "cn.ralnolor.xiaozhi/.ScreenControl");
        // Enabling it in secure settings alone is not enough: until onServiceConnected runs,
        // authorization() reports it as not connected.
        assertTrue(ScreenControl.authorization(RuntimeEnvironment.getApplication()).contains("未连接"));

        AccessibilityNodeInfo button = node(AmapLinks.PACKAGE, "开始导航");
        ScreenControl service = connect(node(AmapLinks.PACKAGE, "路线", button));
        String first = call("self.phone.ui_inspect", "{}").getString("snapshot");
        // A second inspection makes the first snapshot stale, so acting on it is refused and the
        // button records nothing.
        call("self.phone.ui_inspect", "{}");
        refused("self.phone.ui_action", "{'snapshot':'" + first + "','node':'n1','action':'click'}", "过期");
        assertTrue(Shadows.shadowOf(button).getPerformedActions().isEmpty());

        // Swapping the active window to another app's package makes inspection itself refuse.
        Shadows.shadowOf(service).setRootInActiveWindow(node("com.tencent.mm", "聊天"));
        refused("self.phone.ui_inspect", "{}", "不能读取");
    }

    /**
     * Down time and event time both equal time, so the handler sees presses at these exact stamps;
     * returns whether the key was consumed.
     */
    private static boolean key(ScreenControl service, int action, int code, long time) {
        return service.onKeyEvent(new KeyEvent(time, time, action, code, 0));
    }

    @Test
    public void lockScreenDoubleVolumeUpStartsLatestReportAndVolumeDownStopsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Set<String> asked = Collections.synchronizedSet(new HashSet<>());
        // The relay serves report e1 on the first events page, empty pages after, and accepts
        // every command while recording its event_id.
        relay = RelayJson.relay((method, path, body) -> {
            if (path.equals("conversations")) return RelayJson.directory();
            if (path.startsWith("events?after=0&"))
                return RelayJson.page(0, RelayJson.report("e1", RelayJson.INSTALLATION, "发布说明已整理完毕"));
            if (path.startsWith("events?")) return RelayJson.page(1);
            if (!path.equals("commands")) return null;
            asked.add(body.getString("event_id"));
            return RelayJson.receipt(body, "accepted", null);
        });
        app.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE).edit().putString("client", "c")
                .putString("device", "d").putString("key", new String(new char[64]).replace('\0', 'a')).commit();
        RemoteWorkRuntime runtime = RelayJson.runtime();
        runtime.sync();
        // Waits until sync has fetched e1 as unheard, so the keys below have something to play.
        RelayJson.await(() -> runtime.coordinator.client.newestUnheard() != null);
        ScreenControl service = connect(null);

        // Unlocked, two volume-up presses 300 ms apart are both passed on to the system.
        assertFalse(key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1000));
        assertFalse(key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1300));
        Shadows.shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Locked, the press at 2000 is still passed on, but the one 400 ms later is consumed, as
        // is its key-up.
        assertFalse(key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 2000));
        assertTrue(key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 2400));
        assertTrue(key(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 2450));
        // Playback of e1 shows up at the relay as a command carrying e1's event id.
        RelayJson.await(() -> asked.contains(RelayJson.hex("e1")));
        // Volume-down is consumed and leaves no background report pending.
        assertTrue(key(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 3000));
        assertFalse(runtime.backgroundReportPending());
    }
}
