package com.drasavel.storage.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps texts (the saved card) encrypted under an alias with AES/GCM. The random key, the list of
 * aliases and each alias's IV + ciphertext are kept in the preferences, Base64-encoded.
 *
 * clearAsync wipes the aliases and ciphertexts on a background thread. Every other call first
 * waits for a wipe that is still running, so what was stored after clearAsync survives it and
 * nothing wiped is read back.
 */
public class StorageManager {
    private static final String KEY = "storage_manager_key";
    private static final String ALIASES = "storage_manager_aliases";
    private static final String DATA_PREFIX = "storage_manager_data_";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final Object LOCK = new Object();
    private static Thread pendingWipe;

    private final PrefsHelper prefsHelper;

    public StorageManager(PrefsHelper prefsHelper) {
        this.prefsHelper = prefsHelper;
    }

    /** Stores data encrypted under alias, replacing what the alias held. */
    public void encrypt(Context context, String alias, String data) {
        awaitWipe();
        synchronized (LOCK) {
            try {
                byte[] iv = new byte[IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
                byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
                byte[] stored = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
                prefsHelper.setKey(DATA_PREFIX + alias, Base64.encodeToString(stored, Base64.NO_WRAP));
                List<String> aliases = readAliases();
                if (!aliases.contains(alias)) {
                    aliases.add(alias);
                    prefsHelper.setKey(ALIASES, new JSONArray(aliases).toString());
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /** The text stored under alias, or null when there is none or it cannot be read. */
    public String decrypt(String alias) {
        awaitWipe();
        synchronized (LOCK) {
            String stored = prefsHelper.getKey(DATA_PREFIX + alias);
            String encodedKey = prefsHelper.getKey(KEY);
            if (stored == null || encodedKey == null) return null;
            try {
                byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
                SecretKey key = new SecretKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP), "AES");
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
                byte[] plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /** The stored aliases, oldest first; empty when there are none. */
    public List<String> getAliases() {
        awaitWipe();
        synchronized (LOCK) {
            return readAliases();
        }
    }

    /** Wipes every alias and its ciphertext off the calling thread; the key stays. */
    public void clearAsync() {
        synchronized (LOCK) {
            final Thread previous = pendingWipe;
            pendingWipe = new Thread(() -> {
                join(previous);
                synchronized (LOCK) {
                    for (String alias : readAliases()) {
                        prefsHelper.setKey(DATA_PREFIX + alias, null);
                    }
                    prefsHelper.setKey(ALIASES, null);
                }
            }, "StorageManager-clear");
            pendingWipe.start();
        }
    }

    private static void awaitWipe() {
        Thread wipe;
        synchronized (LOCK) {
            wipe = pendingWipe;
        }
        join(wipe);
    }

    private static void join(Thread thread) {
        if (thread == null) return;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private SecretKey key() throws GeneralSecurityException {
        String encoded = prefsHelper.getKey(KEY);
        if (encoded != null) {
            return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefsHelper.setKey(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
        return key;
    }

    private List<String> readAliases() {
        List<String> aliases = new ArrayList<>();
        String stored = prefsHelper.getKey(ALIASES);
        if (stored == null) return aliases;
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                aliases.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aliases;
    }
}
