/*
 * Reads three encrypted records from a stream and returns the second and third as a KeyPair, or
 * null when any record cannot be read or decrypted. Each record is a 16-byte header followed by a
 * body. Both are hex-encoded and decrypted with AppConfig's "Default" cipher, and the decrypted
 * header gives the number from which the body length is computed. The stream is closed on every
 * path past the null check.
 */
package app.common2;

import java.io.IOException;
import java.io.InputStream;

import app.util.StringUtils;

import app.core.Logger2;

import kr.co.solrerio.android.solrerio.AppConfig;

/**
 * 키 디코더
 */
public abstract class KeyDecoder {

    public static final class KeyPair {

        private String key;
        private String otherKey;

        public KeyPair(String[] keys) {
            key = keys[0];
            otherKey = keys[1];
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            StringBuilder buff = new StringBuilder(256);
            buff.append("key:").append(key).append('\n');
            buff.append("other key:").append(otherKey).append('\n');
            return buff.toString();
        }
    }

    public static KeyPair decryptKeys(InputStream is) {
        if (null == is) {
            Logger2.debug("input stream empty");
            return null;
        }

        String[] decryptedKeys = new String[3];
        int keyCount = 0;

        byte[] keyLengthBytes = new byte[16];
        try {
            for (int i = 0; i < 3; i++) {
                if (-1 == is.read(keyLengthBytes, 0, 16)) {
                    break;
                }
                String s = AppConfig.INSTANCE.getCipher("Default")
                        .decrypt(StringUtils.INSTANCE.bytesToHex(keyLengthBytes));
                // Body length is (header value - 11*i - 2) * 16 for record i, always a multiple of
                // 16; for example, a header of 20 for record 1 gives (20 - 11 - 2) * 16 = 112
                // bytes.
                int len = (Integer.parseInt(s) - (i * 11) - 2) * 16;

                byte[] obfuscatedKey = new byte[len];
                if (-1 == is.read(obfuscatedKey, 0, len)) {
                    break;
                }

                String key = AppConfig.INSTANCE.getCipher("Default")
                        .decrypt(StringUtils.INSTANCE.bytesToHex(obfuscatedKey));
                decryptedKeys[i] = key;

                ++keyCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (3 != keyCount) {
            Logger2.error("decryption fail");
            return null;
        }

        String[] usedKeys = new String[2];
        // Record 0 is read only to advance the stream and is not returned.
        System.arraycopy(decryptedKeys, 1, usedKeys, 0, 2);
        return new KeyPair(usedKeys);
    }
}
