package id.devcode.security.encoder;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ExtensionPasswordTest {

    private final ExtensionPassword encoder = new ExtensionPassword();

    @Test
    void matchesOnlyTheEncodedPassword() {
        String encoded = encoder.encode("secret");

        assertThat(encoder.matches("secret", encoded)).isTrue();
        assertThat(encoder.matches("wrong", encoded)).isFalse();
        assertThat(encoder.matches("secret", encoded.replace(" ", ""))).isFalse();
    }

    @Test
    void saltsEachEncoding() {
        assertThat(encoder.encode("secret")).isNotEqualTo(encoder.encode("secret"));
    }

}
