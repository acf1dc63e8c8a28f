package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on its Robolectric host (README: "Start"), left out of the plain test run:
 * launches MainActivity as the launcher would, optionally opens another page or activity
 * (-Dstart.page=remote, mine, reports, or an activity's simple name), prints the texts on screen
 * and, where NATIVE graphics load, writes target/start.png. The device's part: an AndroidKeyStore,
 * and the update feed stand-in's certificate as the installed package's signer when it exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignedArchives.class)
public class Start {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreHost.install();
        File signer = new File("stubs/target/update-feed/signer.crt");
        if (signer.isFile()) try (java.io.InputStream in = new java.io.FileInputStream(signer)) {
            SignedArchives.signedBy(RuntimeEnvironment.getApplication(),
                    java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String page = System.getProperty("start.page", "chat");
        int tab = java.util.Arrays.asList("chat", "remote", "mine", "reports").indexOf(page);
        if (tab > 0) {
            activity.getWindow().getDecorView().findViewWithTag("navigation-" + tab).performClick();
            ShadowLooper.idleMainLooper();
        }
        if (tab == 3 || tab < 0) {
            Intent next = tab == 3 ? Shadows.shadowOf(activity).getNextStartedActivity()
                    : new Intent(activity, Class.forName("cn.ralnolor.xiaozhi." + page));
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        // Lets the page's own background work (checks, syncs) reach the screen before it is read.
        for (int i = 0; i < 60; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + page + ")");
        print(root);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 2280);
            Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== wrote target/start.png");
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
