/*
 * Keeps one process-wide voice session whose compact view follows the user from Activity to
 * Activity, or onto an in-page dock inside the origin. `begin` replaces any earlier session. `go`
 * records the expected target, starts a handoff timeout and launches it. `resume` in the matching
 * Activity then moves the view into that Activity's tagged dock. `pause` ends the session unless a
 * launch is pending. `back` and `reopen` return toward the origin, `end` only forgets the session,
 * and `stop` also dismisses the dialog.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

// Moves a voice session's compact view between docks while the user travels between in-app Activities.
final class DirectDictationTravel {
    /**
     * The tag by which a dock is found in any Activity's view tree; `addDock` creates such a dock
     * hidden.
     */
    private static final String DOCK = "in-app-dictation-dock";
    private static final long HANDOFF_MS = 3_000L;
    /**
     * Static, so it is shared by all Activities; `begin` stops the previous session before
     * replacing it.
     */
    private static DirectDictationTravel active;

    private final Activity origin;
    private final FrameLayout originDock;
    private final RemoteDictationDialog voice;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fires if the expected Activity does not resume within HANDOFF_MS after `go`, ending the
     * session.
     */
    private final Runnable timeout = this::stop;
    /**
     * Non-null while a launch is pending; `front` is null between the source's pause and the
     * target's resume.
     */
    private ComponentName expected;
    private Activity front;
    /**
     * Non-null while the origin shows the session on an in-page dock rather than its own dock.
     */
    private Runnable returnWithinPage;

    private DirectDictationTravel(Activity origin, FrameLayout originDock, RemoteDictationDialog voice) {
        this.origin = origin;
        this.originDock = originDock;
        this.voice = voice;
        front = origin;
    }

    static void addDock(LinearLayout parent) {
        FrameLayout dock = new FrameLayout(parent.getContext());
        dock.setTag(DOCK);
        dock.setVisibility(View.GONE);
        parent.addView(dock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    static void begin(Activity origin, FrameLayout dock, RemoteDictationDialog voice) {
        if (active != null) active.stop();
        active = new DirectDictationTravel(origin, dock, voice);
    }

    static boolean ongoing() { return active != null; }
    /**
     * True while a launch is pending or the session sits on an in-page dock.
     */
    static boolean keeps(RemoteDictationDialog voice) { return active != null && active.voice == voice && (active.expected != null || active.returnWithinPage != null); }
    // True while the session is shown somewhere other than the origin Activity's own dock.
    static boolean away(RemoteDictationDialog voice) { return active != null && active.voice == voice && (active.front != active.origin || active.returnWithinPage != null); }

    static void withinPage(Activity instance, boolean onOriginDock, Runnable returnToPage) {
        DirectDictationTravel travel = active;
        // Only the origin, while it is in front and with no launch pending, may move the view
        // within its page.
        if (travel == null || travel.origin != instance || travel.front != instance || travel.expected != null) return;
        if (onOriginDock) {
            travel.returnWithinPage = null;
            travel.voice.moveCompactTo(travel.originDock);
            return;
        }
        // A second in-page move is ignored until the view has gone back to the origin dock.
        if (travel.returnWithinPage != null) return;
        FrameLayout dock = (FrameLayout) instance.findViewById(android.R.id.content).findViewWithTag(DOCK);
        if (dock == null) return;
        travel.returnWithinPage = returnToPage;
        travel.voice.saveAsDraftOnFinish();
        travel.voice.moveCompactTo(dock);
    }

    static boolean go(Activity source, Intent launch) {
        DirectDictationTravel travel = active;
        // False means the launch was not handled here: there is no session, the source is not in
        // front, or the intent has no explicit component.
        if (travel == null || travel.front != source || launch.getComponent() == null) return false;
        // While a transition is pending, further launches are swallowed.
        if (travel.expected != null) return true;
        travel.voice.saveAsDraftOnFinish();
        travel.expected = launch.getComponent();
        // Removing before posting restarts the timeout, so at most one timeout is queued.
        travel.ui.removeCallbacks(travel.timeout);
        travel.ui.postDelayed(travel.timeout, HANDOFF_MS);
        // setFlags replaces any flags the caller set, so an existing instance of the target in the
        // task is brought forward.
        launch.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try { source.startActivity(launch); return true; }
        catch (RuntimeException failure) { travel.expected = null; travel.ui.removeCallbacks(travel.timeout); throw failure; }
    }

    static void resume(Activity activity) {
        DirectDictationTravel travel = active;
        if (travel == null || travel.expected == null) return;
        // A resume in another task, or of a different class than expected, ends the session; only
        // the class name is compared.
        if (travel.origin.getTaskId() != activity.getTaskId() || !travel.expected.getClassName().equals(activity.getClass().getName())) { travel.stop(); return; }
        travel.expected = null;
        travel.ui.removeCallbacks(travel.timeout);
        travel.front = activity;
        // The origin uses its own dock unless an in-page return is set. Other Activities are
        // searched by tag, and when no dock is found the session stops.
        FrameLayout dock = activity == travel.origin && travel.returnWithinPage == null
                ? travel.originDock : (FrameLayout) activity.getWindow().getDecorView().findViewWithTag(DOCK);
        if (dock != null) travel.voice.moveCompactTo(dock); else travel.stop();
    }

    static void pause(Activity activity) {
        DirectDictationTravel travel = active;
        if (travel == null || travel.front != activity) return;
        // Leaving the front Activity without a pending transition ends the session.
        if (travel.expected == null) travel.stop(); else travel.front = null;
    }

    static boolean back(Activity activity) {
        DirectDictationTravel travel = active;
        if (travel == null || travel.front != activity) return false;
        // From any other Activity, back relaunches the origin's class through `go`, which reorders
        // the existing origin to the front.
        if (activity != travel.origin) return go(activity, new Intent(activity, travel.origin.getClass()));
        if (travel.returnWithinPage == null) return false;
        travel.returnWithinPage.run();
        return true;
    }

    static boolean reopen(RemoteDictationDialog dialog) {
        // Front is null mid-transition, so nothing happens. At the origin the in-page return runs
        // but false is still returned.
        if (!away(dialog) || active.front == null) return false;
        if (active.front != active.origin) return back(active.front);
        active.returnWithinPage.run();
        return false;
    }

    /**
     * Clears the session without dismissing the dialog; `stop` adds the dismissal.
     */
    static void end(RemoteDictationDialog voice) { if (active != null && active.voice == voice) { active.ui.removeCallbacks(active.timeout); active = null; } }
    private void stop() { end(voice); voice.dismiss(); }
}
