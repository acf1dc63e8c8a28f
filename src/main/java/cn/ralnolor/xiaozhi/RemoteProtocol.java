/*
 * Validates and normalizes pairing inputs, a private-range IPv4 address and a 16-character key,
 * and offers hex, SHA-256 fingerprint, HMAC-SHA256 proof and byte-comparison helpers.
 */
package cn.ralnolor.xiaozhi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class RemoteProtocol {
  static String host(String address) {
    // Limit -1 keeps trailing empty parts, so "1.2.3.4." yields five parts and is rejected;
    // without it the trailing dot would vanish and pass.
    String[] parts = address.trim().split("\\.", -1);
    if (parts.length != 4) {
      throw new IllegalArgumentException("请填写电脑的局域网IPv4地址，例如192.168.1.41，不要填写网址");
    }
    int[] octets = new int[4];
    for (int i = 0; i < parts.length; ++i) {
      if (!parts[i].matches("[0-9]{1,3}")) {
        throw new IllegalArgumentException("电脑地址格式无效");
      }
      octets[i] = Integer.parseInt(parts[i]);
      if (octets[i] > 255) {
        throw new IllegalArgumentException("电脑地址格式无效");
      }
    }
    if (octets[0] != 10
        && (octets[0] != 192 || octets[1] != 168)
        && (octets[0] != 172 || octets[1] < 16 || octets[1] > 31)) {
      throw new IllegalArgumentException("此版本只连接同一局域网电脑，请使用电脑接收端显示的内网地址");
    }
    return octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
  }

  static String key(String raw) {
    String value = raw.toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
    if (!value.matches("[A-Z2-7]{16}")) {
      throw new IllegalArgumentException("请填写电脑显示的16位配对密钥，横线可省略");
    }
    return value;
  }

  static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte value : bytes) {
      // Masking with 0xff stops sign extension, so byte -1 prints as ff rather than a negative
      // value.
      builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return builder.toString();
  }

  static String fingerprint(byte[] certificate) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(certificate));
  }

  static String proof(String key, String message) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    // The key is normalized again, so dashed or lowercase input gives the same MAC key.
    mac.init(new SecretKeySpec(key(key).getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
    return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
  }

  static boolean same(String expected, String actual) {
    return MessageDigest.isEqual(
        expected.getBytes(StandardCharsets.US_ASCII),
        actual.getBytes(StandardCharsets.US_ASCII));
  }
}
