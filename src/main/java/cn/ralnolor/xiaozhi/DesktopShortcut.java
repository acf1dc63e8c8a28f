/*
 * Draws the "ic_ralnolor_desktop" mipmap into a bitmap and asks the launcher to pin a shortcut to
 * the brand launcher activity. On O and later the request goes through ShortcutManager. Earlier
 * versions instead broadcast the legacy install action to the default home app. A false result
 * means the icon is missing, pinning is unsupported, or no single home app is set. A true result
 * only means the request was handed over.
 */
package cn.ralnolor.xiaozhi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

/**
 * 请求在手机桌面放置语麦新版快捷方式。
 *
 * <p>Android O 及以上使用固定快捷方式 API；更早版本向默认桌面发送安装快捷方式广播。</p>
 */
final class DesktopShortcut {
    /**
     * Used both as the pinned shortcut's short label and as the legacy shortcut name.
     */
    static final String LABEL = "语麦新版";
    /**
     * Fixed id, so repeated pin requests refer to the same shortcut.
     */
    private static final String ID = "ralnolor-desktop-brand";
    private static final String INSTALL_LEGACY = "com.android.launcher.action.INSTALL_SHORTCUT";

    static boolean request(Context context) {
        // Looked up by name at runtime; 0 means the package has no such mipmap.
        int resource = context.getResources().getIdentifier("ic_ralnolor_desktop", "mipmap", context.getPackageName());
        if (resource == 0) return false;
        Drawable source = context.getDrawable(resource);
        if (source == null) return false;
        // The drawable is scaled to fill a 64dp square ARGB bitmap shared by both paths.
        int size = PhoneUi.dp(context, 64);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        source.setBounds(0, 0, size, size);
        source.draw(new Canvas(icon));

        // This explicitly targets packageName + ".RalnoLorDesktopLauncher". NEW_TASK is needed
        // because the launcher starts it from outside any task of this app.
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("ralnolor://desktop/brand"))
                .setComponent(new ComponentName(context, context.getPackageName() + ".RalnoLorDesktopLauncher"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return Api26.request(context, target, icon);

        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        // The "android" package is what resolves when no single default home is chosen, so there
        // is no launcher to address.
        if (home == null || home.activityInfo == null || "android".equals(home.activityInfo.packageName))
            return false;
        // The broadcast goes only to the resolved home package, and "duplicate" false asks it not
        // to add a second copy.
        context.sendBroadcast(new Intent(INSTALL_LEGACY)
                .setPackage(home.activityInfo.packageName)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, LABEL)
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
                .putExtra("duplicate", false));
        return true;
    }

    /**
     * Holds the API 26 calls; reached only after the SDK check.
     */
    private static class Api26 {
        static boolean request(Context context, Intent target, Bitmap icon) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager == null || !manager.isRequestPinShortcutSupported()) return false;
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, ID)
                    .setShortLabel(LABEL)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(target)
                    .build();
            // No success callback is given; the result only says whether the launcher accepted the
            // request.
            return manager.requestPinShortcut(shortcut, null);
        }
    }
}
