/*
 * Builds the Set-Cookie and Authorization headers for issued tokens and the headers that delete
 * the token cookies. buildHttpHeaders takes cookie names, values and expiries from a JwtResponse,
 * while clearHttpHeaders takes the names from the JWT properties. Both route through
 * buildResponseCookie, so every cookie carries the same attributes.
 */
package id.devcode.security.jwt;

import id.devcode.security.SecurityProperties;

import java.time.Duration;
import java.time.LocalDateTime;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;

public record JwtCookieBuilder(SecurityProperties.Jwt jwtProperties) {

    /**
     * Cookies are HttpOnly, Secure, SameSite Strict and partitioned, scoped to the root path so
     * every endpoint receives them.
     */
    public ResponseCookie buildResponseCookie(String name, String value, Duration maxAge) {
        return ResponseCookie.from(name, value)
                .httpOnly(true)
                .secure(true)
                .path("/")
                .sameSite("Strict")
                .maxAge(maxAge)
                .partitioned(true)
                .build();
    }

    public HttpHeaders buildHttpHeaders(JwtResponse jwtResponse) {
        HttpHeaders httpHeaders = new HttpHeaders();

        var now = LocalDateTime.now();

        // Max age is the time left until expiry, e.g. an expiry 15 minutes ahead gives 900
        // seconds; a null expiry throws NullPointerException.
        var maxAgeAccessToken = Duration.between(now, jwtResponse.getAccessTokenExpiredAt());
        var maxAgeRefreshToken = Duration.between(now, jwtResponse.getRefreshTokenExpiredAt());

        httpHeaders.add(HttpHeaders.SET_COOKIE, buildResponseCookie(
                jwtResponse.getCookieAccessTokenName(),
                jwtResponse.getAccessToken(),
                maxAgeAccessToken
        ).toString());

        httpHeaders.add(HttpHeaders.SET_COOKIE, buildResponseCookie(
                jwtResponse.getCookieRefreshTokenName(),
                jwtResponse.getRefreshToken(),
                maxAgeRefreshToken
        ).toString());
        // The access token is also sent as an Authorization Bearer header, alongside the two
        // cookies.
        httpHeaders.setBearerAuth(jwtResponse.getAccessToken());
        return httpHeaders;
    }

    public HttpHeaders clearHttpHeaders(){
        HttpHeaders httpHeaders = new HttpHeaders();
        // A zero max age with the same name and path as the original cookie makes the browser
        // delete it.
        httpHeaders.add(HttpHeaders.SET_COOKIE, buildResponseCookie(
                jwtProperties.getCookieAccessTokenName(), "", Duration.ZERO).toString());
        httpHeaders.add(HttpHeaders.SET_COOKIE, buildResponseCookie(
                jwtProperties.getCookieRefreshTokenName(),"", Duration.ZERO).toString());
        return httpHeaders;
    }

}
