/*
 * Full-screen question dialog: a white header row with the title and a close button sits above a
 * scrolling body holding the caller's content, followed by a primary button and an optional
 * receipt button. getButton exposes these buttons under the AlertDialog button constants, and show
 * sizes the window to fill the screen with the soft keyboard kept hidden.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class RemoteQuestionDialog extends Dialog {
  private final LinearLayout body;
  private final TextView heading;
  private final Button close;
  private final Button primary;
  private final Button receipt;

  RemoteQuestionDialog(
      Activity owner,
      String title,
      LinearLayout group,
      String primaryText,
      String closeText,
      String receiptText) {
    super(owner);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Touching outside does not dismiss; the close button does, and back press still cancels by
    // default.
    setCanceledOnTouchOutside(false);
    body = group;
    // Focusable in touch mode so show() can put focus on the body itself rather than on a field
    // inside it.
    body.setFocusableInTouchMode(true);

    LinearLayout page = PhoneUi.column(owner);
    page.setBackgroundColor(PhoneUi.PAGE);
    LinearLayout header = PhoneUi.row(owner);
    int sides = PhoneUi.dp(owner, 16);
    header.setBackgroundColor(Color.WHITE);
    header.setPadding(sides, PhoneUi.dp(owner, 8), sides, PhoneUi.dp(owner, 8));
    heading = PhoneUi.label(owner, title, 20, PhoneUi.INK);
    heading.setTypeface(null, Typeface.BOLD);
    heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    heading.setTag("question-screen-title");
    // Zero width with weight 1 lets the title take all the space the close button leaves.
    header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    close = PhoneUi.button(owner, closeText, false);
    close.setTag("question-screen-close");
    close.setOnClickListener(view -> dismiss());
    header.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    page.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    primary = PhoneUi.button(owner, primaryText, true);
    primary.setTag("question-screen-action");
    PhoneUi.add(body, primary, 12);
    // A null receiptText means no receipt button; getButton then returns null for it.
    receipt = receiptText == null ? null : PhoneUi.button(owner, receiptText, false);
    if (receipt != null) {
      receipt.setTag("question-screen-receipt");
      PhoneUi.add(body, receipt, 8);
    }
    ScrollView scroller = PhoneUi.scroll(owner, body);
    scroller.setFillViewport(true);
    // Height 0 with weight 1 gives the scroller the rest of the page below the header;
    // fillViewport stretches short content to that height.
    page.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(page);
  }

  void setHeading(String text) {
    PhoneUi.text(heading, text);
  }

  Button getButton(int which) {
    if (which == AlertDialog.BUTTON_POSITIVE) {
      return primary;
    }
    if (which == AlertDialog.BUTTON_NEGATIVE) {
      return close;
    }
    // Any other constant, BUTTON_NEUTRAL included, returns the receipt button, which may be null.
    return receipt;
  }

  @Override public void show() {
    Window window = getWindow();
    window.setBackgroundDrawable(new ColorDrawable(PhoneUi.PAGE));
    window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    body.requestFocus();
    super.show();
    // Sized after super.show() so the dialog fills the screen.
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
  }
}
