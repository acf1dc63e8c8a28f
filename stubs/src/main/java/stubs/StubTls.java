// TLS for the stand-ins: a local root signs each stand-in's certificate in place of the outside servers' public ones.
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * TLS for the stand-ins: one local root kept in stubs/target/root.pem signs a certificate per
 * host name; the root is written to stubs/target/truststore.p12 (password changeit), which a run
 * of the app names with -Djavax.net.ssl.trustStore.
 */
public final class StubTls {
    static final File DIR = new File(System.getProperty("stubs.dir", "target"));

    private StubTls() {}

    /** The server side for the hosts, signed by the shared root (created by the first stand-in). */
    public static HandshakeCertificates server(String host, String... more) throws Exception {
        HeldCertificate root = root();
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName(host).addSubjectAlternativeName(host);
        for (String name : more) builder.addSubjectAlternativeName(name);
        HeldCertificate server = builder.signedBy(root).build();
        return new HandshakeCertificates.Builder().heldCertificate(server, root.certificate()).build();
    }

    static synchronized HeldCertificate root() throws Exception {
        DIR.mkdirs();
        File pem = new File(DIR, "root.pem");
        try (FileChannel channel = FileChannel.open(new File(DIR, "root.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            if (pem.isFile()) return HeldCertificate.decode(Files.readString(pem.toPath()));
            HeldCertificate root = new HeldCertificate.Builder()
                    .certificateAuthority(0).commonName("xiaozhi stand-ins").build();
            Files.writeString(pem.toPath(), root.certificatePem() + root.privateKeyPkcs8Pem(), StandardCharsets.US_ASCII);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-ins", root.certificate());
            try (OutputStream out = new FileOutputStream(new File(DIR, "truststore.p12"))) {
                trust.store(out, "changeit".toCharArray());
            }
            return root;
        }
    }
}
