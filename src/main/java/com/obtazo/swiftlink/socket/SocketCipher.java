package com.obtazo.swiftlink.socket;

import org.apache.log4j.Logger;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the content of each package with the account key: AES/CBC/PKCS5Padding with the
 * SHA-256 of the account key as key; the output is a random 16-byte IV followed by the cipher
 * text. Without an account key, and for empty data, data passes unchanged.
 */
public class SocketCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SocketCipher _instance = new SocketCipher();
    private Logger mLogger = Logger.getLogger(SocketCipher.class);
    private final SecureRandom mRandom = new SecureRandom();
    private volatile SecretKeySpec mKey;

    public static SocketCipher getInstance() {
        return _instance;
    }

    private SocketCipher() {
    }

    public void setAccountKey(byte[] accountKey) {
        try {
            mKey = accountKey == null || accountKey.length == 0 ? null
                    : new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(accountKey), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) {
        SecretKeySpec key = mKey;
        if (key == null || data == null || data.length == 0) {
            return data;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the data can't be decrypted with the current key.
     */
    public byte[] decrypt(byte[] data) {
        SecretKeySpec key = mKey;
        if (key == null || data == null || data.length == 0) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            mLogger.warn("decrypt failed: " + e.getMessage());
            return null;
        }
    }
}
