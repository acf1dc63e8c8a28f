/*
 * Builds fixed-length pointer and keyboard packets: a leading type byte followed by little-endian
 * arguments, with movement and wheel values clamped as they are built. valid applies the same
 * limits to incoming packets, and dragEdge picks out the button press and release packets.
 */
package cn.ralnolor.xiaozhi;

// Encodes and validates pointer control packets.
final class PointerProtocol {
    static byte[] move(int deltaX, int deltaY) {
        // Values are clamped to ±2048 and sent as 16-bit little-endian; -3000 becomes -2048, sent
        // as 0x00 then 0xF8.
        int x = Math.max(-2048, Math.min(2048, deltaX));
        int y = Math.max(-2048, Math.min(2048, deltaY));
        return new byte[]{(byte) 0xF4, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)};
    }

    static byte[] click(boolean rightClick) {
        // Button codes share type 0xF5: 1 left click, 2 right click, 3 press, 4 release.
        return new byte[]{(byte) 0xF5, (byte) (rightClick ? 2 : 1)};
    }

    static byte[] button(boolean down) {
        return new byte[]{(byte) 0xF5, (byte) (down ? 3 : 4)};
    }

    static boolean dragEdge(byte[] packet) {
        return packet != null && packet.length == 2 && (packet[0] & 0xFF) == 0xF5 &&
            (packet[1] == 3 || packet[1] == 4);
    }

    static byte[] wheel(int detents) {
        return new byte[]{(byte) 0xF6, (byte) Math.max(-10, Math.min(10, detents))};
    }

    static byte[] text(int codePoint) {
        if (codePoint == '\n' || codePoint == '\r' || codePoint == '\t') {
            // Newline and carriage return both become 13 and tab becomes 9 under type 0xF8. Other
            // code points go out as four little-endian bytes.
            return new byte[]{(byte) 0xF8, (byte) (codePoint == '\t' ? 9 : 13)};
        }
        return new byte[]{(byte) 0xF7, (byte) codePoint, (byte) (codePoint >> 8),
            (byte) (codePoint >> 16), (byte) (codePoint >> 24)};
    }

    static boolean valid(byte[] packet) {
        if (packet == null) return false;
        int type = packet.length > 0 ? packet[0] & 0xFF : 0;
        if (type == 0xF4 && packet.length == 5) {
            // Casting to short restores the sign, so bytes 0x00, 0xF8 decode back to -2048.
            int x = (short) ((packet[1] & 0xFF) | (packet[2] << 8));
            int y = (short) ((packet[3] & 0xFF) | (packet[4] << 8));
            return Math.abs(x) <= 2048 && Math.abs(y) <= 2048;
        } else if (type == 0xF5) {
            return packet.length == 2 && packet[1] >= 1 && packet[1] <= 4;
        } else if (type == 0xF6) {
            return packet.length == 2 && packet[1] >= -10 && packet[1] <= 10;
        } else if (type == 0xF7 && packet.length == 5) {
            int codePoint = (packet[1] & 0xFF) | ((packet[2] & 0xFF) << 8) |
                ((packet[3] & 0xFF) << 16) | ((packet[4] & 0xFF) << 24);
            // Rejects surrogates, values past 0x10FFFF and control characters below 32, which
            // travel as 0xF8 packets instead.
            return codePoint <= 0x10FFFF && (codePoint < 0xD800 || codePoint > 0xDFFF) &&
                codePoint >= 32;
        } else if (type == 0xF8) {
            // Codes 8 and 27 are accepted here as well as the 9 and 13 that text produces.
            return packet.length == 2 && (packet[1] == 8 || packet[1] == 9 ||
                packet[1] == 13 || packet[1] == 27);
        }
        return false;
    }
}
