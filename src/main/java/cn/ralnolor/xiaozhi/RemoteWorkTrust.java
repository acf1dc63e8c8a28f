/*
 * Extends HTTPS trust with one embedded root certificate for requests to HOST on port 443, but
 * only when the platform trust store lacks that root. apply checks the URL, then asks hasRoot
 * whether the trust manager already lists a certificate whose SHA-256 fingerprint equals
 * ROOT_SHA256. If it does not, supplement wraps the system manager so that a server chain the
 * system rejects is retried against a key store holding only the embedded root. apply then
 * installs that wrapper on the OkHttp builder through a new TLS context. The embedded PEM is used
 * only after root() confirms its fingerprint and its current validity.
 */
package cn.ralnolor.xiaozhi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

final class RemoteWorkTrust {
	static final String HOST = "download.example";

	// ISRG Root X1; exact public DER SHA-256 is pinned below.
	static final String ROOT_PEM = "-----BEGIN CERTIFICATE-----\nMIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\nTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\ncmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\nWhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\nZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\nMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\nh77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\nA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\nT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\nB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\nB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\nKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\nOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\njh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\nqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\nrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\nHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\nhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\nubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\nNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\nORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\nTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\njNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\noyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\nmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\nemyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n-----END CERTIFICATE-----\n";
	/**
	 * Lowercase hex of the SHA-256 over the DER encoding, in the same form fingerprint() produces,
	 * so the two compare directly with equals.
	 */
	static final String ROOT_SHA256 = "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6";

	/**
	 * Passing a null key store makes the factory use the platform's default trust anchors.
	 */
	static X509TrustManager system() throws GeneralSecurityException {
		return manager(null);
	}

	/**
	 * Returns the first X509 manager that the default-algorithm factory yields for the given
	 * store; a factory with none throws rather than returning null.
	 */
	private static X509TrustManager manager(KeyStore store) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for (TrustManager manager : factory.getTrustManagers())
			if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
		throw new GeneralSecurityException("HTTPS trust manager unavailable");
	}

	/**
	 * Hashes the DER bytes and writes each byte as two hex digits, giving 64 lowercase characters;
	 * masking with 255 keeps negative bytes unsigned, so byte -1 becomes ff rather than ffffffff.
	 */
	static String fingerprint(X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
		StringBuilder value = new StringBuilder();
		for (byte octet : digest) value.append(String.format(Locale.ROOT, "%02x", octet & 255));
		return value.toString();
	}

	/**
	 * Matches by fingerprint rather than by name, so only the exact embedded certificate counts; a
	 * null issuer list counts as not having it.
	 */
	static boolean hasRoot(X509TrustManager manager) throws GeneralSecurityException {
		X509Certificate[] accepted = manager.getAcceptedIssuers();
		if (accepted == null) return false;
		for (X509Certificate certificate : accepted)
			if (ROOT_SHA256.equals(fingerprint(certificate))) return true;
		return false;
	}

	/**
	 * Parses the ASCII PEM, then rejects it if its fingerprint differs from the pin or if it is
	 * outside its validity period now, so callers never receive an unchecked root.
	 */
	static X509Certificate root() throws GeneralSecurityException {
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(ROOT_PEM.getBytes(StandardCharsets.US_ASCII)));
		if (!ROOT_SHA256.equals(fingerprint(certificate))) throw new CertificateException("Public root fingerprint mismatch");
		certificate.checkValidity();
		return certificate;
	}

	/**
	 * Returns the system manager unchanged when it already trusts the root, so the wrapper is
	 * built only when needed.
	 */
	static X509TrustManager supplement(X509TrustManager system) throws GeneralSecurityException {
		if (hasRoot(system)) return system;
		X509Certificate root = root();
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			// A key store must be loaded before entries can be added; null arguments create an
			// empty one, so the fallback trusts the embedded root alone.
			store.load(null, null);
		} catch (IOException ignored) {
			throw new GeneralSecurityException("Public root store unavailable");
		}
		store.setCertificateEntry("isrg-root-x1", root);
		X509TrustManager fallback = manager(store);
		return new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
				system.checkClientTrusted(chain, type);
			}

			// The system manager decides first, and only its rejection leads to the fallback; the
			// fallback also fails if the root has expired, if the chain is null or empty, or if
			// any certificate in the chain is not currently valid.
			public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
				try {
					system.checkServerTrusted(chain, type);
				} catch (CertificateException original) {
					root.checkValidity();
					if (chain == null || chain.length == 0) throw new CertificateException("Server chain missing");
					for (X509Certificate certificate : chain) certificate.checkValidity();
					// If the fallback also rejects the chain, its exception propagates and the
					// system manager's exception is dropped.
					fallback.checkServerTrusted(chain, type);
				}
			}

			// Appends the embedded root after the system issuers; a null system list yields an
			// array holding just the root.
			public X509Certificate[] getAcceptedIssuers() {
				X509Certificate[] accepted = system.getAcceptedIssuers();
				if (accepted == null) accepted = new X509Certificate[0];
				X509Certificate[] result = Arrays.copyOf(accepted, accepted.length + 1);
				result[accepted.length] = root;
				return result;
			}
		};
	}

	/**
	 * Only https URLs for HOST on port 443, whether explicit or the https default, qualify; any
	 * other URL returns false and leaves the builder unchanged.
	 */
	static boolean apply(OkHttpClient.Builder builder, HttpUrl url) throws GeneralSecurityException {
		if ("https".equals(url.scheme()) && HOST.equals(url.host()) && url.port() == 443)
			return apply(builder, url, system());
		return false;
	}

	/**
	 * Returns true only when it replaced the builder's socket factory; a manager that already has
	 * the root returns false, since default trust is enough.
	 */
	static boolean apply(OkHttpClient.Builder builder, HttpUrl url, X509TrustManager manager) throws GeneralSecurityException {
		if (!"https".equals(url.scheme()) || !HOST.equals(url.host()) || url.port() != 443 || hasRoot(manager)) return false;
		X509TrustManager trust = supplement(manager);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {trust}, null);
		// OkHttp takes the trust manager alongside the socket factory, and it must be the same one
		// the context was initialised with.
		builder.sslSocketFactory(context.getSocketFactory(), trust);
		return true;
	}
}
