/*
 * Computes FNV hashes of byte arrays: 64-bit FNV-1 plus 32- and 64-bit FNV-1a, each one loop over
 * the bytes where overflow wraps silently.
 */
package net.draberia.viabedrock.api.util;

public final class Fnv1 {

    private static final long FNV1_64_INIT = 0xcbf29ce484222325L;
    private static final long FNV1_PRIME_64 = 1099511628211L;

    private static final int FNV1_32_INIT = 0x811c9dc5;
    private static final int FNV1_PRIME_32 = 16777619;

    public static long fnv1_64(final byte[] data) {
        long hash = FNV1_64_INIT;
        for (final byte b : data) {
            // FNV-1 multiplies before mixing in the byte; the 1a methods below reverse that order,
            // so results differ.
            hash *= FNV1_PRIME_64;
            hash ^= (b & 0xffL);
        }
        return hash;
    }

    public static int fnv1a_32(final byte[] data) {
        int hash = FNV1_32_INIT;
        for (final byte b : data) {
            // Masking keeps the byte unsigned, so negative bytes don't sign-extend into the high
            // bits.
            hash ^= (b & 0xff);
            hash *= FNV1_PRIME_32;
        }
        return hash;
    }

    public static long fnv1a_64(final byte[] data) {
        long hash = FNV1_64_INIT;
        for (final byte b : data) {
            hash ^= Byte.toUnsignedLong(b);
            hash *= FNV1_PRIME_64;
        }
        return hash;
    }

    private Fnv1() {
    }

}
