/*
 * Reads and changes a few device settings (Wi-Fi, Bluetooth, auto-rotation, screen timeout and the
 * torch) and reports them as JSON. status only reads, while change dispatches on the setting name.
 * Rotation and timeout go through write, which needs the write-settings grant and checks the value
 * by reading it back. Any refusal, missing permission or unsupported Android version ends in
 * IllegalArgumentException with a message for the user.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

final class PhoneSettings {
    static JSONObject status(Context context) throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Missing settings fall back to rotation off and a 30000 ms timeout. Milliseconds are
        // divided by 1000, so 30000 reports 30 seconds.
        JSONObject value = new JSONObject().put("wifi_enabled", wifi != null && wifi.isWifiEnabled())
            .put("auto_rotation", Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
            .put("screen_timeout_seconds", Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 30000) / 1000);
        // Bluetooth state is left out from API 31 on, matching change, which refuses Bluetooth
        // there.
        if (Build.VERSION.SDK_INT < 31) {
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            value.put("bluetooth_enabled", bluetooth != null && bluetooth.isEnabled());
        }
        return value;
    }

    static JSONObject change(Context context, String setting, JSONObject request) throws Exception {
        // Screen timeout is handled first because it takes "seconds" and no "enabled" flag; 60
        // seconds is stored as 60000 ms.
        if ("screen_timeout".equals(setting)) {
            int seconds = PhoneTools.integer(request, "seconds", 15, 1800);
            write(context, Settings.System.SCREEN_OFF_TIMEOUT, seconds * 1000);
            return new JSONObject().put("screen_timeout_seconds", seconds);
        }
        // org.json's get throws when the key is missing, and the instanceof check rejects strings
        // such as "true".
        Object enabledValue = request.get("enabled");
        if (!(enabledValue instanceof Boolean)) throw new IllegalArgumentException("enabled需要布尔值");
        boolean enabled = (Boolean) enabledValue;
        switch (setting) {
            case "wifi":
                if (Build.VERSION.SDK_INT >= 29)
                    throw new IllegalArgumentException("此Android版本不允许普通应用直接开关Wi-Fi，请使用系统快捷设置");
                if (!((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled))
                    throw new IllegalArgumentException("系统未接受Wi-Fi开关请求");
                break;
            case "bluetooth":
                if (Build.VERSION.SDK_INT >= 31) throw new IllegalArgumentException("此Android版本请通过系统快捷设置操作蓝牙");

                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                if (bluetooth == null) throw new IllegalArgumentException("手机没有可用蓝牙适配器");
                // enable or disable is called only when the state differs, so asking for the
                // current state succeeds without a system call.
                if (bluetooth.isEnabled() != enabled &&
                    !(enabled ? bluetooth.enable() : bluetooth.disable()))
                    throw new IllegalArgumentException("系统未接受蓝牙开关请求");
                break;
            case "rotation":
                write(context, Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
                break;
            case "torch":
                if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    throw new IllegalArgumentException("请先在语麦权限设置中允许「手电筒相机权限」");
                CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String chosen = null;
                // If no rear camera has a flash, the last flash-capable camera in the list is
                // used.
                for (String id : cameras.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameras.getCameraCharacteristics(id);
                    if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        // Prefer the rear torch when several cameras advertise flash.
                        if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(
                            characteristics.get(CameraCharacteristics.LENS_FACING))) {
                            chosen = id;
                            break;
                        }
                        chosen = id;
                    }
                }
                if (chosen == null) throw new IllegalArgumentException("手机未提供可用闪光灯");
                cameras.setTorchMode(chosen, enabled);
                break;
            default: throw new IllegalArgumentException("不支持的系统设置");
        }
        // Only the submission of the request is reported, not the final state.
        return new JSONObject().put("setting", setting).put("enabled_requested", enabled)
            .put("status", "request_submitted");
    }

    private static void write(Context context, String key, int value) throws Exception {
        if (!Settings.System.canWrite(context)) throw new IllegalArgumentException("请先在语麦权限设置中允许修改系统设置");
        // Reading back with default -1 catches a put that reports success but does not store the
        // value. Every value written here is zero or more, so -1 never matches.
        if (!Settings.System.putInt(context.getContentResolver(), key, value) ||
            Settings.System.getInt(context.getContentResolver(), key, -1) != value)
            throw new IllegalArgumentException("系统没有接受设置");
    }
}
