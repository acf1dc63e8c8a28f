/*
 * Plays songs the user picked from device storage with MediaPlayer and keeps the song list as JSON
 * in the "music" preferences. Voice commands do not start sound directly: prepare or
 * control("resume") only records pending or pendingResume, and startPending carries out the
 * request later. silenceForSpeech pauses without losing that request. play loads asynchronously,
 * and the prepared callback calls startPrepared, which needs audio focus before starting. stop
 * releases the player and resets all playback state, and listener receives user-facing status
 * text.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneMusic {
    interface Listener {
        void status(String text);
    }

    private final Context context;
    private final Listener listener;
    private final SharedPreferences preferences;
    private final AudioManager audio;
    private MediaPlayer player;
    private boolean prepared;
    private boolean playing;
    private int selected = -1;
    private int pending = -1;
    private boolean pendingResume;
    /**
     * Audio focus loss values are negative, so any loss pauses playback, including a transient
     * loss or a request to duck.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change <= 0) pause();
    };

    PhoneMusic(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        preferences = context.getSharedPreferences("music", Context.MODE_PRIVATE);
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    JSONArray songs() throws Exception {
        try {
            return new JSONArray(preferences.getString("songs", "[]"));
        } catch (Exception error) {
            throw new IllegalArgumentException("本地歌单无法读取，请重新添加歌曲");
        }
    }

    void add(Uri uri, int flags) throws Exception {
        // Only content URIs are accepted, since a persistable permission is taken on them. The
        // display name falls back to a default label when the provider gives none.
        if (!"content".equals(uri.getScheme())) throw new IllegalArgumentException("请选择系统文件列表里的歌曲");
        String name = "本地歌曲";
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        }
        // Only the read bit of the incoming grant flags is persisted.
        context.getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        JSONArray songs = MusicLibrary.add(songs(), uri.toString(), name);
        if (!preferences.edit().putString("songs", songs.toString()).commit()) {
            throw new IllegalArgumentException("无法保存本地歌单");
        }
    }

    JSONObject list() throws Exception {
        JSONArray names = new JSONArray();
        JSONArray songs = songs();
        for (int index = 0; index < songs.length(); ++index) names.put(songs.getJSONObject(index).getString("name"));
        return new JSONObject().put("songs", names).put("source", "用户选择的手机或存储卡文件");
    }

    JSONObject prepare(String title, String artist) throws Exception {
        pending = MusicLibrary.find(songs(), title, artist);
        pendingResume = false;
        return new JSONObject()
                .put("status", "prepared")
                .put("song", songs().getJSONObject(pending).getString("name"))
                .put("message", "已准备在本轮语音回复结束后播放；可以点「音乐 → 执行待播放歌曲」。");
    }

    JSONObject control(String action) throws Exception {
        switch (action) {
            case "pause":
                pause();
                return new JSONObject().put("status", "paused");
            case "stop":
                stop();
                return new JSONObject().put("status", "stopped");
            case "resume":
                // Resume is only queued. It needs a player that has finished preparing, and it
                // clears any queued song so that startPending resumes rather than restarting.
                if (!prepared || player == null) throw new IllegalArgumentException("当前没有可继续播放的歌曲");
                pending = -1;
                pendingResume = true;
                return new JSONObject()
                        .put("status", "prepared")
                        .put("message", "本轮语音回复结束后继续播放本地歌曲");
            default:
                throw new IllegalArgumentException("音乐操作应为pause、resume或stop");
        }
    }

    /**
     * Clears the queue before acting, so a failure does not leave it set. A queued song takes
     * priority over a queued resume, and open failures are reported through listener instead of
     * thrown.
     */
    void startPending() {
        int song = pending;
        boolean resume = pendingResume;
        pending = -1;
        pendingResume = false;
        if (song >= 0) {
            try {
                play(song);
            } catch (Exception error) {
                listener.status("歌曲打开失败，请确认存储卡已插入并重新添加歌曲");
            }
        } else if (resume) {
            startPrepared();
        }
    }

    boolean hasPending() {
        return pending >= 0 || pendingResume;
    }

    /**
     * The song is looked up before stop, so a bad index throws while current playback continues.
     * Each callback compares source with player, so events from a released earlier player are
     * ignored. A setup failure stops everything and rethrows.
     */
    void play(int index) throws Exception {
        JSONObject song = songs().getJSONObject(index);
        stop();
        selected = index;
        player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(context, Uri.parse(song.getString("uri")));
            player.setOnPreparedListener(source -> {
                if (player != source) return;
                prepared = true;
                startPrepared();
            });
            player.setOnCompletionListener(source -> {
                if (player != source) return;
                playing = false;
                audio.abandonAudioFocus(focus);
                listener.status("歌曲播放完毕");
            });
            player.setOnErrorListener((source, what, extra) -> {
                if (player == source) {
                    stop();
                    listener.status("歌曲无法播放，文件可能已移除或格式不受手机支持");
                }
                return true;
            });
            player.prepareAsync();
            listener.status("正在载入 " + song.getString("name"));
        } catch (Exception error) {
            stop();
            throw error;
        }
    }

    /**
     * Does nothing until preparation has finished. If focus is refused, the player stays prepared
     * but silent. Any failure in start, or in looking up the song name, stops everything.
     */
    private void startPrepared() {
        if (!prepared || player == null) return;
        if (audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            listener.status("暂时无法取得播放音频的权限，请稍后重试");
            return;
        }
        try {
            player.start();
            playing = true;
            listener.status("正在播放 " + songs().getJSONObject(selected).getString("name"));
        } catch (Exception error) {
            stop();
            listener.status("音乐播放失败，请重新选择歌曲");
        }
    }

    void pause() {
        pending = -1;
        pendingResume = false;
        // A player that is still loading is not paused but stopped, which cancels the load. Focus
        // is abandoned in every case.
        if (player != null && !prepared) {
            stop();
            return;
        }
        if (playing && player != null) {
            player.pause();
            playing = false;
            listener.status("音乐已暂停");
        }
        audio.abandonAudioFocus(focus);
    }

    /**
     * pause clears the queue, so the queued song or resume is saved and restored around it. The
     * request survives the speech, and startPending can run it afterwards.
     */
    void silenceForSpeech() {
        int savedSong = pending;
        boolean savedResume = pendingResume;
        pause();
        pending = savedSong;
        pendingResume = savedResume;
    }

    void stop() {
        pending = -1;
        pendingResume = false;
        prepared = false;
        playing = false;
        selected = -1;
        // player is cleared before release, so callbacks from the old player fail the source
        // check.
        MediaPlayer old = player;
        player = null;
        if (old != null) old.release();
        audio.abandonAudioFocus(focus);
    }
}
