/*
 * Finds another app's active media session and drives it through MediaController transport
 * controls. controller picks the session, and each public method reads its PlaybackState. Before a
 * command is sent, require checks the advertised action bits and throws IllegalArgumentException
 * with a user-facing message when a bit is missing. The search and control results only report
 * that a request was submitted, not that playback changed.
 */
package cn.ralnolor.xiaozhi;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.List;

import org.json.JSONObject;

final class MusicApps {
    private final Context context;

    MusicApps(Context context) {
        this.context = context;
    }

    /**
     * Picks the session. This app's own package and AmapLinks.PACKAGE are skipped, and when the
     * "music" preferences name a preferred_app, only that package counts. Sessions without a
     * PlaybackState are ignored. The first playing session wins; otherwise the first remaining
     * candidate in list order is used. Example: [A paused, B playing] returns B, and [A paused, C
     * paused] returns A.
     */
    private MediaController controller() {
        MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        List<MediaController> sessions;
        try {
            sessions = manager.getActiveSessions(new ComponentName(context, MusicAccess.class));
        } catch (SecurityException error) {
            throw new IllegalArgumentException("请先在语麦的权限设置中允许「音乐控制权限」，然后打开音乐应用播放一次");
        }
        String preferredPackage = context.getSharedPreferences("music", Context.MODE_PRIVATE)
                .getString("preferred_app", "");
        MediaController fallback = null;
        for (MediaController candidate : sessions) {
            if (context.getPackageName().equals(candidate.getPackageName())) continue;
            if (AmapLinks.PACKAGE.equals(candidate.getPackageName())) continue;
            if (!preferredPackage.isEmpty() && !preferredPackage.equals(candidate.getPackageName())) continue;
            PlaybackState state = candidate.getPlaybackState();
            if (state == null) continue;
            if (state.getState() == PlaybackState.STATE_PLAYING) return candidate;
            if (fallback == null) fallback = candidate;
        }
        if (fallback != null) return fallback;
        throw new IllegalArgumentException("音乐应用尚未提供播放会话，请先打开手机里的「音乐」并播放一次歌曲");
    }

    /**
     * When metadata is null, title and artist are empty strings. supports_search tells callers
     * whether a search request would pass require.
     */
    JSONObject status() throws Exception {
        MediaController controller = controller();
        PlaybackState state = controller.getPlaybackState();
        MediaMetadata metadata = controller.getMetadata();
        return new JSONObject()
                .put("package", controller.getPackageName())
                .put("playing", state != null && state.getState() == PlaybackState.STATE_PLAYING)
                .put("title", metadata == null ? "" : metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
                .put("artist", metadata == null ? "" : metadata.getString(MediaMetadata.METADATA_KEY_ARTIST))
                .put("supports_search", state != null && (state.getActions() & PlaybackState.ACTION_PLAY_FROM_SEARCH) != 0);
    }

    JSONObject search(String title, String artist) throws Exception {
        MediaController controller = controller();
        PlaybackState state = controller.getPlaybackState();
        // Title and artist are joined by a space and trimmed. So ("", "") gives an empty query,
        // and ("", "Jay") gives "Jay".
        String query = (title + " " + artist).trim();
        if (query.isEmpty()) {
            // With no query, a session that is already playing is left as it is and its status is
            // returned; otherwise a plain play command is sent.
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                return status();
            } else {
                require(state, PlaybackState.ACTION_PLAY);
                controller.getTransportControls().play();
            }
        } else {
            require(state, PlaybackState.ACTION_PLAY_FROM_SEARCH);
            Bundle extras = new Bundle();
            extras.putString(MediaStore.EXTRA_MEDIA_TITLE, title);
            extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, artist);
            // An empty title marks the request as an artist search; otherwise it is a song search.
            extras.putString(
                    MediaStore.EXTRA_MEDIA_FOCUS,
                    title.isEmpty() ? MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE : MediaStore.Audio.Media.ENTRY_CONTENT_TYPE
            );
            controller.getTransportControls().playFromSearch(query, extras);
        }
        return new JSONObject()
                .put("status", "request_submitted")
                .put("package", controller.getPackageName())
                .put("query", query)
                .put("message", "已向音乐应用提交播放请求。请调用get_app_status核实歌名及播放状态；本结果不能证明已播放目标歌曲。");
    }

    JSONObject control(String action) throws Exception {
        MediaController controller = controller();
        PlaybackState state = controller.getPlaybackState();
        switch (action) {
            case "pause":
                require(state, PlaybackState.ACTION_PAUSE);
                controller.getTransportControls().pause();
                break;
            case "resume":
                require(state, PlaybackState.ACTION_PLAY);
                controller.getTransportControls().play();
                break;
            case "stop":
                require(state, PlaybackState.ACTION_STOP);
                controller.getTransportControls().stop();
                break;
            case "next":
                require(state, PlaybackState.ACTION_SKIP_TO_NEXT);
                controller.getTransportControls().skipToNext();
                break;
            default:
                throw new IllegalArgumentException("不支持的音乐控制动作");
        }
        return new JSONObject().put("status", "request_submitted").put("action", action);
    }

    /**
     * Unlike control, a missing state or a missing pause action is a silent no-op. controller
     * itself can still throw when no session is found.
     */
    void pauseIfPlaying() {
        MediaController controller = controller();
        PlaybackState state = controller.getPlaybackState();
        if (state == null || state.getState() != PlaybackState.STATE_PLAYING) return;
        if ((state.getActions() & PlaybackState.ACTION_PAUSE) == 0) return;
        controller.getTransportControls().pause();
    }

    private static void require(PlaybackState state, long action) {
        if (state == null || (state.getActions() & action) == 0) {
            throw new IllegalArgumentException("这个音乐应用未提供所需控制接口，可使用应用歌单或语麦本地歌曲");
        }
    }
}
