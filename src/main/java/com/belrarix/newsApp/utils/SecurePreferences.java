/*
 * Wraps one private SharedPreferences file. put encrypts each value and getString decrypts it, and
 * both pass the entry name through toKey first so they address the same stored entry. The single
 * AES key made in the constructor serves both the cipher and the HMAC of entry names. Every write
 * is committed synchronously before the call returns.
 */
package com.belrarix.newsApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences file whose values are stored encrypted with AES (CBC, a random IV per value)
 * under a key derived from secureKey (SHA-256). With encryptKeys the entry names are stored as
 * their HMAC-SHA256 with that key, so the file does not show which entries it holds.
 */
public class SecurePreferences {

	private static final String LOG_TAG = "SecurePreferences";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Entries stay in the plain SharedPreferences file; only their contents are encoded.
	 */
	private final SharedPreferences mPreferences;
	/**
	 * 32 bytes from SHA-256, so the cipher runs as AES-256.
	 */
	private final SecretKeySpec mKey;
	private final boolean mEncryptKeys;
	/**
	 * Kept per instance and used only for IVs; a fresh IV per value means the same text stored
	 * twice gives different stored strings.
	 */
	private final SecureRandom mRandom = new SecureRandom();

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		mPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		mEncryptKeys = encryptKeys;
		try {
			// The same secureKey always yields the same key, so values written by one instance can
			// be read by another made with that secret.
			byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(UTF8));
			mKey = new SecretKeySpec(keyBytes, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores value encrypted under key; a null value removes the entry.
	 */
	public void put(String key, String value) {
		if (value == null) {
			// commit writes before returning, so a following getString from another instance
			// already sees the change.
			mPreferences.edit().remove(toKey(key)).commit();
		} else {
			mPreferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	/**
	 * The decrypted value of key, or null when there is none or it cannot be decrypted (stored
	 * with another key).
	 */
	public String getString(String key) {
		// With encryptKeys a different secureKey gives a different HMAC name, so the lookup finds
		// nothing and returns null rather than failing to decrypt.
		String stored = mPreferences.getString(toKey(key), null);
		return stored != null ? decrypt(stored) : null;
	}

	/**
	 * Removes every entry of the file.
	 */
	public void clear() {
		mPreferences.edit().clear().commit();
	}

	private String toKey(String key) {
		if (!mEncryptKeys) {
			return key;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(mKey);
			// HMAC is deterministic, so the same name always maps to the same stored entry;
			// NO_WRAP keeps the 44-character result on one line.
			return Base64.encodeToString(mac.doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			mRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			// PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte value gives 16 bytes of
			// cipher text, 32 bytes with the IV, 44 Base64 characters.
			byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));

			// Stored as Base64 of IV followed by the cipher text.
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String stored) {
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			// Anything no longer than the IV has no cipher text behind it, so it is treated as
			// unreadable instead of handed to the cipher.
			if (data.length <= IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 bytes are the IV written by encrypt; the rest is decrypted in place
			// without copying.
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		} catch (GeneralSecurityException e) {
			// A wrong key usually shows up as a padding error here, which becomes null for the
			// caller.
			Log.w(LOG_TAG, "No se puede descifrar el valor guardado", e);
			return null;
		} catch (IllegalArgumentException e) {
			// Not Base64
			Log.w(LOG_TAG, "Valor guardado no válido", e);
			return null;
		}
	}
}
