/*
 * Shows a dialog to enter, check, save or clear the remote-work connection. Fields are prefilled
 * from the imported incoming config or, failing that, from the JSON stored under "config", and a
 * parse error just leaves them blank. Saving builds a fresh JSON of the protocol version plus
 * trimmed field values, wraps it in RemoteWorkConnection and hands it to
 * RemoteWorkRuntime.configure; disconnecting hands it null. Both call changed only when configure
 * did not throw, and the credential field is wiped after saving and on every dismiss.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class RemoteWorkSettings {
  static void show(
      Activity activity, JSONObject incoming, Runnable changed) {
    JSONObject config = incoming;
    if (config == null) {
      try {
        SharedPreferences prefs =
            activity.getSharedPreferences("remote_work_connection", Context.MODE_PRIVATE);
        String raw = prefs.getString("config", "");
        // An empty string is the default for a missing key, so nothing saved means no config and
        // empty fields.
        if (!raw.isEmpty()) config = new JSONObject(raw);
      } catch (Exception ignored) {
      }
    }
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(32, 10, 32, 10);
    TextView text = new TextView(activity);
    text.setText(
        "手机可用移动数据或其他 Wi-Fi。已上传的报告可查看，已获取的分析可在手机联网时播报。\n"
            + "电脑需开机联网，才能继续任务或生成新分析。连接保存后会恢复已开启的后台任务提醒，无需进入汇报页；请允许手机通知和后台运行。");
    layout.addView(text);
    EditText url =
        field(
            activity,
            layout,
            "HTTPS 服务地址",
            config == null ? "" : config.optString("base_url", ""));
    EditText installation =
        field(
            activity,
            layout,
            "电脑标识（由连接文件提供）",
            config == null ? "" : config.optString("installation_id", ""));
    EditText bearer =
        field(
            activity,
            layout,
            "手机专用连接凭据",
            config == null ? "" : config.optString("phone_bearer", ""));
    // The password variation masks the credential on screen.
    bearer.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    CheckBox followup = new CheckBox(activity);
    followup.setText("允许请求回传 Codex 任务（需电脑端完成精确任务绑定）");
    // Only a JSON boolean true ticks the box; a missing key or the string "true" leaves it
    // unchecked.
    followup.setChecked(
        config != null && Boolean.TRUE.equals(config.opt("codex_followup_enabled")));
    layout.addView(followup);

    ScrollView scroller = new ScrollView(activity);
    scroller.addView(layout);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(incoming == null ? "连接远程任务服务" : "核对导入的连接信息")
            .setView(scroller)
            .setPositiveButton("保存并连接", null)
            .setNeutralButton(
                "断开此连接",
                (ignored, index) -> {
                  try {
                    // Passing null is the disconnect path.
                    RemoteWorkRuntime.configure(activity, null);
                    changed.run();
                  } catch (Exception error) {
                    error(activity, "连接设置无法保存");
                  }
                })
            .setNegativeButton("取消", null)
            .create();
    // getButton only returns the button once the dialog is shown, hence this hook.
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    save -> {
                      try {
                        RemoteWorkConnection connection =
                            new RemoteWorkConnection(
                                new JSONObject()
                                    .put("protocol_version", RemoteWorkProtocol.VERSION)
                                    .put("base_url", url.getText().toString().trim())
                                    .put(
                                        "installation_id",
                                        installation.getText().toString().trim())
                                    .put("phone_bearer", bearer.getText().toString().trim())
                                    .put("codex_followup_enabled", followup.isChecked()));
                        RemoteWorkRuntime.configure(activity, connection);
                        bearer.setText("");
                        dialog.dismiss();
                        changed.run();
                      } catch (Exception error) {
                        // IllegalArgumentException messages are shown as they are; any other
                        // failure gets a generic message, and the dialog stays open for
                        // correction.
                        error(
                            activity,
                            error instanceof IllegalArgumentException
                                ? error.getMessage()
                                : "连接信息无效或无法保存");
                      }
                    }));
    // Also covers cancel and disconnect, so the typed credential never stays in the view after
    // closing.
    dialog.setOnDismissListener(ignored -> bearer.setText(""));
    dialog.show();
  }

  /**
   * Adds each field to the layout in call order, which fixes their order on screen.
   */
  private static EditText field(
      Activity activity, LinearLayout layout, String hint, String value) {
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    field.setHint(hint);
    field.setText(value);
    layout.addView(field);
    return field;
  }

  /**
   * Opens a separate message dialog above the still-open settings dialog.
   */
  private static void error(Activity activity, String message) {
    new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton("知道了", null)
        .show();
  }
}
