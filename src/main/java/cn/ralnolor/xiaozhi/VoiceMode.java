/*
 * Reads and writes the "background_mode" flag in the private "app" preferences; it defaults to
 * true when unset, and choose saves asynchronously with apply.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;

/** Shared user-controlled background-voice preference. */
final class VoiceMode {
    static boolean background(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("background_mode", true);
    }
    static void choose(Context context, boolean value) {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("background_mode", value).apply();
    }
}
