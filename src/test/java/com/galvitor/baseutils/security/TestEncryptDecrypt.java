/*
 * Tests the JNISecurity size helpers and round trips through Security.Encrypt and Decrypt. Each
 * round trip uses a fresh random key and a buffer filled with 1s. It checks the ciphertext length
 * and the error code, then decrypts, compares the bytes and checks the error code again. Lengths
 * are picked around the 16-byte block size and around multiples of 256MB, up to 1GB+256MB.
 */
package com.galvitor.baseutils.security;

import com.galvitor.baseutils.BaseUtilTests;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class TestEncryptDecrypt extends BaseUtilTests {

  private static final int E2BIG = 7;

  /**
   * The tests expect a fixed overhead that does not depend on block padding: 1 byte encrypts to 33
   * bytes and 16 bytes to 48.
   */
  private static final int ENCRYPTION_OVERHEAD = 32;

  // To generate 256MB chunk of data to encrypt
  private static final int LENGTH_256MB_BYTES = 256 * 1024 * 1024;

  private static final int MAX_SIGNED_INT = Integer.MAX_VALUE;

  // AES block size in bytes
  private static final int LENGTH_AES_BLOCKSIZE = 16;


  /**
   * The lengths are long but become array sizes through an int cast. The largest caller, 5 *
   * 268435456 = 1342177280, is still below Integer.MAX_VALUE. The clear text, encrypted and
   * decrypted arrays are all held at once, about 4GB for that case.
   */
  public void _doEncryptAndDecrypt(long clearTextLength,
                                 long encryptedLength,
                                 String message,
                                 int expectedResult) {
    System.out.println("Running test: " + message);


    Security.Key key = com.galvitor.security.Security.GenerateRandomKey();

    MutableInt err = new MutableInt();


    byte[] bufToEncrypt = new byte[(int)clearTextLength];
    Arrays.fill(bufToEncrypt, (byte) 1);

    byte[] encryptedBytes = com.galvitor.security.Security.Encrypt(key, bufToEncrypt, err);

    Assert.assertEquals(encryptedLength, encryptedBytes.length);
    Assert.assertEquals(0, err.GetValue());
    // The error code is reset so that the decrypt result is checked on its own.
    err.SetValue(0);

    byte[] decryptedBytes = com.galvitor.security.Security.Decrypt(key, encryptedBytes, err);
    Assert.assertEquals(clearTextLength, decryptedBytes.length);
    Assert.assertArrayEquals(bufToEncrypt, decryptedBytes);
    // The error code is checked only after the lengths and contents have matched.
    Assert.assertEquals(expectedResult, err.GetValue());

    System.out.println("Success: " + message);
  }

  @Test
  public void testEncryptedSize() {
    // Empty input gets no overhead: the tests expect 0 bytes in and 0 bytes out.
    Assert.assertEquals(0, JNISecurity.GetEncryptedSize(0));
    Assert.assertEquals(100 + ENCRYPTION_OVERHEAD, JNISecurity.GetEncryptedSize(100));
  }

  @Test
  public void testDecryptedSize() {
    Assert.assertEquals(0, JNISecurity.GetDecryptedSize(0));
    // The overhead is subtracted in reverse, so a 100-byte ciphertext yields 68 bytes.
    Assert.assertEquals(100 - ENCRYPTION_OVERHEAD, JNISecurity.GetDecryptedSize(100));
  }

  @Test
  public void testEncDec256MB() {
    _doEncryptAndDecrypt(LENGTH_256MB_BYTES,
                         LENGTH_256MB_BYTES + ENCRYPTION_OVERHEAD,
                         "Encrypt and decrypt 256MB",
                         0);

  }

  @Test
  public void testEncDecEqualOneBlock() {
    _doEncryptAndDecrypt(LENGTH_AES_BLOCKSIZE,
                         LENGTH_AES_BLOCKSIZE + ENCRYPTION_OVERHEAD,
                         "Encrypt and decrypt " + LENGTH_AES_BLOCKSIZE + " bytes",
                         0);

  }

  @Test
  public void testEncDecLessThanOneBlock() {
    _doEncryptAndDecrypt(1,
                         1 + ENCRYPTION_OVERHEAD,
                         "Encrypt and decrypt 1 byte",
                         0);
  }

  @Test
  public void testEncDecMoreThan256MB_LessThanOneBlock() {
    // The output is 268435457 bytes in and 268435489 bytes out, still exactly 32 bytes more.
    _doEncryptAndDecrypt(LENGTH_256MB_BYTES + 1,
                         LENGTH_256MB_BYTES + ENCRYPTION_OVERHEAD + 1,
                         "Encrypt and decrypt 256MB + 1 bytes",
                         0);
  }

  @Test
  public void testEncDecMoreThan256MB_MoreThanOneBlock() {
    _doEncryptAndDecrypt(LENGTH_256MB_BYTES + LENGTH_AES_BLOCKSIZE + 3,
                         LENGTH_256MB_BYTES + ENCRYPTION_OVERHEAD + LENGTH_AES_BLOCKSIZE + 3,
                         "Encrypt and decrypt 256MB + 16 + 3 bytes",
                         0);
  }

  @Test
  public void testEncDecMoreThan256MB_PlusOneBlock() {
    _doEncryptAndDecrypt(LENGTH_256MB_BYTES + LENGTH_AES_BLOCKSIZE,
                         LENGTH_256MB_BYTES + ENCRYPTION_OVERHEAD + LENGTH_AES_BLOCKSIZE,
                         "Encrypt and decrypt 256MB + 16 bytes",
                         0);
  }



  @Test
  public void testEncDec512MB() {
    _doEncryptAndDecrypt(LENGTH_256MB_BYTES * 2,
                         LENGTH_256MB_BYTES * 2 + ENCRYPTION_OVERHEAD,
                         "Encrypt and decrypt 512MB",
                         0);

  }

  @Test
  public void testEncDec1GB() {
    _doEncryptAndDecrypt(LENGTH_256MB_BYTES * 4,
                         LENGTH_256MB_BYTES * 4 + ENCRYPTION_OVERHEAD,
                         "Encrypt and decrypt 1GB",
                         0);

  }

  @Test
  public void testEncDec1GBPlus256MB() {
    _doEncryptAndDecrypt(LENGTH_256MB_BYTES * 5,
                         LENGTH_256MB_BYTES * 5 + ENCRYPTION_OVERHEAD,
                         "Encrypt and decrypt 1GB+256MB",
                         0);

  }

}
