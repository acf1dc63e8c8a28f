/*
 * Runs a camera activity that reads a pairing QR code from the live preview and returns its text
 * to the caller as the RESULT extra. The permission result, surface creation and onResume each try
 * to start the camera, and startCamera only proceeds once permission, a live surface and the
 * resumed state all hold, so it does not matter which of these callbacks comes first. Frames are
 * taken one at a time and decoded with ZXing, and a miss asks for the next frame 160 ms later on
 * the main handler. stopCamera clears pending retries and releases the device.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

public final class TaskPairScanner extends Activity implements SurfaceHolder.Callback {
  /**
   * Intent extra key under which the decoded text is returned with RESULT_OK.
   */
  static final String RESULT = "task_pair_qr";

  /**
   * Main-thread handler for frame retries; stopCamera clears every message on it, so no retry
   * outlives the camera.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private TextView status;
  private SurfaceHolder surface;
  private Camera camera;
  /**
   * Tracks onResume/onPause so that a surface callback arriving while paused does not open the
   * camera.
   */
  private boolean resumed;
  /**
   * Set once a code has been accepted; it stops frame decoding and prevents a restart.
   */
  private boolean done;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = PhoneUi.column(this);
    root.setBackgroundColor(PhoneUi.PAGE);
    root.addView(PhoneUi.label(this, "扫描电脑语麦二维码", 21, PhoneUi.INK));
    status = PhoneUi.label(this, "请把电脑上的二维码放在画面中央。", 14, PhoneUi.MUTED);
    root.addView(status);
    SurfaceView preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    Button close = PhoneUi.button(this, "返回", false);
    close.setOnClickListener(view -> finish());
    root.addView(close);
    setContentView(root);
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
    }
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request != 1) return;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
    else status.setText("未授权相机。可返回后使用「从图片识别」。");
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    surface = holder;
    startCamera();
  }
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    surface = null;
    stopCamera();
  }
  @Override protected void onPause() {
    resumed = false;
    stopCamera();
    super.onPause();
  }
  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    startCamera();
  }

  private void startCamera() {
    // Callers re-run these checks; camera != null turns a repeated call into a no-op.
    if (!resumed || done || camera != null || surface == null
        || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    try {
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size best = parameters.getPreviewSize();
      // Use the first supported preview size in a moderate range, else keep the default.
      for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
        // Example: from 1920x1080, 1280x720, 800x600 the loop picks 800x600, the first size with
        // width 640–960 and height at most 720.
        if (supported.width >= 640 && supported.width <= 960 && supported.height <= 720) {
          best = supported;
          break;
        }
      }
      parameters.setPreviewSize(best.width, best.height);
      List<String> focus = parameters.getSupportedFocusModes();
      if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      camera.setParameters(parameters);
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(0, info);
      // getRotation returns 0–3, so multiplying by 90 gives degrees; sensor orientation 90 at
      // rotation 1 gives (90 − 90 + 360) % 360 = 0.
      int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
      camera.setDisplayOrientation((info.orientation - rotation + 360) % 360);
      camera.setPreviewDisplay(surface);
      camera.startPreview();
      nextFrame();
    } catch (Exception ignored) {
      // Any failure while opening or configuring releases what was opened and shows a message.
      stopCamera();
      status.setText("相机暂不可用。可返回后从图片识别。");
    }
  }

  private void nextFrame() {
    Camera active = camera;
    if (done || active == null) return;
    active.setOneShotPreviewCallback((bytes, source) -> {
      // stopCamera nulls camera before releasing it, so a frame from a released or replaced camera
      // fails this check and is dropped.
      if (done || source != camera) return;
      try {
        Camera.Size size = source.getParameters().getPreviewSize();
        // Reads only the leading full-resolution luminance plane of the preview bytes; the crop is
        // the whole frame, not mirrored.
        finish(decode(new PlanarYUVLuminanceSource(bytes, size.width, size.height,
            0, 0, size.width, size.height, false)));
      } catch (ReaderException ignored) {
        // No code in this frame; request another after 160 ms instead of on every frame.
        ui.postDelayed(this::nextFrame, 160);
      } catch (IllegalArgumentException error) {
        // An IllegalArgumentException from building the source or from finish(String) is shown as
        // status text, and scanning goes on because done is still false.
        status.setText(error.getMessage());
        ui.postDelayed(this::nextFrame, 160);
      }
    });
  }

  private void finish(String value) {
    MobileAccountClient.code(value); // Throws for invalid QR text, so only valid text is returned.
    done = true;
    setResult(RESULT_OK, new Intent().putExtra(RESULT, value));
    finish();
  }

  private void stopCamera() {
    // Removes queued nextFrame retries first so none runs against a released camera.
    ui.removeCallbacksAndMessages(null);
    Camera active = camera;
    camera = null;
    if (active != null) active.release();
  }

  static String decode(LuminanceSource source) throws ReaderException {
    // Binarizes the luminance before the QR reader locates the code; ReaderException means no
    // readable code.
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
  }

  static String decode(Bitmap image) throws ReaderException {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = new int[width * height];
    image.getPixels(pixels, 0, width, 0, 0, width, height);
    return decode(new RGBLuminanceSource(width, height, pixels));
  }
}
