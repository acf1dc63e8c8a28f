/*
 * Shows a live camera preview, then takes one JPEG, turns it upright and passes it to the
 * CameraVision request named by the intent's "request" extra. The shot starts after a fixed delay
 * or a button press. onCreate claims that request and builds the layout, and surfaceCreated opens
 * the camera and schedules the automatic shot. shoot and then take run under the shooting and
 * uploading flags, so only one picture is taken. Cancel, back, leaving the screen and every error
 * are reported through the owner's fail method.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

/** 语麦自己的相机界面：预览数秒后自动拍摄，照片交给视觉识别。 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Request this screen serves; stays null only when claim found nothing, in which case the
     * activity finishes at once.
     */
    private CameraVision owner;
    private Camera camera;
    private TextView message;
    /**
     * Clockwise degrees between the sensor and the current display; used for the preview and again
     * to rotate the captured JPEG.
     */
    private int rotation;
    /**
     * Set when a shot starts, so a second tap or the 4 s timer does nothing.
     */
    private boolean shooting;
    /**
     * Set just before takePicture, so only the first of the autofocus callback and the focus
     * timeout takes the picture.
     */
    private boolean uploading;
    /**
     * Main-thread handler holding the 4 s auto-shot and the 1.2 s focus timeout, both cleared in
     * onPause.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        owner = CameraVision.claim(getIntent().getStringExtra("request"));
        if (owner == null) { finish(); return; }
        // Registers this activity on the owner before any camera work starts.
        owner.screen = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText("语麦拍照识物 · 请对准物体，4秒后自动拍摄\n照片将发送到当前小智视觉服务识别，不保存到相册");
        message.setPadding(16, 16, 16, 16);
        page.addView(message);
        SurfaceView preview = new SurfaceView(this);
        page.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button shoot = new Button(this);
        shoot.setText("立即拍照");
        shoot.setOnClickListener(v -> shoot());
        page.addView(shoot);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> owner.fail("用户取消拍照"));
        page.addView(cancel);
        setContentView(page);
        // The camera is opened only once the surface exists, because the preview needs a ready
        // holder.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = null;
            // Keeps the largest-area size no wider than 1280; e.g. 1280x960 beats 1280x720 and
            // 640x480, and 1920x1080 is skipped.
            for (Camera.Size candidate : parameters.getSupportedPictureSizes()) {
                if (candidate.width <= 1280
                        && (size == null || candidate.width * candidate.height > size.width * size.height))
                    size = candidate;
            }
            // If every size is wider than 1280, falls back to the smallest area instead.
            if (size == null)
                for (Camera.Size candidate : parameters.getSupportedPictureSizes())
                    if (size == null || candidate.width * candidate.height < size.width * size.height)
                        size = candidate;
            parameters.setPictureSize(size.width, size.height);
            parameters.setJpegQuality(82);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: sensor orientation 90 with display rotation 0 gives 90; with display
            // rotation 1 (90°) it gives 0.
            rotation = (info.orientation - degrees + 360) % 360;
            // The JPEG stays in sensor orientation; the picture callback applies rotation itself.
            parameters.setRotation(0);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(rotation);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            ui.postDelayed(this::shoot, 4000);
        } catch (Exception e) {
            // Any exception from opening or configuring the camera ends the request here; no shot
            // is scheduled.
            owner.fail("相机无法打开，请检查权限或关闭正在使用相机的应用");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { release(); }

    private void shoot() {
        if (camera == null || shooting || uploading) return;
        shooting = true;
        message.setText("正在对焦并拍照…");
        // Fallback in case autofocus never calls back; take's uploading guard turns the later of
        // the two calls into a no-op.
        ui.postDelayed(this::take, 1200);
        try {
            // The focus result is ignored, so a failed focus still shoots.
            camera.autoFocus((success, camera) -> take());
        } catch (Exception e) {
            // Cameras that reject autoFocus shoot straight away.
            take();
        }
    }

    private void take() {
        // Requires shoot to have run first; uploading is set before takePicture so a second caller
        // returns here.
        if (camera == null || uploading || !shooting) return;
        uploading = true;
        try {
            camera.takePicture(null, null, (bytes, camera) -> {
                // No further shots are taken, so the camera is freed before the slower decode and
                // upload.
                release();
                message.setText("正在识别，请稍候…");
                // If claiming the request id again no longer yields this owner, the photo is
                // dropped without reporting anything.
                if (CameraVision.claim(getIntent().getStringExtra("request")) != owner) return;
                try {
                    byte[] jpeg = bytes;
                    if (rotation != 0) {
                        // Decode, rotate with a matrix, then re-encode at quality 82, the same
                        // quality as the camera setting.
                        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                                source.getHeight(), matrix, true);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        rotated.compress(Bitmap.CompressFormat.JPEG, 82, output);
                        jpeg = output.toByteArray();
                        // createBitmap can hand back the source itself, so it is recycled only
                        // once.
                        if (rotated != source) rotated.recycle();
                        source.recycle();
                    }
                    owner.photo(jpeg);
                } catch (Exception e) {
                    owner.fail("照片处理失败，请重试");
                }
            });
        } catch (Exception e) {
            owner.fail("拍照失败，请重试");
        }
    }

    private void release() {
        if (camera != null) {
            try { camera.release(); } catch (Exception ignored) {}
            // Nulling the field makes later shoot or take calls return early.
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending auto-shot and focus timeout so neither runs after the camera is gone.
        ui.removeCallbacksAndMessages(null);
        release();
        // Leaving without finishing, such as switching apps, counts as cancelling the request.
        if (owner != null && !isFinishing()) owner.fail("拍照页面已离开，本次识别已取消");
    }

    @Override
    public void onBackPressed() {
        // Back goes through the owner's fail path; the screen finishes directly only when it has
        // no owner.
        if (owner != null) owner.fail("用户取消拍照");
        else finish();
    }
}
