/*
 * Builds a saved computer entry only when both the pin and the fingerprint are 64-character
 * lowercase hex, and returns null on any failure, including exceptions from address handling.
 */
package cn.ralnolor.xiaozhi;

// Validated saved Wi-Fi pairing of a computer.
final class WifiSavedComputer {
    final String host;
    final String name;
    final String pin;

    private WifiSavedComputer(String host, String name, String pin) {
        this.host = host;
        this.name = name;
        this.pin = pin;
    }

    static WifiSavedComputer from(String host, String name, String pin, String fingerprint) {
        try {
            if (!WifiProtocol.fingerprint(pin) || !WifiProtocol.fingerprint(fingerprint)) return null;
            String address = WifiProtocol.address(host);
            // Control characters are removed and the result is trimmed; an empty name falls back
            // to "电脑", and longer names are cut to 48 characters.
            String display = name == null ? "" : name.replaceAll("[\\p{Cntrl}]", "").trim();
            if (display.isEmpty()) display = "电脑";
            if (display.length() > 48) display = display.substring(0, 48);
            return new WifiSavedComputer(address, display, pin);
        } catch (Exception ignored) { return null; }
    }
}
