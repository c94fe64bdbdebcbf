/*
 * Hashes and checks passwords with PBKDF2 for Spring Security's PasswordEncoder contract. encode
 * draws a 32-byte salt from an AES counter RNG, derives a 256-bit key with HMAC-SHA256 over 600000
 * iterations, and stores the Base64 hash, Base64 salt and iteration count joined by spaces.
 * matches splits a stored value and recomputes the hash with its salt, using the stored iteration
 * count, or the legacy SHA1 parameters when only two parts exist, then compares the two encodings
 * byte by byte.
 */
package id.devcode.security.encoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.uncommons.maths.random.AESCounterRNG;

public class ExtensionPassword implements PasswordEncoder {

    /**
     * A space cannot occur in standard Base64 output, so splitting on it recovers the parts.
     */
    private static final String SEPARATOR = " ";

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATION_COUNT = 600000;
    // Parameters of hashes stored in the older "<hash> <salt>" form
    private static final String LEGACY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int LEGACY_ITERATION_COUNT = 1000;
    /**
     * Key length in bits, so each hash is 32 bytes, or 44 Base64 characters.
     */
    private static final int KEY_LENGTH = 256;
    /**
     * Salt length in bytes.
     */
    private static final int SALT_LENGTH = 32;

    @Override
    public String encode(CharSequence rawPassword) {
        return computePasswordHash(rawPassword.toString());
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return verify(rawPassword.toString(), encodedPassword);
    }

    private String computePasswordHash(String input){
        byte[] salt = computeSalt(SALT_LENGTH);
        // The result looks like "<44-char hash> <44-char salt> 600000".
        String computedPassword = computeHash(input, salt, ALGORITHM, ITERATION_COUNT);

        return  computedPassword
                + SEPARATOR
                + Base64.getEncoder().encodeToString(salt)
                + SEPARATOR
                + ITERATION_COUNT;
    }

    /**
     * SneakyThrows rethrows the checked NoSuchAlgorithmException and InvalidKeySpecException from
     * the key factory without declaring them.
     */
    @SneakyThrows
    private String computeHash(String input, byte[] salt, String algorithm, int iterationCount) {
        PBEKeySpec spec = new PBEKeySpec(
                input.toCharArray(),
                salt,
                iterationCount,
                KEY_LENGTH);
        SecretKeyFactory secretKeyFactory
                = SecretKeyFactory.getInstance(algorithm);

        byte[] hashedPassword
                = secretKeyFactory.generateSecret(spec).getEncoded();

        return Base64.getEncoder().encodeToString(hashedPassword);
    }

    @SneakyThrows
    private byte[] computeSalt(final int length) {
        byte[] buffer = new byte[length];
        new AESCounterRNG().nextBytes(buffer);
        return buffer;
    }

    // Stored form is "<hash> <salt> <iterations>", hash and salt Base64-encoded; the older
    // "<hash> <salt>" form is verified with the legacy parameters
    private boolean verify(String password, String hashedPassword) {
        String[] parts = hashedPassword.split(SEPARATOR);
        // An empty or single-token value splits into one part and fails without any hashing.
        if (parts.length < 2)
            return false;

        byte[] salt = Base64.getDecoder().decode(parts[1]);
        // The third part is parsed as the iteration count, so a non-numeric count throws
        // NumberFormatException instead of returning false.
        String computedPassword = parts.length > 2
                ? computeHash(password, salt, ALGORITHM, Integer.parseInt(parts[2]))
                : computeHash(password, salt, LEGACY_ALGORITHM, LEGACY_ITERATION_COUNT);

        // MessageDigest.isEqual returns false on differing lengths and otherwise compares every
        // byte.
        return MessageDigest.isEqual(
                parts[0].getBytes(StandardCharsets.UTF_8),
                computedPassword.getBytes(StandardCharsets.UTF_8));
    }

}
