/*
 * Tests the ExtensionPassword encoder through encode and matches, and rebuilds its hashes with the
 * JDK's PBKDF2 to pin the stored format: a Base64 hash and a Base64 salt separated by a space.
 */
package id.devcode.security.encoder;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class ExtensionPasswordTest {

    private final ExtensionPassword encoder = new ExtensionPassword();

    @Test
    void matchesOnlyTheEncodedPassword() {
        String encoded = encoder.encode("secret");

        assertThat(encoder.matches("secret", encoded)).isTrue();
        assertThat(encoder.matches("wrong", encoded)).isFalse();
        // Removing the separating space must make an otherwise correct password fail to match.
        assertThat(encoder.matches("secret", encoded.replace(" ", ""))).isFalse();
    }

    @Test
    void hashesWithSha256AtOwaspIterationsAndStillReadsSha1Hashes() throws Exception {
        String[] parts = encoder.encode("secret").split(" ");
        byte[] salt = Base64.getDecoder().decode(parts[1]);

        assertThat(parts[0]).isEqualTo(hash("PBKDF2WithHmacSHA256", salt, 600000));
        // A hash made with HMAC-SHA1 at 1000 iterations over the same salt must still be accepted,
        // alongside the new SHA-256 hashes.
        assertThat(encoder.matches("secret", hash("PBKDF2WithHmacSHA1", salt, 1000) + " " + parts[1])).isTrue();
    }

    private static String hash(String algorithm, byte[] salt, int iterations) throws Exception {
        // The 256-bit key length must equal what the encoder stores, since the first assertion
        // compares the two hashes exactly.
        var spec = new PBEKeySpec("secret".toCharArray(), salt, iterations, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
    }

    @Test
    void saltsEachEncoding() {
        assertThat(encoder.encode("secret")).isNotEqualTo(encoder.encode("secret"));
    }

}
