package com.dranetra.utils;

import java.nio.charset.Charset;

/**
 * Decryption of encrypted badge data with TEA (Tiny Encryption Algorithm): 64-bit blocks, 32
 * rounds (64 Feistel steps), delta 0x9E3779B9, a 128-bit key. Blocks and key words are read
 * big-endian.
 */
public class Tea {

    private static final String TAG = "Tea";

    private static final int DELTA = 0x9E3779B9;

    private static final int ROUNDS = 32;

    private static final int BLOCK_SIZE = 8;

    private static final int KEY_SIZE = 16;

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Decrypt the encrypted data of a badge.
     * <p>
     * The data may start with the marker byte decryptChar (the event setting encrypt_char); when
     * decryptChar is not 0 and the first byte equals it, that byte is dropped. A decryptChar of 0
     * (the default "00") means there is no marker and every byte is ciphertext. The ciphertext is
     * deciphered in whole 8-byte blocks; bytes after the last whole block are ignored.
     * <p>
     * The plain bytes become text one character per byte (ISO-8859-1), so a later step can apply
     * the badge encoding. The sender filled the last block with padChar (the event setting
     * padding_char), so trailing padChar characters are dropped: at most decryptPad of them when
     * decryptPad is greater than 0, all of them when it is 0 or less.
     *
     * @param ciphertext  - encrypted badge bytes
     * @param key         - the event's encryption key (encryption_key), 16 characters; its bytes
     *                    form the four 32-bit key words, big-endian. A shorter key is filled with
     *                    zero bytes, and only the first 16 bytes of a longer key are used
     * @param padChar     - padding character to drop from the end of the text
     * @param decryptChar - marker byte in front of the ciphertext, 0 for none
     * @param decryptPad  - most padding characters to drop, 0 or less for no limit
     * @return - the decrypted text
     */
    public static String decrypt(byte[] ciphertext, String key, char padChar, byte decryptChar, int decryptPad) {
        int start = 0;
        if (decryptChar != 0 && ciphertext.length > 0 && ciphertext[0] == decryptChar) {
            start = 1;
        }

        int[] k = keyWords(key);
        int blocks = (ciphertext.length - start) / BLOCK_SIZE;
        byte[] plain = new byte[blocks * BLOCK_SIZE];
        for (int b = 0; b < blocks; b++) {
            int offset = start + b * BLOCK_SIZE;
            int v0 = readInt(ciphertext, offset);
            int v1 = readInt(ciphertext, offset + 4);
            int sum = DELTA * ROUNDS;
            for (int i = 0; i < ROUNDS; i++) {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            }
            writeInt(plain, b * BLOCK_SIZE, v0);
            writeInt(plain, b * BLOCK_SIZE + 4, v1);
        }

        String text = new String(plain, LATIN1);
        int end = text.length();
        int dropped = 0;
        while (end > 0 && text.charAt(end - 1) == padChar && (decryptPad <= 0 || dropped < decryptPad)) {
            end--;
            dropped++;
        }
        return text.substring(0, end);
    }

    private static int[] keyWords(String key) {
        byte[] keyBytes = new byte[KEY_SIZE];
        byte[] raw = key.getBytes(LATIN1);
        System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, KEY_SIZE));
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(keyBytes, i * 4);
        }
        return k;
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
