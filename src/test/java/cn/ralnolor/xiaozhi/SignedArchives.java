package cn.ralnolor.xiaozhi;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's part of the update checks on the Robolectric host (tests and the start):
 * Robolectric reads a package file's manifest but not its signature, so this adds the signer of
 * a JAR (v1) signature that the JDK verified, and gives null for an unsigned or altered file as
 * the platform does. signedBy() gives the installed app a signing certificate, as a device has.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedArchives extends ShadowApplicationPackageManager {
    static void signedBy(Context context, Certificate certificate) throws Exception {
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature(certificate.getEncoded())};
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] signers = null;
            byte[] buffer = new byte[8192];
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Reading an entry checks its digest; getCertificates() is known only after.
                try (InputStream in = jar.getInputStream(entry)) { while (in.read(buffer) != -1) { } }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || signers != null && !Arrays.equals(signers, certificates)) return null;
                signers = certificates;
            }
            if (signers == null) return null;
            info.signatures = new Signature[] {new Signature(signers[0].getEncoded())};
            return info;
        } catch (Exception altered) {
            return null;
        }
    }
}
