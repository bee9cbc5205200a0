/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. Both public methods pass
 * to run, which picks the output form from the mode: Base64 text without line breaks after
 * encryption, and UTF-8 text after decryption.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 of preference values: the 16-character key string is the key, the stored text is Base64.
 * A null value throws, which the callers catch.
 */
public final class AesCipher {

    private static String run(int mode, String key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are the raw key, and Cipher.init accepts only 16, 24 or 32 bytes.
        // A 16-character ASCII key gives 16 bytes; a non-ASCII character adds bytes and can make
        // init throw.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] output = cipher.doFinal(input);
        return mode == Cipher.ENCRYPT_MODE ? Base64.encodeToString(output, Base64.NO_WRAP) : new String(output, StandardCharsets.UTF_8);
    }

    public static String encrypt(String key, String plain) throws Exception {
        return run(Cipher.ENCRYPT_MODE, key, plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        // Text that is not Base64, or not made by encrypt with this key, makes decode or doFinal
        // throw in most cases.
        return run(Cipher.DECRYPT_MODE, key, Base64.decode(cipherText, Base64.NO_WRAP));
    }
}
