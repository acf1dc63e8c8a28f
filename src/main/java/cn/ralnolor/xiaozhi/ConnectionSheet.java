/*
 * Turns an AlertDialog wrapping a ScrollView into a sheet that can be dismissed by pulling it
 * down. dispatchTouchEvent follows each gesture. The down event records the start point and
 * whether the content sits at its top, and early moves decide once whether the gesture is a
 * downward drag. While dragging, the window's decor view follows the finger. On release it slides
 * off and dismisses past 64dp, or springs back otherwise. Gestures that never become a drag reach
 * the dialog's normal dispatch.
 */
package cn.ralnolor.xiaozhi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/** Mobile action-sheet drag semantics for the connection editor. */
final class ConnectionSheet extends AlertDialog {
    private final ScrollView scroll;
    /**
     * Platform touch slop in pixels, used to tell a deliberate move from jitter.
     */
    private final int slop;
    private final float dismissDistance;
    /**
     * True while the current gesture may still become a drag: it began with the scroll at the top
     * and hasn't moved sideways or upward.
     */
    private boolean eligible;
    private boolean dragging;
    /**
     * Raw screen coordinates, so moving the window doesn't shift the reference point.
     */
    private float startX;
    private float startY;

    ConnectionSheet(Context context, ScrollView scroll) {
        super(context);
        this.scroll = scroll;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        dismissDistance = PhoneUi.dp(context, 64);
        setView(scroll);
        // A null listener still closes the dialog, since AlertDialog buttons dismiss after
        // clicking.
        setButton(BUTTON_POSITIVE, "完成", (DialogInterface.OnClickListener) null);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final View sheet = getWindow().getDecorView();
        int action = event.getActionMasked();
        // Positive means the finger moved down.
        float distance = event.getRawY() - startY;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any spring-back animation and resets the sheet to rest.
                sheet.animate().cancel();
                sheet.setTranslationY(0);
                startX = event.getRawX();
                startY = event.getRawY();
                eligible = scroll.getScrollY() == 0;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && eligible) {
                    float dx = Math.abs(event.getRawX() - startX);
                    // Example with slop 8: dx 10 against dy 5, or dy -9, rules out a drag for the
                    // rest of this gesture.
                    if ((dx > slop && dx >= distance) || distance < -slop) {
                        eligible = false;
                    } else if (distance > slop && distance > dx && scroll.getScrollY() == 0) {
                        dragging = true;
                        // Children receive a cancel so the scroll view and buttons drop their
                        // pressed or scrolling state; later moves are consumed here.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (dragging) {
                    // Clamped so the sheet never rises above its resting place.
                    sheet.setTranslationY(Math.max(0, distance));
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger aborts the gesture and springs the sheet back.
                eligible = false;
                if (dragging) {
                    dragging = false;
                    sheet.animate().translationY(0).setDuration(140).start();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                eligible = false;
                if (dragging) {
                    dragging = false;
                    // Only a real lift can dismiss; a cancel always springs back.
                    if (action == MotionEvent.ACTION_UP && distance >= dismissDistance) {
                        sheet.animate().translationY(sheet.getHeight()).setDuration(140)
                                .withEndAction(() -> {
                                    // Skips work if the dialog was already closed during the
                                    // slide.
                                    if (!isShowing()) return;
                                    // Clears the window's exit animation so none plays after the
                                    // slide-out.
                                    getWindow().setWindowAnimations(0);
                                    dismiss();
                                }).start();
                    } else {
                        sheet.animate().translationY(0).setDuration(140).start();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
