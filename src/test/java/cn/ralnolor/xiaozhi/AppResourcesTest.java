package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void noticeSoundsAndLogosResolveByName() {
        Context context = RuntimeEnvironment.getApplication();
        int chime = RemoteNoticeSound.resource(context, false);
        int question = RemoteNoticeSound.resource(context, true);
        assertNotEquals(0, chime);
        assertNotEquals(chime, question);
        for (String name : new String[] {"ralnolor_logo", "notification_logo"}) {
            assertNotNull(context.getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName())));
        }
        assertNotNull(context.getDrawable(context.getResources().getIdentifier("ic_ralnolor_desktop", "mipmap", context.getPackageName())));
    }
}
