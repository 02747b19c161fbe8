/*
 * getOrCreateKey must supply the key that encrypt and decrypt take; the same stored key is
 * returned on every later call. The blob encrypt returns is the 12-byte IV, then the cipher text,
 * then a 16-byte tag; decrypt expects that exact layout. Example: a string of 100 UTF-8 bytes
 * gives 12 + 100 + 16 = 128 bytes.
 */
package app.radar.vote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the downloaded camera databases with AES-GCM under a key made once per installation and
 * kept in the app's private preferences. The random IV is written before the cipher text.
 */
public class CryptoUtils {

    private static final String PREFS = "crypto";
    private static final String KEY = "dbkey";
    /**
     * decrypt reads the IV back as this many leading bytes, so both methods depend on the same
     * value.
     */
    private static final int IV_LENGTH = 12;

    public static SecretKey getOrCreateKey(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            // The stored bytes rebuild the same key, so data encrypted in an earlier run can still
            // be decrypted; clearing these preferences makes it unreadable.
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // commit writes synchronously, so the key is stored before anything is encrypted with it.
        prefs.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }

    public static byte[] encrypt(String data, SecretKey key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on each call keeps one IV from being used twice under the same key,
        // which GCM requires.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static String decrypt(byte[] data, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // doFinal checks the tag and throws AEADBadTagException on a wrong key or altered bytes
        // instead of returning wrong text.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
