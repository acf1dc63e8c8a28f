/*
 * Prepares a Wi-Fi computer search from Android state and runs it through WifiDiscoveryCore. It
 * reads the saved computer from private preferences and the phone's address and subnet broadcast
 * address from DHCP info, then turns any startup failure into a Result carrying a user-facing
 * error.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

final class WifiDiscovery {
    /**
     * Volatile so a value written on one thread is seen by others.
     */
    static volatile String lastDiagnostic = "尚未搜索电脑";

    static WifiSavedComputer saved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("wifi_remote", Context.MODE_PRIVATE);
        // Missing keys come back as empty strings before being handed to WifiSavedComputer.from.
        return WifiSavedComputer.from(prefs.getString("host", ""), prefs.getString("name", ""),
                prefs.getString("pin", ""), prefs.getString("token", ""));
    }

    static WifiDiscoveryCore.Result search(Context context, WifiDiscoveryCore.Cancellation cancellation) {
        String local = ""; String network = null;
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = manager == null ? null : manager.getDhcpInfo();
            if (dhcp != null) {
                if (dhcp.ipAddress != 0) local = ipv4(dhcp.ipAddress);
                if (dhcp.netmask != 0) network = ipv4((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
            }
        } catch (Exception ignored) {}
        WifiDiscoveryCore.Result result;
        try {
            result = WifiDiscoveryCore.search(new WifiDiscoveryCore.Udp(),
                    () -> SystemClock.elapsedRealtime(), cancellation, network, saved(context));
        } catch (SecurityException unauthorized) {
            result = new WifiDiscoveryCore.Result();
            result.error = "系统未允许网络搜索，请检查语麦权限。";
        } catch (Exception unavailable) {
            result = new WifiDiscoveryCore.Result();
            result.error = "无法启动网络搜索，请确认手机已连接 Wi-Fi。";
        }
        // Set on every path, including both error results.
        result.localAddress = local;
        return result;
    }

    private static String ipv4(int value) {
        // DhcpInfo stores the address with the first octet in the lowest byte, so octets are
        // printed from the low byte upward.
        return (value & 0xff) + "." + ((value >>> 8) & 0xff) + "." + ((value >>> 16) & 0xff) + "." + ((value >>> 24) & 0xff);
    }
}
