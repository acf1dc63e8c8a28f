/*
 * Parses the signed update manifest into an immutable description of the newest release. verify
 * first limits the input size, then checks an RSA SHA-256 signature over the UTF-8 bytes of the
 * payload string. Only after that check passes is the payload parsed and its fields validated. An
 * optional delta entry describes a patch from an older build; if it fails validation, delta is
 * left null and the full package is still offered.
 */
package cn.ralnolor.xiaozhi;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

final class GithubUpdateFeed {
    final static String REPOSITORY = "example-owner/ralnolor-android-updates";
    final static String FEED = "https://download.updates.example/phone-test/latest/update.json";
    /**
     * A patch is accepted only if its base version code lies between 1 and code - 1, its base hash
     * is 64 lowercase hex chars, it is smaller than the full package, and its path matches
     * /phone-test/<dir>/RalnoLor-<name>.smpatch with no query, fragment or user info.
     */
    static final class Delta {
        final int baseCode; final String baseHash, hash, url; final long size;
        Delta(JSONObject object, int code, long apkSize) throws Exception {
            baseCode = object.getInt("base_code"); baseHash = object.getString("base_sha256"); hash = object.getString("sha256");
            url = object.getString("url"); size = object.getLong("size"); UpdatePolicy.metadata(hash, size);
            if (baseCode <= 0 || baseCode >= code || !baseHash.matches("[a-f0-9]{64}") || size >= apkSize) throw new IllegalArgumentException("无效的更新差分信息");
            URI uri = new URI(url); if (!"https".equalsIgnoreCase(uri.getScheme()) || !"download.updates.example".equalsIgnoreCase(uri.getHost()) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getPort() != -1 && uri.getPort() != 443 || uri.getRawPath() == null || !uri.getRawPath().matches("/phone-test/[A-Za-z0-9_-]+/RalnoLor-[A-Za-z0-9._-]+\\.smpatch")) throw new IllegalArgumentException("无效的更新差分地址");
        }
    }
    final int code, minimum; final long size; final String version, hash, url, notes; final Delta delta;
    private GithubUpdateFeed(JSONObject object) throws Exception {
        // The manifest is rejected unless schema is 1 and the application id matches exactly.
        if (object.getInt("schema") != 1 || !"cn.ralnolor.xiaozhi".equals(object.getString("application_id"))) throw new IllegalArgumentException("更新清单不属于语麦");
        code = object.getInt("version_code"); minimum = object.getInt("min_sdk"); size = object.getLong("size"); version = object.getString("version_name");
        hash = object.getString("sha256"); url = object.getString("apk_url"); notes = object.optString("notes", "");
        // min_sdk must be at least 23, the version name 1 to 40 chars, and the notes at most 3000
        // chars; notes is optional and defaults to empty.
        UpdatePolicy.metadata(hash, size); if (code <= 0 || minimum < 23 || version.isEmpty() || version.length() > 40 || notes.length() > 3000) throw new IllegalArgumentException("更新清单格式无效");
        // The package URL is accepted only if it is either a github.com release download under
        // REPOSITORY or an .apk file path on the other update host, with HTTPS, no user info,
        // query or fragment, and the default port or 443.
        URI uri = new URI(url); if (!"https".equalsIgnoreCase(uri.getScheme()) || !"github.com".equalsIgnoreCase(uri.getHost()) && !"download.updates.example".equalsIgnoreCase(uri.getHost()) || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawQuery() != null || uri.getRawFragment() != null || (!"github.com".equalsIgnoreCase(uri.getHost()) || !uri.getRawPath().startsWith("/" + REPOSITORY + "/releases/download/")) && (!"download.updates.example".equalsIgnoreCase(uri.getHost()) || !uri.getRawPath().matches("/phone-test/[A-Za-z0-9_-]+/RalnoLor-[A-Za-z0-9._-]+\\.apk"))) throw new IllegalArgumentException("更新下载地址不是语麦的发行地址");
        // An invalid delta only disables patch updates; the full package stays usable.
        Delta value = null;
        if (object.has("delta")) try { value = new Delta(object.getJSONObject("delta"), code, size); } catch (Exception ignored) {}
        delta = value;
    }
    static GithubUpdateFeed verify(String text, PublicKey publicKey) throws Exception {
        // This limit matches the 32768-char cap that GithubTransport.manifest reads, and it is
        // checked before any JSON parsing.
        if (text.length() > 32768) throw new IllegalArgumentException("更新清单过大"); JSONObject outer = new JSONObject(text);
        String payload = outer.getString("payload"), signatureHex = outer.getString("signature");
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        // 512 hex chars decode to 256 bytes, the size of an RSA-2048 signature; the payload itself
        // is capped at 16384 UTF-8 bytes.
        if (data.length > 16384 || !signatureHex.matches("[a-f0-9]{512}")) throw new IllegalArgumentException("更新签名格式无效");
        byte[] signature = new byte[signatureHex.length() / 2];
        // Each pair of hex digits becomes one byte; "ff" parses to 255 and the cast turns it into
        // -1.
        for (int index = 0; index < signature.length; index++) signature[index] = (byte) Integer.parseInt(signatureHex.substring(index * 2, index * 2 + 2), 16);
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(publicKey); verifier.update(data);
        // The payload string that was verified is the same one parsed here, so no unsigned field
        // can reach the constructor.
        if (!verifier.verify(signature)) throw new IllegalArgumentException("更新清单签名不正确，已停止更新"); return new GithubUpdateFeed(new JSONObject(payload));
    }
}
