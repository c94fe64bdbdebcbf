/*
 * Checks the client type derived from the User-Agent header, using a helper that builds a mock
 * request and leaves the header out when given null.
 */
package id.devcode.security.jwt;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class CustomJwtAuthenticationDetailsTest {

    private static ClientType clientType(String userAgent) {
        var request = new MockHttpServletRequest();
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent);
        }
        return new CustomJwtAuthenticationDetails(request).getClientType();
    }

    @Test
    void tellsClientTypeFromUserAgent() {
        assertThat(clientType("Mozilla/5.0 (Linux; Android 14) Mobile")).isEqualTo(ClientType.MOBILE);
        // An iPhone agent counts as MOBILE through "Mobi", since it lacks "Android".
        assertThat(clientType("Mozilla/5.0 (iPhone) Mobi Safari")).isEqualTo(ClientType.MOBILE);
        // A desktop Linux agent without either marker is WEB.
        assertThat(clientType("Mozilla/5.0 (X11; Linux x86_64)")).isEqualTo(ClientType.WEB);
        assertThat(clientType(null)).isEqualTo(ClientType.UNKNOWN);
    }

}
