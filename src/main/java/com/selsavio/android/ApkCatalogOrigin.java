/*
 * Reads a UTF-8 string stored as one ID-value pair inside the APK signing block of an APK file. It
 * returns "" whenever a structure is missing, malformed or out of bounds, or an IOException
 * occurs. read finds the end of central directory record by scanning the file tail backwards and
 * takes the central directory offset from it. binding then checks the 24-byte signing block
 * footer, reloads the whole block and walks its length-prefixed pairs. Every multi-byte field is
 * read little-endian through the private read helper.
 */
package com.selsavio.android;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class ApkCatalogOrigin {
    /**
     * ID of the pair whose value is returned; compared with each pair's 4-byte little-endian ID.
     */
    private static final int BINDING_ID = 0x45505842;
    /**
     * Magic expected in the last 16 bytes of the signing block, directly before the central
     * directory.
     */
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    private ApkCatalogOrigin() {
    }

    static String read(String apkPath) {
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            long length = apk.length();
            // 22 bytes is the smallest end of central directory record; shorter files cannot hold
            // one.
            if (length < 22) {
                return "";
            }
            // The end of central directory record sits in the last 22 + 0xffff bytes (comment included).
            int tailLength = (int) Math.min(length, 22 + 0xffff);
            ByteBuffer tail = read(apk, length - tailLength, tailLength);
            // Scans backwards from the last position where a full record fits, so the match
            // nearest the end of the file wins.
            for (int i = tailLength - 22; i >= 0; --i) {
                // The comment length at offset 20 must equal the bytes after the record; with no
                // comment, i is tailLength - 22 and the field must be 0, so a stray signature
                // inside a comment is skipped.
                if (tail.getInt(i) == 0x06054b50
                        && Short.toUnsignedInt(tail.getShort(i + 20)) == tailLength - i - 22) {
                    // The central directory start is the unsigned 32-bit field at offset 16.
                    long centralDirectoryOffset = Integer.toUnsignedLong(tail.getInt(i + 16));
                    // Converts the tail-relative index back to an absolute file offset.
                    long eocdOffset = length - tailLength + i;
                    return binding(apk, centralDirectoryOffset, eocdOffset);
                }
            }
        } catch (IOException ignored) {
        }
        return "";
    }

    // Looks up the BINDING_ID pair in the APK signing block that precedes the central directory.
    private static String binding(RandomAccessFile apk, long centralDirectoryOffset, long eocdOffset) throws IOException {
        // 32 is the 24-byte footer plus the block's leading 8-byte size, which must both fit
        // before the central directory.
        if (centralDirectoryOffset < 32 || centralDirectoryOffset > eocdOffset) {
            return "";
        }
        // The footer is an 8-byte block size followed by the 16-byte magic.
        ByteBuffer footer = read(apk, centralDirectoryOffset - 24, 24);
        long blockSize = footer.getLong();
        for (byte value : MAGIC) {
            if (footer.get() != value) {
                return "";
            }
        }
        // The size counts everything after the leading size field, footer included; the 16 MiB cap
        // bounds the allocation.
        if (blockSize < 24 || blockSize > centralDirectoryOffset - 8 || blockSize > 16 * 1024 * 1024) {
            return "";
        }
        // Starts at the leading size field, e.g. blockSize 4096 with the central directory at
        // 100000 reads 4104 bytes from 95896.
        ByteBuffer block = read(apk, centralDirectoryOffset - blockSize - 8, (int) blockSize + 8);
        // The leading and trailing size copies must agree.
        if (block.getLong() != blockSize) {
            return "";
        }
        ((Buffer) block).limit(block.capacity() - 24);
        // Each pair is an 8-byte length, then a 4-byte ID and its value; 12 bytes are needed to
        // read the length and ID.
        while (block.remaining() >= 12) {
            long pairSize = block.getLong();
            // The length covers ID and value, so it must hold at least the ID and fit in what
            // remains.
            if (pairSize < 4 || pairSize > block.remaining()) {
                return "";
            }
            // Taken before reading the ID so the loop can jump to the next pair however much of
            // this one was read.
            int pairEnd = block.position() + (int) pairSize;
            // The wanted value is a 2-byte unsigned length plus that many bytes, so the pair needs
            // at least 6 bytes.
            if (block.getInt() == BINDING_ID && pairSize >= 6) {
                int valueSize = Short.toUnsignedInt(block.getShort());
                // Rejects empty values, values over 2048 bytes and lengths running past the end of
                // the pair.
                if (valueSize == 0 || valueSize > 2048 || valueSize > pairEnd - block.position()) {
                    return "";
                }
                byte[] value = new byte[valueSize];
                block.get(value);
                return new String(value, StandardCharsets.UTF_8);
            }
            ((Buffer) block).position(pairEnd);
        }
        // No pair with BINDING_ID was found.
        return "";
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        apk.seek(offset);
        apk.readFully(bytes);
        // APK structures are little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
