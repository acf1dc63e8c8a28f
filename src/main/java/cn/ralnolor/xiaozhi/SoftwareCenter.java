/*
 * Finds, downloads and installs APK files through dialogs, using the system DownloadManager and a
 * small JSON history kept in private preferences. show is the entry point. It offers a web search,
 * a download form that passes a checked HTTPS address to download, a list built by recent and
 * status, and a document picker whose result returns through result under request code 12.
 * download queues the file into the app's external Downloads folder and appends an
 * id/title/url/file record, which status and recent later look up in DownloadManager by id.
 * install checks the finished file before handing a content Uri to installer, which may instead
 * open the unknown-sources setting.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class SoftwareCenter {
    /**
     * In the shown code this store holds only the "entries" key, a JSON array string of download
     * records.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("software", Context.MODE_PRIVATE);
    }

    private static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static Intent search(String query) {
        // Trimming before the 1 to 100 length check rejects whitespace-only names.
        String value = query.trim();
        if (value.isEmpty() || value.length() > 100) {
            throw new IllegalArgumentException("请说明要找的软件名称");
        }
        // Fixed search words are appended to the name, and Uri.encode turns the whole text into a
        // single q parameter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bing.com/search?q="
            + Uri.encode(value + " 官方网站 安卓下载")));
    }

    static String url(String raw) {
        Uri uri = Uri.parse(raw.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || raw.length() > 4096) {
            throw new IllegalArgumentException("请提供从软件官网实际取得的完整HTTPS安装包地址，不要填搜索结果或猜测的链接");
        }
        // The normalized string returned here is what download stores and compares as the
        // duplicate key.
        return uri.toString();
    }

    private static JSONArray entries(Context context) throws Exception {
        // A missing key reads as an empty array. A malformed stored string makes JSONArray throw,
        // which the dialogs show as a generic error.
        return new JSONArray(prefs(context).getString("entries", "[]"));
    }

    static JSONObject download(Context context, String title, String raw) throws Exception {
        String url = url(raw);
        String label = title.trim();
        if (label.isEmpty() || label.length() > 80) {
            throw new IllegalArgumentException("请输入软件名称");
        }
        JSONArray old = entries(context);
        // Records are scanned newest first. The first record with the same URL whose download is
        // pending, running, paused or downloaded is returned instead of queuing again. Failed or
        // missing matches fall through to a fresh download.
        for (int index = old.length() - 1; index >= 0; index--) {
            JSONObject item = old.getJSONObject(index);
            if (url.equals(item.optString("url"))) {
                JSONObject status = status(context, item.getString("id"));
                if (status.optString("status").matches("pending|running|paused|downloaded")) return status;
            }
        }
        // A random name keeps repeated downloads of one URL from overwriting each other, and
        // install rebuilds the path from this stored name.
        String file = "software-" + UUID.randomUUID() + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
            .setTitle(label)
            .setDescription("来源需自行核对；下载完成后由系统确认安装")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, file);
        request.addRequestHeader("Referer", "https://" + Uri.parse(url).getHost() + "/");
        long id = manager(context).enqueue(request);
        JSONArray next = new JSONArray();
        // At most the 11 newest old records are kept, so the history never exceeds 12. For
        // example, with 15 old records copying starts at index 4, which keeps 11 records, and the
        // new one makes 12.
        for (int index = Math.max(0, old.length() - 11); index < old.length(); index++) next.put(old.get(index));
        next.put(new JSONObject().put("id", Long.toString(id)).put("title", label).put("url", url).put("file", file));
        // commit writes synchronously and reports failure. The enqueue has already happened, so
        // the message says the download continues without a record.
        if (!prefs(context).edit().putString("entries", next.toString()).commit()) {
            throw new IllegalArgumentException("下载已交给系统，但记录保存失败，请从系统下载通知查看");
        }
        return status(context, Long.toString(id));
    }

    private static JSONObject entry(Context context, String id) throws Exception {
        JSONArray items = entries(context);
        if (items.length() == 0) throw new IllegalArgumentException("语麦还没有下载记录");
        // A null or empty id selects the newest record. An empty history throws before either
        // lookup.
        if (id == null || id.isEmpty()) return items.getJSONObject(items.length() - 1);
        for (int index = 0; index < items.length(); index++) {
            if (id.equals(items.getJSONObject(index).optString("id"))) return items.getJSONObject(index);
        }
        throw new IllegalArgumentException("没有这个下载记录，请先查看最近下载");
    }

    static JSONObject status(Context context, String id) throws Exception {
        JSONObject item = entry(context, id);
        JSONObject result = new JSONObject().put("download_id", item.getString("id")).put("title", item.getString("title"));
        // Ids are stored as strings and parsed back to long for the query. A null or empty cursor,
        // for example after the download was removed from DownloadManager, yields "missing".
        try (Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(Long.parseLong(item.getString("id"))))) {
            if (cursor == null || !cursor.moveToFirst()) return result.put("status", "missing");
            int code = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Any code other than the four listed, including STATUS_FAILED, maps to "failed".
            String state = code == DownloadManager.STATUS_SUCCESSFUL ? "downloaded"
                : code == DownloadManager.STATUS_RUNNING ? "running"
                : code == DownloadManager.STATUS_PENDING ? "pending"
                : code == DownloadManager.STATUS_PAUSED ? "paused" : "failed";
            return result.put("status", state)
                .put("bytes", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
                .put("total", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))
                .put("reason", cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)))
                .put("message", "下载完成不代表已安装或来源可信，需检查完整APK并由系统确认安装");
        }
    }

    static JSONObject recent(Context context) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray items = entries(context);
        // The list is built newest first, with one DownloadManager query per record. An exception
        // from any single record aborts the whole list.
        for (int index = items.length() - 1; index >= 0; index--) {
            result.put(status(context, items.getJSONObject(index).getString("id")));
        }
        return new JSONObject().put("downloads", result);
    }

    static Intent install(Context context, String id) throws Exception {
        JSONObject item = entry(context, id);
        // A null id means the newest record. Only a "downloaded" status lets the checks below run.
        if (!"downloaded".equals(status(context, item.getString("id")).optString("status"))) {
            throw new IllegalArgumentException("请先等待安装包下载完成");
        }
        // This path matches setDestinationInExternalFilesDir in download: the same directory type
        // plus the stored file name.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getString("file"));
        Set<String> architectures = new HashSet<>();
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            // The 2097152-byte (2 MiB) cap is checked twice. The declared size may be -1 when
            // unknown, so the copy loop enforces the same limit on the bytes actually read.
            if (manifest == null || manifest.getSize() > 2097152) throw new IllegalArgumentException("安装包清单无效");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(manifest)) {
                int read; byte[] buffer = new byte[4096];
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 2097152) throw new IllegalArgumentException("安装包清单过大");
                    output.write(buffer, 0, read);
                }
            }
            // The parsed value is compared with the running API level, and a larger value stops
            // the install with a message naming both levels.
            int minimum = ApkManifest.minimum(output.toByteArray());
            if (minimum > Build.VERSION.SDK_INT) {
                throw new IllegalArgumentException("这个安装包要求Android API " + minimum + "，当前手机为API "
                    + Build.VERSION.SDK_INT + "（Android " + Build.VERSION.RELEASE + "），请寻找兼容旧版；不要卸载现有应用");
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // Counting stops a pathological archive at 50000 entries before the whole listing is
            // walked.
            for (int count = 0; entries.hasMoreElements(); count++) {
                if (count >= 50000) throw new IllegalArgumentException("安装包文件数量异常");
                String name = entries.nextElement().getName();
                // Only paths with exactly three segments count. "lib/arm64-v8a/libx.so" adds
                // arm64-v8a, while "lib/arm64-v8a/sub/libx.so" is ignored.
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    String[] parts = name.split("/");
                    if (parts.length == 3) architectures.add(parts[1]);
                }
            }
        }
        // An APK without native libraries skips this check. Otherwise at least one of the device's
        // supported ABIs must appear among the folder names.
        if (!architectures.isEmpty()) {
            boolean compatible = false;
            for (String abi : Build.SUPPORTED_ABIS) compatible |= architectures.contains(abi);
            if (!compatible) throw new IllegalArgumentException("这个APK的处理器架构不适配手机，请找匹配32/64位系统的完整包");
        }
        // A null result means the package manager cannot parse the file as a package, for example
        // when the server returned a web page.
        if (context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0) == null) {
            throw new IllegalArgumentException("下载结果不是有效的标准APK，可能是网页或分包，请到官网重新取得完整APK");
        }
        // The content Uri comes from DownloadManager rather than the file path, so the installer
        // receives a Uri it can be granted read access to.
        Uri uri = manager(context).getUriForDownloadedFile(Long.parseLong(item.getString("id")));
        if (uri == null) throw new IllegalArgumentException("下载文件已丢失");
        return installer(context, uri);
    }

    private static Intent installer(Context context, Uri uri) {
        // On API 26 and later, without permission to request installs, the settings screen for
        // this package is returned instead. The user must then start the install again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("APK", uri));
        return intent;
    }

    /**
     * Request code 12 matches the picker in show. The method returns true whenever it consumes
     * that code, even on cancel or error. A picked document goes straight to installer without
     * install's checks.
     */
    static boolean result(Activity activity, int request, int result, Intent data) {
        if (request != 12) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                activity.startActivity(installer(activity, data.getData()));
            } catch (Exception error) {
                error(activity, error);
            }
        }
        return true;
    }

    static void show(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle("软件 · 搜索与安装")
            .setItems(new String[] {"搜索软件官网", "从官网HTTPS下载地址下载APK", "最近下载 / 安装", "打开本地APK安装"}, (dialog, choice) -> {
                // Choice indexes follow the item order above. The final else sends any other index
                // to the document picker.
                if (choice == 0) {
                    EditText input = new EditText(activity);
                    input.setHint("输入软件名称");
                    new AlertDialog.Builder(activity).setTitle("搜索软件官网").setView(input)
                        .setPositiveButton("搜索", (searchDialog, searchChoice) -> {
                            try { activity.startActivity(search(input.getText().toString())); }
                            catch (Exception error) { error(activity, error); }
                        }).setNegativeButton("取消", null).show();
                } else if (choice == 1) {
                    downloadDialog(activity);
                } else if (choice == 2) {
                    downloads(activity);
                } else {
                    try {
                        // The picked APK comes back through result, which the activity must
                        // forward its results to.
                        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.android.package-archive"), 12);
                    } catch (Exception error) { error(activity, error); }
                }
            }).setNegativeButton("关闭", null).show();
    }

    private static void downloadDialog(Activity activity) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(24, 8, 24, 8);
        EditText title = new EditText(activity);
        title.setHint("软件名称");
        title.setSingleLine(true);
        form.addView(title);
        EditText url = new EditText(activity);
        url.setHint("官网提供的完整HTTPS下载地址");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(url);
        new AlertDialog.Builder(activity).setTitle("下载标准APK").setView(form)
            .setMessage("先在浏览器核对官网和安卓版本要求。此入口不自动判断某个域名是否属于官方。")
            .setPositiveButton("下载", (dialog, choice) -> {
                // The list is reopened only after the download is queued and recorded, so the new
                // entry appears in it.
                try { download(activity, title.getText().toString(), url.getText().toString()); downloads(activity); }
                catch (Exception error) { error(activity, error); }
            }).setNegativeButton("取消", null).show();
    }

    private static String readable(JSONObject item) {
        String state = item.optString("status");
        // Any status outside the five named ones, including "failed", shows the failure label.
        String label = state.equals("downloaded") ? "下载完成"
            : state.equals("running") ? "正在下载" : state.equals("pending") ? "等待下载"
            : state.equals("paused") ? "已暂停" : state.equals("missing") ? "文件已移除" : "下载失败";
        long total = item.optLong("total", -1);
        // The size is shown only when total is positive, in MiB with one decimal. For example,
        // 5242880 of 10485760 bytes shows "5.0 / 10.0 MB".
        return item.optString("title") + " · " + label + (total > 0
            ? String.format(Locale.ROOT, "  %.1f / %.1f MB", item.optLong("bytes") / 1048576.0, total / 1048576.0) : "");
    }

    private static void downloads(Activity activity) {
        try {
            JSONArray downloads = recent(activity).getJSONArray("downloads");
            if (downloads.length() == 0) throw new IllegalArgumentException("还没有下载记录");
            String[] labels = new String[downloads.length()];
            for (int index = 0; index < labels.length; index++) labels[index] = readable(downloads.getJSONObject(index));
            new AlertDialog.Builder(activity).setTitle("最近下载 · 点选安装")
                .setItems(labels, (dialog, choice) -> {
                    // Label positions follow recent's newest-first order, so the tapped index maps
                    // straight to that record's download_id.
                    try { activity.startActivity(install(activity, downloads.getJSONObject(choice).getString("download_id"))); }
                    catch (Exception error) { error(activity, error); }
                }).setPositiveButton("刷新", (dialog, choice) -> downloads(activity)).setNegativeButton("关闭", null).show();
        } catch (Exception error) { error(activity, error); }
    }

    private static void error(Activity activity, Exception error) {
        // Only IllegalArgumentException messages are shown as they stand. Any other exception gets
        // a generic hint about the network, the download manager and storage.
        new AlertDialog.Builder(activity).setTitle("操作未完成")
            .setMessage(error instanceof IllegalArgumentException ? error.getMessage()
                : "请检查网络、下载管理器和存储空间，系统安装仍需本人确认")
            .setPositiveButton("知道了", null).show();
    }

}
