/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding through Bouncy Castle,
 * returning Base64 text. A key array holds a 16-byte IV followed by the AES key, as generateKey
 * builds it. encryptQueryable reuses that fixed IV, so equal plaintexts give equal ciphertexts.
 * encrypt draws a fresh IV on every call, stores it ahead of the ciphertext and marks the result
 * with PREFIX. decrypt uses that prefix to choose the matching path.
 */
package ch.dunes.util;

import org.bouncycastle.util.encoders.Base64;
import ch.dunes.util.security.SecureRandomUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 *
 *  Encrypted values have a PREFIX prepended. This is what is being stored. 
 */
public class CipherUtils {

    /**
     * AES block size in bytes; it is also the length of the IV at the front of every key and of
     * every prefixed ciphertext.
     */
    private static final int IV_LENGTH = 16;
    /**
     * generateKey asks for a 256-bit key, which is 32 bytes, so a full key array is 16 + 32 = 48
     * bytes.
     */
    private static final int AES_BIT_LENGTH = 256;

    /**
     *  This prefix identifies values encrypted with a random IV.
    */
    private static final String PREFIX = "{riv}";

    /**
     * Provide queryable (IV must be the same) encoding.
     */
    public static String encryptQueryable(byte[] keyBytes, String plainText) {
        // The IV comes from the key's first 16 bytes, so the same key and text always give the
        // same output, and a search value encrypted this way can be compared with stored
        // ciphertext.
        BufferedBlockCipher cipher = getCipher(keyBytes, true);

        byte[] plainTextBytes = StringUtil.toUTF8Bytes(plainText);
        // getOutputSize includes the padding, which PKCS7 always adds: 3 plaintext bytes need 16
        // output bytes, and 16 bytes need 32.
        byte[] cipherText = new byte[cipher.getOutputSize(plainTextBytes.length)];
        int outputLen = cipher.processBytes(plainTextBytes, 0, plainTextBytes.length, cipherText, 0);
        try {
            outputLen += cipher.doFinal(cipherText, outputLen);
        } catch (CryptoException ce) {
            throw new RuntimeException(ce);
        }
        // Only the bytes actually written are kept, and no PREFIX is added, so decrypt routes this
        // output to decryptLegacy.
        return new String(Base64.encode(Arrays.copyOfRange(cipherText, 0, outputLen)));
    }

    /**
     *  For highly-secure encryption, that is not queryable. 
     *  Only use this function if the encrypted value will not need to be queried.
     */
    public static String encrypt(byte[] keyBytes, String textToEncrypt) {
        byte[] bytesToEncrypt = textToEncrypt.getBytes(StandardCharsets.UTF_8);

        // A new random IV on each call, so encrypting the same text twice gives different results;
        // trimIV below discards the key's own IV.
        byte[] iv = SecureRandomUtils.nextBytes(IV_LENGTH);

        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
        KeyParameter keyParam = new KeyParameter(trimIV(keyBytes));
        CipherParameters cipherParams = new ParametersWithIV(keyParam, iv);
        cipher.reset();
        cipher.init(true, cipherParams);
        try {
            int outputBufSize = cipher.getOutputSize(bytesToEncrypt.length);
            byte[] outputBuf = new byte[outputBufSize];
            int outputBytesCount = cipher.processBytes(bytesToEncrypt, 0, bytesToEncrypt.length, outputBuf, 0);
            outputBytesCount += cipher.doFinal(outputBuf, outputBytesCount);

            // The layout is IV followed by ciphertext: for a 3-byte text that is 16 + 16 = 32
            // bytes, which Base64 turns into 44 characters after PREFIX.
            byte[] bytesAll = new byte[iv.length + outputBuf.length];
            System.arraycopy(iv, 0, bytesAll, 0, iv.length);
            System.arraycopy(outputBuf, 0, bytesAll, iv.length, outputBuf.length);

            return PREFIX + new String(Base64.encode(bytesAll));
        } catch (CryptoException e) {
            throw new RuntimeException("Encryption failed", e);
        }

    }

    /**
     *  Legacy method, used for values stored without the PREFIX
     */
    private static String decryptLegacy(byte[] keyBytes, String encrText) {
        byte[] encrTextBytes = Base64.decode(encrText);
        BufferedBlockCipher cipher = getCipher(keyBytes, false);

        // The buffer is sized before the padding is removed; outputLenRes counts only the real
        // plaintext bytes, and the String below is limited to that count.
        byte[] deCipherText = new byte[cipher.getOutputSize(encrTextBytes.length)];
        int outputLenRes = cipher.processBytes(encrTextBytes, 0, encrTextBytes.length, deCipherText, 0);
        try {
            // doFinal checks and strips the padding, so a wrong key or damaged input usually fails
            // here as a CryptoException wrapped in a RuntimeException.
            outputLenRes += cipher.doFinal(deCipherText, outputLenRes);
        } catch (CryptoException ce) {
            throw new RuntimeException(ce);
        }

        try {
            return new String(deCipherText, 0, outputLenRes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     *  Decide implementation based on which encode method was used (indicated by the PREFIX)
    */
    public static String decrypt(byte[] keyBytes, String textToDecrypt) {
        // Any text without PREFIX goes to decryptLegacy, so prefixed and unprefixed values can be
        // decrypted with the same key.
        if (textToDecrypt.startsWith(PREFIX)) {
            return decryptNew(keyBytes, textToDecrypt.substring(PREFIX.length()));
        } else {
            return decryptLegacy(keyBytes, textToDecrypt);
        }
    }

    private static String decryptNew(byte[] keyBytes, String encryptedText) {
        byte[] bytesToDecrypt = Base64.decode(encryptedText);

        // The first 16 decoded bytes are the IV that encrypt wrote; input shorter than that makes
        // arraycopy throw.
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(bytesToDecrypt, 0, iv, 0, IV_LENGTH);

        KeyParameter keyParam = new KeyParameter(trimIV(keyBytes));
        CipherParameters cipherParams = new ParametersWithIV(keyParam, iv);

        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
        cipher.reset();
        cipher.init(false, cipherParams);
        try {
            int outputBufSize = cipher.getOutputSize(bytesToDecrypt.length - IV_LENGTH);
            byte[] outputBuf = new byte[outputBufSize];
            int outputBytesCount = cipher.processBytes(bytesToDecrypt, IV_LENGTH, bytesToDecrypt.length - IV_LENGTH, outputBuf, 0);
            outputBytesCount += cipher.doFinal(outputBuf, outputBytesCount);
            return new String(outputBuf, 0, outputBytesCount, StandardCharsets.UTF_8);
        } catch (CryptoException e) {
            throw new RuntimeException("Decryption failed", e);
        }
    }

    /**
     * Generate a key suitable for encryption (includes a prepended "random" 16 byte IV).
     */
    public static byte[] generateKey() {

        CipherKeyGenerator ckg = new CipherKeyGenerator();

        ckg.init(new KeyGenerationParameters(SecureRandomUtils.getSecureRandom(), AES_BIT_LENGTH));
        byte[] encodedKey = ckg.generateKey();

        // A random 16-byte IV goes in front of the key, giving the layout that getCipher and
        // trimIV read back.
        byte[] ivData = SecureRandomUtils.nextBytes(IV_LENGTH);
        byte[] bytes = new byte[IV_LENGTH + encodedKey.length];
        System.arraycopy(ivData, 0, bytes, 0, IV_LENGTH);
        System.arraycopy(encodedKey, 0, bytes, IV_LENGTH, encodedKey.length);

        return bytes;
    }

    /**
     * Trim out the IV from a key making it suitable for regular key usage.
     */
    public static byte[] trimIV(byte[] keyBytes) {
        // Returns everything after the first 16 bytes; for a 48-byte generated key, that is the
        // 32-byte AES key.
        return Arrays.copyOfRange(keyBytes, IV_LENGTH, keyBytes.length);
    }

    private static BufferedBlockCipher getCipher(byte[] keyBytes, boolean forEncryption) {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
        // The key is read from offset 16 and the IV from offset 0 of the same array, so keyBytes
        // must hold 16 bytes plus a valid AES key length.
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(keyBytes, IV_LENGTH, keyBytes.length - IV_LENGTH),
                keyBytes, 0, IV_LENGTH));
        return cipher;
    }

}
