/*
 * Encrypts and decrypts raw byte arrays with AES in GCM mode, writing the IV, then the ciphertext,
 * then the tag. Failures come back as an errno in a MutableInt, not as exceptions. The size
 * helpers let callers predict buffer lengths: 10 clear bytes become 10 + 32 = 42 encrypted bytes,
 * and 42 become 10 again. Encrypt and Decrypt each reset err to 0 before working, so callers can
 * test err after the call.
 */
package com.galvitor.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte-level AES-256-GCM. Encrypted data is a 16-byte random IV, the ciphertext and a 16-byte
 * tag; empty data stays empty.
 */
public class JNISecurity {
  private static final int IV_LENGTH = 16;
  private static final int TAG_LENGTH = 16;
  /**
   * The fixed overhead is 32 bytes, so any non-empty encryption is at least 33 bytes long.
   */
  private static final int ENCRYPTION_OVERHEAD = IV_LENGTH + TAG_LENGTH;
  private static final int EINVAL = 22;
  private static final int EACCES = 13;
  private static final SecureRandom RANDOM = new SecureRandom();

  public static int GetEncryptedSize(int clearTextLength) {
    return clearTextLength == 0 ? 0 : clearTextLength + ENCRYPTION_OVERHEAD;
  }

  public static int GetDecryptedSize(int encryptedLength) {
    return encryptedLength == 0 ? 0 : encryptedLength - ENCRYPTION_OVERHEAD;
  }

  static byte[] GenerateRandomBytes(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  static byte[] Encrypt(byte[] key, byte[] data, MutableInt err) {
    err.SetValue(0);
    // The buffer is sized up front so that doFinal can write the ciphertext and tag directly after
    // the IV slot.
    byte[] out = new byte[GetEncryptedSize(data.length)];
    if (data.length == 0) {
      return out;
    }
    try {
      // The IV goes into out first because the GCM spec below reads it from those same bytes.
      System.arraycopy(GenerateRandomBytes(IV_LENGTH), 0, out, 0, IV_LENGTH);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A key that is not 16, 24 or 32 bytes makes init throw, which ends as EINVAL.
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(TAG_LENGTH * 8, out, 0, IV_LENGTH));
      cipher.doFinal(data, 0, data.length, out, IV_LENGTH);
      return out;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }

  static byte[] Decrypt(byte[] key, byte[] data, MutableInt err) {
    err.SetValue(0);
    if (data.length == 0) {
      return data;
    }
    // Input of 32 bytes or less cannot hold an IV, at least one ciphertext byte and a tag, so it
    // is rejected as EINVAL before any cipher is built.
    if (data.length <= ENCRYPTION_OVERHEAD) {
      err.SetValue(EINVAL);
      return null;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(TAG_LENGTH * 8, data, 0, IV_LENGTH));
      return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    } catch (AEADBadTagException e) {
      err.SetValue(EACCES);
      return null;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      err.SetValue(EINVAL);
      return null;
    }
  }
}
