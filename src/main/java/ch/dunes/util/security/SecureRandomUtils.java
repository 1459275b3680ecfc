/*
 * Hands out one static SecureRandom shared by all callers; nextBytes fills a new array of the
 * requested length from it.
 */
package ch.dunes.util.security;

import java.security.SecureRandom;

/**
 * One shared strong random source for keys and initialization vectors.
 */
public class SecureRandomUtils
{
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    public static SecureRandom getSecureRandom()
    {
        return SECURE_RANDOM;
    }

    /**
     * Returns a new array of the given length filled with random bytes.
     */
    public static byte[] nextBytes(final int length)
    {
        // A negative length throws NegativeArraySizeException, and zero gives an empty array.
        byte[] bytes = new byte[length];
        SECURE_RANDOM.nextBytes(bytes);
        return bytes;
    }
}
