/*
 * Static helpers over the local song list, a JSONArray of {uri, name} objects. find picks one
 * index by loose name matching, and add appends a song with de-duplication and a size cap.
 */
package cn.ralnolor.xiaozhi;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicLibrary {
    /**
     * Title and artist are both matched as substrings of the normalized file name, and an empty
     * part matches everything. An empty list throws before the no-query case can return 0. Two or
     * more matches throw instead of guessing.
     */
    static int find(JSONArray songs, String title, String artist) throws Exception {
        String target = normalize(title);
        String artistName = normalize(artist);
        if (songs.length() == 0) throw new IllegalArgumentException("请先在「音乐」里添加本地歌曲");
        if (target.isEmpty() && artistName.isEmpty()) return 0;
        int result = -1;
        for (int index = 0; index < songs.length(); ++index) {
            String name = normalize(songs.getJSONObject(index).getString("name"));
            if ((target.isEmpty() || name.contains(target)) && name.contains(artistName)) {
                if (result >= 0) throw new IllegalArgumentException("有多首歌曲符合，请先查看本地歌单并指定完整文件名");
                result = index;
            }
        }
        if (result < 0) throw new IllegalArgumentException("本地没有找到这首歌；可改用手机音乐应用搜索");
        return result;
    }

    static JSONArray add(JSONArray songs, String uri, String name) throws Exception {
        for (int index = 0; index < songs.length(); ++index) {
            if (uri.equals(songs.getJSONObject(index).getString("uri"))) return songs;
        }
        if (songs.length() >= 200) throw new IllegalArgumentException("本地歌单已达到200首上限");
        return songs.put(new JSONObject().put("uri", uri).put("name", name));
    }

    /**
     * Lowercases, drops a trailing extension of 2 to 5 characters, and removes whitespace and
     * 《》·_-. For example, "My Song.mp3" becomes "mysong".
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replaceFirst("\\.[a-z0-9]{2,5}$", "")
                .replaceAll("[\\s《》·_-]", "");
    }
}
