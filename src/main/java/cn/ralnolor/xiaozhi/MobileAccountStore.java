/*
 * Keeps one JSON login session in private SharedPreferences, encrypted with an AES-GCM key held in
 * the Android keystore under the KEY alias. save creates the key on first use, encrypts the JSON
 * text and stores the IV and ciphertext as two NO_WRAP Base64 parts joined by a dot. read reverses
 * this, and clear deletes the stored entry while leaving the key in place. The three public
 * methods are synchronized on the instance, so calls through one store do not interleave.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class MobileAccountStore {
    private static final String KEY = "ralnolor.mobile.account";

    private final SharedPreferences prefs;

    MobileAccountStore(Context context) {
        prefs = context.getSharedPreferences("ralnolor_mobile_account", Context.MODE_PRIVATE);
    }

    /**
     * Returns the keystore key for KEY. With create false it returns null when no key exists, so
     * read never creates a fresh key that could not decrypt data already stored.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        SecretKey existing = (SecretKey) keys.getKey(KEY, null);
        if (existing != null || !create) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    synchronized JSONObject read() throws Exception {
        String value = prefs.getString("session", "");
        if (value.isEmpty()) return null;
        // Standard Base64 never contains a dot, so splitting at the first dot separates IV from
        // ciphertext. Any other shape is treated as corrupt.
        String[] parts = value.split("\\.", 2);
        if (parts.length != 2) throw new IllegalStateException();
        SecretKey key = key(false);
        if (key == null) throw new IllegalStateException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        );
        // The 128-bit tag is checked here: altered data or a different key makes doFinal throw
        // instead of returning text.
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    synchronized void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "."
                + Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously and reports failure, which is turned into an exception.
        if (!prefs.edit().putString("session", encrypted).commit()) throw new IllegalStateException("登录信息未能安全保存");
    }

    synchronized void clear() throws Exception {
        if (!prefs.edit().remove("session").commit()) throw new IllegalStateException("登录信息未能清除");
    }
}
