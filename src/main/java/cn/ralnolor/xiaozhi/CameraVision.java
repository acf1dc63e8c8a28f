/*
 * Runs one photo recognition at a time against the vision service named in the server config.
 * configure stores its HTTPS URL and token. start records the prompt and callback, makes this
 * instance the static current one under a fresh request id, opens CaptureActivity and arms a
 * 65-second timeout. photo uploads the JPEG and posts the reply text back to the main thread. Each
 * outcome goes through finish, which hands the result to the callback once and, through clear,
 * cancels the timeout and upload, frees current and closes the capture screen.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class CameraVision {
    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String url = "", token = "", question, request = "";
    private McpHandler.Done done;
    CaptureActivity screen;
    /**
     * The single active instance in the app; busy and claim read it, and clear resets it.
     */
    private static CameraVision current;
    private Call upload;

    CameraVision(Context context) {
        this.context = context;
    }

    void configure(JSONObject ota) {
        // Cleared first, so a config without a valid vision entry turns off recognition set up by
        // an earlier config.
        url = "";
        token = "";
        JSONObject vision = ota == null ? null : ota.optJSONObject("capabilities");
        if (vision != null) vision = vision.optJSONObject("vision");
        if (vision == null) return;
        String value = vision.optString("url");
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null) return;
        // 只接受带主机名且不含用户信息的 HTTPS 地址。
        url = value;
        token = vision.optString("token");
    }

    static boolean busy() { return current != null; }
    static CameraVision claim(String request) {
        // Only a caller holding the current request id gets the instance, so a screen left from an
        // older request gets null.
        return current != null && current.request.equals(request) ? current : null;
    }

    void start(String prompt, McpHandler.Done done) throws Exception {
        PhonePeople.permission(context, Manifest.permission.CAMERA, "相机（拍照识物）");
        if (url.isEmpty()) throw new IllegalArgumentException("当前小智服务未提供视觉接口。请在小智控制台启用视觉能力后重新连接，不能仅靠打开相机完成识别");
        if (current != null) throw new IllegalArgumentException("正在拍照识别，请稍候");
        // current is set before the activity opens, so the new screen can find it through claim.
        question = prompt; this.done = done; request = UUID.randomUUID().toString(); current = this;
        try {
            context.startActivity(new Intent(context, CaptureActivity.class).putExtra("request", request)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ui.postDelayed(timeout, 65_000);
        } catch (Exception e) { clear(); throw new IllegalArgumentException("无法打开拍照页，请允许语麦后台弹出界面，或先回到语麦再试"); }
    }

    /**
     * Kept as one Runnable so clear can remove exactly this posted timeout.
     */
    private final Runnable timeout = () -> fail("拍照识别超时，请重新对准物体再试");
    void photo(byte[] bytes) {
        if (current != this || done == null) return;
        // Kept so the callbacks drop their result if this instance has since started a new
        // request.
        String myRequest = request;
        SharedPreferences prefs = context.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE);
        // A new client is built for each upload with redirects off; both callbacks evict its
        // connections and shut its dispatcher down afterwards.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false).build();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("question", question)
                .addFormDataPart("file", "camera.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), bytes)).build();
        Request.Builder request = new Request.Builder().url(url).post(body)
                .header("Device-Id", prefs.getString("device", ""))
                .header("Client-Id", prefs.getString("client", ""));
        if (!token.isEmpty()) request.header("Authorization", "Bearer " + token);
        upload = client.newCall(request.build());
        upload.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back off the main thread, so results are posted to ui, where finish
                // and clear run.
                ui.post(() -> { if (CameraVision.this.request.equals(myRequest)) fail("识别请求失败，请检查网络后重试"); });
                client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown();
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) throw new IOException();
                    // 识别结果最多读取 64KB。
                    InputStream input = r.body().byteStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // A body over the limit throws and ends in the catch below with a failure
                        // message.
                        if (output.size() + read > 64 * 1024) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    String text = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
                    if (text.isEmpty()) throw new IOException();
                    ui.post(() -> {
                        if (!CameraVision.this.request.equals(myRequest)) return;
                        try { finish(new JSONObject().put("recognition", text).put("source", "xiaozhi_vision"), false); }
                        catch (Exception ignored) { fail("识别结果无法读取"); }
                    });
                } catch (Exception e) {
                    ui.post(() -> { if (CameraVision.this.request.equals(myRequest)) fail("视觉服务没有返回有效结果，请检查控制台视觉配置"); });
                } finally {
                    client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown();
                }
            }
        });
    }

    void fail(String text) { try { finish(new JSONObject().put("error", text), true); } catch (Exception ignored) {} }
    private void finish(JSONObject value, boolean error) {
        if (current != this || done == null) return;
        // done is copied before clear nulls it, and clear runs first so the callback sees current
        // already free.
        McpHandler.Done target = done; clear(); target.finish(value, error);
    }
    void close() { if (current == this) clear(); }
    private void clear() {
        done = null; ui.removeCallbacks(timeout);
        // A cancelled call still reaches onFailure, but finish then returns early because current
        // is no longer this.
        if (upload != null) upload.cancel(); upload = null;
        if (current == this) current = null;
        // screen is nulled before the activity is finished, so a call back into clear does not
        // finish it a second time.
        if (screen != null) { CaptureActivity target = screen; screen = null; target.finish(); }
    }
}
