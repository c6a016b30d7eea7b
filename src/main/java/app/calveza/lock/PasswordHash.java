/*
 * Derives and checks salted PBKDF2 password hashes stored as the text
 * "v1:rounds:salt-hex:hash-hex". create draws a random 16-byte salt, derives a 256-bit key and
 * formats it. matches parses that text, rejects any other version or round count, and compares the
 * keys in constant time.
 */
package app.calveza.lock;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasswordHash {
    /**
     * Written into every encoded hash, and matches requires the stored count to equal it, so
     * changing this value makes every existing hash fail to match.
     */
    private static final int ROUNDS = 120000;
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 255 stops sign extension, so byte -1 prints as "ff"; Locale.US keeps the
        // digits ASCII.
        for (byte item : b) s.append(String.format(Locale.US, "%02x", item & 255));
        return s.toString();
    }

    private static byte[] bytes(String s) {
        // An odd length or a non-hex character throws IllegalArgumentException, which matches
        // turns into false.
        if (s.length() % 2 != 0) throw new IllegalArgumentException();
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // Character.digit returns -1 for a non-hex character; for "7f" the byte is 7<<4 | 15 =
            // 127.
            int high = Character.digit(s.charAt(i * 2), 16), low = Character.digit(s.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException();
            b[i] = (byte) ((high << 4) | low);
        }
        return b;
    }

    private static byte[] derive(char[] password, byte[] salt, int rounds) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, rounds, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's copy of the password even when derivation throws.
            spec.clearPassword();
        }
    }

    public static String create(char[] password) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // 16 salt bytes give 32 hex characters and 256 bits give 64, the lengths matches checks
        // for.
        return "v1:" + ROUNDS + ":" + hex(salt) + ":" + hex(derive(password, salt, ROUNDS));
    }

    public static boolean matches(char[] password, String encoded) throws Exception {
        try {
            String[] parts = encoded.split(":");
            // A malformed string returns false instead of throwing.
            if (parts.length != 4 || !parts[0].equals("v1") || !parts[1].equals(String.valueOf(ROUNDS)) || parts[2].length() != 32 || parts[3].length() != 64) return false;
            return MessageDigest.isEqual(bytes(parts[3]), derive(password, bytes(parts[2]), ROUNDS));
        } catch (IllegalArgumentException unused) {
            return false;
        }
    }

}
