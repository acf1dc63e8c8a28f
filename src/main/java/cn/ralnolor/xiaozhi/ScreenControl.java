/*
 * Runs as an accessibility service whose connected object is published in a static field, so
 * static helpers and tool code reach it through available(), authorization() and require().
 * inspect() walks the active window depth-first, keeps the qualifying nodes in a list and labels
 * the result with a fresh snapshot id. act() must get that same id and an index into that list.
 * Both are synchronized, so an action never sees a half-built snapshot. Key events go to
 * ReportLockKeys, and navigate() sends system-wide actions.
 */
package cn.ralnolor.xiaozhi;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accessibility service behind ui_inspect, ui_action, navigate and the Amap trip tools, and
 * the lock-screen volume keys of ReportLockKeys. Only the apps named in the ui_inspect tool are
 * read, and actions reach only nodes of the latest snapshot.
 */
public final class ScreenControl extends AccessibilityService {
    /** NetEase Cloud Music, Mijia, Xiaomi Music and Amap, as the ui_inspect tool says. */
    private static final List<String> ALLOWED = Arrays.asList("com.netease.cloudmusic",
            "com.xiaomi.smarthome", "com.miui.player", AmapLinks.PACKAGE);
    /**
     * Set in onServiceConnected and cleared in onDestroy; callers copy it into a local first, so a
     * null check and the later use see the same object.
     */
    private static volatile ScreenControl instance;

    private ReportLockKeys keys;
    /**
     * Before the first inspect this is "" and nodes is empty, so act cannot find any node.
     */
    private String snapshot = "";
    private int snapshots;
    /**
     * Position in this list is the number in a node id; inspect clears it, and act reads it.
     */
    private final List<AccessibilityNodeInfo> nodes = new ArrayList<>();

    static boolean available() { return instance != null; }

    /**
     * Separates three states: connected, enabled in settings but not yet connected, and not
     * enabled at all.
     */
    static String authorization(Context context) {
        if (instance != null) return "已开启，服务运行中";
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Entries may be stored in the long or the short (package/.Class) form.
        ComponentName self = new ComponentName(context, ScreenControl.class);
        // The setting is a colon-separated list of flattened component names, and
        // unflattenFromString expands either form before the comparison.
        if (enabled != null) for (String entry : enabled.split(":")) {
            if (self.equals(ComponentName.unflattenFromString(entry)))
                return "系统设置已开启，但服务未连接，请关闭后重新开启语麦屏幕操作";
        }
        return "未开启，请在系统无障碍设置中开启语麦屏幕操作";
    }

    static ScreenControl require() {
        ScreenControl service = instance;
        if (service == null) throw new IllegalArgumentException("请先在系统无障碍设置中开启语麦屏幕操作服务");
        return service;
    }

    /**
     * Key events reach onKeyEvent only while the lock-screen key setting is on. Does nothing
     * while the service is not connected; onServiceConnected applies it then.
     */
    static void refreshReportKeys() {
        ScreenControl service = instance;
        if (service == null) return;
        AccessibilityServiceInfo info = service.getServiceInfo();
        if (info == null) return;
        // Changes only the key-filter bit in the current info; the new flags take effect only
        // through setServiceInfo.
        if (ReportLockKeys.enabled(service)) info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        else info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        service.setServiceInfo(info);
    }

    @Override
    protected void onServiceConnected() {
        // keys is set before refreshReportKeys turns on key filtering, so onKeyEvent has a handler
        // from its first event.
        keys = new ReportLockKeys(this);
        instance = this;
        refreshReportKeys();
    }

    @Override
    public void onDestroy() {
        // Without this check, an older service destroyed after a newer one connected would clear
        // the newer reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // True consumes the key; false leaves it to the system, also before the service connects.
        return keys != null && keys.handle(event);
    }

    /**
     * Reads the active window into a new snapshot. Each node with text, a description or an
     * action gets an id n0, n1, ... that act accepts until the next inspect.
     */
    synchronized JSONObject inspect() throws Exception {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) throw new IllegalArgumentException("暂时读取不到当前页面，请确认目标应用在前台");
        // A null package becomes the string "null", which is not allowed, so the window is
        // refused.
        String app = String.valueOf(root.getPackageName());
        if (!ALLOWED.contains(app))
            throw new IllegalArgumentException("当前页面不是网易云音乐、米家、小米音乐或高德地图，不能读取");
        nodes.clear();
        // The counter only grows, so after a third inspect the id is "s3" and an act that still
        // names "s2" is refused.
        snapshot = "s" + (++snapshots);
        JSONArray list = new JSONArray();
        collect(root, list);
        return new JSONObject().put("package", app).put("snapshot", snapshot).put("nodes", list);
    }

    private void collect(AccessibilityNodeInfo node, JSONArray list) throws Exception {
        if (node == null) return;
        CharSequence text = node.getText(), description = node.getContentDescription();
        boolean editable = node.isEditable();
        // Because && binds tighter than ||, the node must be visible, and then any one of the
        // other conditions keeps it.
        if (node.isVisibleToUser() && (text != null && text.length() > 0
                || description != null && description.length() > 0 || node.isClickable()
                || editable || node.isScrollable() || node.isCheckable())) {
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            // The id is the list size before the add, so the third node kept gets "n2" and
            // nodes.get(2) returns it.
            JSONObject item = new JSONObject().put("node", "n" + nodes.size())
                    .put("text", text == null ? "" : text.toString())
                    .put("description", description == null ? "" : description.toString())
                    .put("class", String.valueOf(node.getClassName()))
                    .put("clickable", node.isClickable()).put("editable", editable)
                    .put("scrollable", node.isScrollable()).put("bounds", bounds.toShortString());
            if (node.getViewIdResourceName() != null) item.put("id", node.getViewIdResourceName());
            if (node.isCheckable()) item.put("checked", node.isChecked());
            if (node.isSelected()) item.put("selected", true);
            nodes.add(node);
            list.put(item);
        }
        // Children are walked even when their parent is not kept, so plain layout containers do
        // not hide their content.
        for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), list);
    }

    synchronized JSONObject act(String snapshot, String node, String action, String value) throws Exception {
        if (!this.snapshot.equals(snapshot))
            throw new IllegalArgumentException("页面快照已过期，请先重新ui_inspect");
        // At most six digits keeps parseInt within int range; any other form gives -1 and is
        // refused.
        int index = node.matches("n\\d{1,6}") ? Integer.parseInt(node.substring(1)) : -1;
        if (index < 0 || index >= nodes.size()) throw new IllegalArgumentException("快照里没有这个控件");
        AccessibilityNodeInfo target = nodes.get(index);
        boolean accepted;
        switch (action) {
            case "click":
                accepted = target.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                break;
            case "input":
                // Setting an empty text is refused, so "input" can never clear a field.
                if (value.isEmpty()) throw new IllegalArgumentException("input需要提供value");
                Bundle text = new Bundle();
                text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
                accepted = target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text);
                break;
            case "scroll_forward":
                accepted = target.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                break;
            case "scroll_backward":
                accepted = target.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                break;
            default: throw new IllegalArgumentException("不支持的界面操作");
        }
        // performAction returns false when the app rejects the action; that becomes an error and
        // is never reported as success.
        if (!accepted) throw new IllegalArgumentException("目标应用未接受这个操作，请重新ui_inspect核对");
        return new JSONObject().put("status", "performed").put("snapshot", snapshot).put("node", node)
                .put("action", action).put("message", "操作已提交，请重新ui_inspect核对页面结果");
    }

    /**
     * Not synchronized, because it uses neither the snapshot nor the node list.
     */
    JSONObject navigate(String action) throws Exception {
        int global;
        switch (action) {
            case "back": global = GLOBAL_ACTION_BACK; break;
            case "home": global = GLOBAL_ACTION_HOME; break;
            case "recents": global = GLOBAL_ACTION_RECENTS; break;
            case "notifications": global = GLOBAL_ACTION_NOTIFICATIONS; break;
            case "quick_settings": global = GLOBAL_ACTION_QUICK_SETTINGS; break;
            default: throw new IllegalArgumentException("不支持的导航操作");
        }
        // The switch above gives every allowed name a constant, so an unknown name fails before
        // any system call.
        if (!performGlobalAction(global)) throw new IllegalArgumentException("系统未接受这个导航操作");
        return new JSONObject().put("status", "performed").put("action", action);
    }
}
