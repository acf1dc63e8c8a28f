/*
 * Launches MainActivity from the package's launch intent and checks that it opens on chat, that
 * tabs 1 and 2 each show only their own page, and that tab 3 starts RemoteWorkActivity instead.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensChatAndEachTabItsPage() {
        WifiPeer.install(); // the remote tab searches: its datagrams stay inside this JVM
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(root.findViewWithTag("chat-title").isShown());
        // The page container sits three levels above the chat title; its first three children are
        // the chat, tab 1 and tab 2 pages.
        ViewGroup pages = (ViewGroup) root.findViewWithTag("chat-title").getParent().getParent().getParent();
        for (int tab = 1; tab <= 2; tab++) {
            root.findViewWithTag("navigation-" + tab).performClick();
            // Idling lets the click take effect before visibility is checked.
            ShadowLooper.idleMainLooper();
            for (int page = 0; page < 3; page++)
                assertEquals(page == tab, pages.getChildAt(page).getVisibility() == View.VISIBLE);
        }
        root.findViewWithTag("navigation-3").performClick();
        // Tab 3 switches no page; the test builds the started activity itself and checks its
        // texts.
        Intent reports = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteWorkActivity.class.getName(), reports.getComponent().getClassName());
        assertTrue(RelayJson.texts(Robolectric.buildActivity(RemoteWorkActivity.class, reports).setup().get()
                .getWindow().getDecorView()).contains("AI 汇报\n"));
    }
}
