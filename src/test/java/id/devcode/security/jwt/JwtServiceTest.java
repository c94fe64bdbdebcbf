/*
 * Tests JwtService directly, without Spring, built from properties filled in by hand. It issues a
 * token pair and reads its claims back, checks each token against its own key, and extracts a
 * token from a Bearer header or from a named cookie.
 */
package id.devcode.security.jwt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import id.devcode.security.SecurityProperties;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.Cookie;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class JwtServiceTest {

    private final JwtService jwtService = new JwtService(properties());

    private static SecurityProperties.Jwt properties() {
        var jwt = new SecurityProperties.Jwt();
        jwt.setIssuer("issuer");
        jwt.setAudience(List.of("audience"));
        jwt.setAccessTokenKey(Base64.getEncoder().encodeToString(new byte[64]));
        // The refresh key differs from the access key, which the later check that an access token
        // fails as a refresh token depends on.
        byte[] refreshKey = new byte[64];
        refreshKey[0] = 1;
        jwt.setRefreshTokenKey(Base64.getEncoder().encodeToString(refreshKey));
        return jwt;
    }

    @Test
    void generatedTokenCarriesItsClaims() {
        var response = jwtService.generateToken(new JwtClaim("id-1", "alice", Map.of("role", "USER")));

        // Passing the identity function returns the whole Claims object for inspection.
        Claims claims = jwtService.getClaims(response.getAccessToken(), JwtType.ACCESS_TOKEN, c -> c);
        assertThat(claims.getSubject()).isEqualTo("alice");
        assertThat(claims.getIssuer()).isEqualTo("issuer");
        // The configured audience list comes back as the token's audience claim.
        assertThat(claims.getAudience()).containsExactly("audience");
        // Extra entries from the JwtClaim map are written into the token as claims.
        assertThat(claims.get("role")).isEqualTo("USER");
        assertThat(jwtService.validateToken(response.getRefreshToken(), JwtType.REFRESH_TOKEN)).isTrue();
        // Validating with the wrong token type throws rather than returning false.
        assertThatThrownBy(() -> jwtService.validateToken(response.getAccessToken(), JwtType.REFRESH_TOKEN))
                .isInstanceOf(RuntimeException.class);
    }

    @Test
    void readsTokenFromPrefixedHeaderOnly() {
        var request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Token abc");
        // A header with a prefix other than Bearer yields null, not the raw value.
        assertThat(jwtService.getToken(request)).isNull();

        request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer abc");
        assertThat(jwtService.getToken(request)).isEqualTo("abc");
    }

    @Test
    void readsTokenFromNamedCookie() {
        var request = new MockHttpServletRequest();
        // With no cookies at all, the lookup returns null rather than failing.
        assertThat(jwtService.getTokenCookie(request, JwtType.ACCESS_TOKEN)).isNull();

        request.setCookies(new Cookie("refresh_token", "r"), new Cookie("access_token", "a"));
        assertThat(jwtService.getTokenCookie(request, JwtType.ACCESS_TOKEN)).isEqualTo("a");
    }

}
