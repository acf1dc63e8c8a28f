/*
 * Reads the minimum Android SDK level from an Android binary XML manifest held in a byte array.
 * minimum checks the file header, then walks the chunks one after another using their declared
 * sizes. A chunk of type 0x0001 is decoded into a string table, and each later chunk of type
 * 0x0102 named "uses-sdk" has its attributes scanned for "minSdkVersion". readU16 and utf8Length
 * are little-endian helpers for header fields and UTF-8 length prefixes. Any malformed input,
 * including ByteBuffer bounds errors, ends as an IllegalArgumentException.
 */
package cn.ralnolor.xiaozhi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class ApkManifest {
    static int minimum(byte[] bytes) {
        try {
            ByteBuffer input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The file header needs at least 8 bytes, type 0x0003 and a declared total size equal
            // to the array length; the header size read at offset 2 is where the first chunk
            // starts.
            if (bytes.length < 8 || readU16(input, 0) != 0x0003 || input.getInt(4) != bytes.length) {
                throw new IllegalArgumentException();
            }
            String[] strings = null;
            // The check below makes size at least headerSize, which is at least 8, so offset
            // always moves forward and the loop ends.
            for (int offset = readU16(input, 2); offset < bytes.length; ) {
                int type = readU16(input, offset);
                int headerSize = readU16(input, offset + 2);
                int size = input.getInt(offset + 4);
                // A chunk may not run past the array end; comparing against bytes.length - offset
                // avoids adding offset and size.
                if (headerSize < 8 || size < headerSize || size > bytes.length - offset) {
                    throw new IllegalArgumentException();
                }
                if (type == 0x0001) {
                    if (headerSize < 28) throw new IllegalArgumentException();
                    int count = input.getInt(offset + 8);
                    int flags = input.getInt(offset + 16);
                    int stringStart = input.getInt(offset + 20);
                    // The cap of 50,000 keeps count * 4 from overflowing, and the table of 4-byte
                    // offsets must fit between the header and the string data.
                    if (count < 0 || count > 50_000 || (count * 4 + headerSize) > size
                            || stringStart < headerSize + count * 4 || stringStart > size) {
                        throw new IllegalArgumentException();
                    }
                    strings = new String[count];
                    int totalBytes = 0;
                    for (int i = 0; i < count; i++) {
                        int relative = input.getInt(offset + headerSize + i * 4);
                        // Each entry is relative to the string data start, so it must fall below
                        // size - stringStart.
                        if (relative < 0 || relative >= size - stringStart) {
                            throw new IllegalArgumentException();
                        }
                        int position = offset + stringStart + relative;
                        // Flag bit 8 selects UTF-8 strings; otherwise strings are read as
                        // UTF-16LE.
                        if ((flags & (1 << 8)) != 0) {
                            // A UTF-8 entry has two length prefixes: the inner call skips the
                            // first, and the outer call gives the byte count in meta[0] and the
                            // data start in meta[1].
                            int[] meta = utf8Length(input, utf8Length(input, position)[1]);
                            if (meta[0] > offset + size - meta[1]) {
                                throw new IllegalArgumentException();
                            }
                            totalBytes += meta[0];
                            // All decoded string bytes in the table together are capped at
                            // 2,097,152 (2 MiB).
                            if (totalBytes > 2_097_152) {
                                throw new IllegalArgumentException();
                            }
                            strings[i] = new String(bytes, meta[1], meta[0], StandardCharsets.UTF_8);
                        } else {
                            int length = readU16(input, position);
                            position += 2;
                            if ((length & 0x8000) != 0) {
                                // A set high bit marks a two-word length: 0x8001 followed by
                                // 0x0002 gives (1 << 16) | 2 = 65538 units.
                                length = ((length & 0x7FFF) << 16) | readU16(input, position);
                                position += 2;
                            }
                            // length counts UTF-16 units, so it may use at most half of the bytes
                            // left in the chunk.
                            if (length < 0 || length > (offset + size - position) / 2) {
                                throw new IllegalArgumentException();
                            }
                            int byteLength = length * 2;
                            totalBytes += byteLength;
                            if (totalBytes > 2_097_152) {
                                throw new IllegalArgumentException();
                            }
                            strings[i] = new String(bytes, position, byteLength, StandardCharsets.UTF_16LE);
                        }
                    }
                } else if (type == 0x0102 && strings != null) {
                    int name = input.getInt(offset + 20);
                    if (name >= 0 && name < strings.length && "uses-sdk".equals(strings[name])) {
                        // The attribute start stored at +24 is counted from offset + 16; size and
                        // count are read at offset + 26 and + 28.
                        int attributesStart = offset + 16 + readU16(input, offset + 24);
                        int attributeSize = readU16(input, offset + 26);
                        int attributeCount = readU16(input, offset + 28);
                        // Each attribute needs 20 bytes for the name at +4 and the value at +15
                        // and +16, and all of them must fit in the chunk.
                        if (attributeSize < 20 || attributesStart < headerSize + offset
                                || attributeCount > (offset + size - attributesStart) / attributeSize) {
                            throw new IllegalArgumentException();
                        }
                        for (int i = 0; i < attributeCount; i++) {
                            int attribute = attributesStart + i * attributeSize;
                            int attributeName = input.getInt(attribute + 4);
                            if (attributeName < 0 || attributeName >= strings.length
                                    || !"minSdkVersion".equals(strings[attributeName])) continue;
                            // Only value types 0x10 and 0x11 are read as a plain int from +16; any
                            // other type is rejected.
                            int valueType = input.get(attribute + 15) & 0xFF;
                            if (valueType != 0x10 && valueType != 0x11) {
                                throw new IllegalArgumentException("APK要求的安卓版本无法识别，请交由系统安装器核对");
                            }
                            int minimum = input.getInt(attribute + 16);
                            // The first minSdkVersion found is returned, and it must lie between 1
                            // and 10,000.
                            if (minimum < 1 || minimum > 10_000) throw new IllegalArgumentException();
                            return minimum;
                        }
                    }
                }
                offset += size;
            }
            // Without a string table the data is rejected; with one but no minSdkVersion, the
            // minimum defaults to 1.
            if (strings == null) throw new IllegalArgumentException();
            return 1;
        } catch (RuntimeException e) {
            // Bounds errors from ByteBuffer and all the checks above end here with the same
            // message, except the unrecognised minSdkVersion type, which keeps its own.
            if (e instanceof IllegalArgumentException && e.getMessage() != null) throw e;
            throw new IllegalArgumentException("无法读取APK的安卓版本要求，请重新下载完整安装包");
        }
    }

    /**
     * Widens two bytes without sign, giving 0 to 65535.
     */
    private static int readU16(ByteBuffer input, int position) {
        return input.getShort(position) & 0xFFFF;
    }

    /**
     * Returns the length and the position after the prefix; a set high bit adds a second byte, so
     * 0x81 0x05 gives (0x01 << 8) | 0x05 = 261 at position + 2.
     */
    private static int[] utf8Length(ByteBuffer input, int position) {
        int length = input.get(position++) & 0xFF;
        if ((length & 0x80) != 0) {
            length = ((length & 0x7F) << 8) | (input.get(position++) & 0xFF);
        }
        return new int[]{length, position};
    }
}
