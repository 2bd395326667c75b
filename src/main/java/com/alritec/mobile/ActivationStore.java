/*
 * Keeps one activation key encrypted at rest. save encrypts it with an AES-256 GCM key held in the
 * Android Keystore and writes the IV and ciphertext into the given preferences, and read reverses
 * this. Both use the same keystore alias, which only save creates, so if the alias is gone the
 * stored value can no longer be decrypted. Any failure while reading wipes the stored entry and
 * yields an empty string, including a decrypted string that fails NotesTools.validKey.
 */
package com.alritec.mobile;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the scoped activation secret in Android Keystore-encrypted App Preferences. */
final class ActivationStore {
    /**
     * Keystore alias of the wrapping key; changing it strands every value already saved, and read
     * then discards that value.
     */
    private static final String ALIAS = "tingji-scoped-activation-v1";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String STORED = "scoped_activation_v1";
    private final SharedPreferences prefs;

    ActivationStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    String read() {
        String value = prefs.getString(STORED, "");
        if (value.isEmpty()) return "";
        try {
            // Expected stored form is base64(IV) + "." + base64(ciphertext with its 128-bit tag),
            // as save writes it; any other shape, or a value over 256 characters, is rejected
            // before decryption.
            String[] parts = value.split("\\.", -1);
            if (parts.length != 2 || value.length() > 256) {
                throw new IllegalArgumentException();
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // Passing false means a missing keystore key throws instead of creating one, and the
            // catch below turns that into clearing the entry.
            cipher.init(Cipher.DECRYPT_MODE, secret(false),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            String key = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            if (NotesTools.validKey(key)) return key;
        } catch (Exception ignored) {
        }
        // Every failure path reaches this line, so a corrupt or undecryptable entry is removed
        // once instead of failing again on each later read.
        clear();
        return "";
    }

    void save(String key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // No IV is supplied, so the cipher provider generates a fresh one for each encryption; it
        // is stored next to the ciphertext because read needs it.
        cipher.init(Cipher.ENCRYPT_MODE, secret(true));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // commit writes synchronously and reports failure, which becomes an exception; clear uses
        // apply instead, which does not report failure.
        if (!prefs.edit().putString(STORED, encoded).commit()) {
            throw new IllegalStateException("无法保存本机激活信息。");
        }
    }

    void clear() {
        prefs.edit().remove(STORED).apply();
    }

    private static SecretKey secret(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        if (!create) throw new IllegalStateException("本机激活信息已失效。");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
