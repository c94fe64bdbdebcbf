package id.devcode.security.jwt;

import id.devcode.security.SecurityProperties;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Function;

import javax.crypto.SecretKey;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

/**
 * JWT service with access and refresh token support.
 *
 * <p>Provides methods for generating, validating, and parsing JWT tokens.
 *
 */
@Slf4j
public record JwtService(SecurityProperties.Jwt jwtProperties) {

	public SecurityProperties.Jwt getJwtProperties() {
		return jwtProperties;
	}

	/**
	 * Generate access and refresh tokens for the given claim.
	 *
	 * @param claim the JWT claim containing user information
	 * @return the JWT response containing tokens and cookie names
	 */
	public JwtResponse generateToken(JwtClaim claim) {

		var accessToken = this.generateToken(claim, JwtType.ACCESS_TOKEN);
		var refreshToken = this.generateToken(claim, JwtType.REFRESH_TOKEN);
		// The expiry is read back by parsing the freshly signed token, so it matches the embedded
		// claim exactly; this also fails fast if the signing key cannot verify its own output.
		var expiredAccessToken = this.getClaims(accessToken, JwtType.ACCESS_TOKEN, Claims::getExpiration).toInstant().atZone(ZoneId.systemDefault())
			.toLocalDateTime();
		var expiredRefreshToken = this.getClaims(refreshToken, JwtType.REFRESH_TOKEN, Claims::getExpiration)
			.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

		return JwtResponse.builder()
			.accessToken(accessToken)
			.refreshToken(refreshToken)
			.accessTokenExpiredAt(expiredAccessToken)
			.refreshTokenExpiredAt(expiredRefreshToken)
			.cookieAccessTokenName(jwtProperties.getCookieAccessTokenName())
			.cookieRefreshTokenName(jwtProperties.getCookieRefreshTokenName())
			.build();
	}

	/**
	 * Extract JWT token from the Authorization header.
	 *
	 * @param request the servlet request
	 * @return the JWT token, or null if not present or invalid format
	 */
	public String getToken(HttpServletRequest request) {

		var header = request.getHeader(jwtProperties.getHeader());

		// A header that lacks the configured prefix yields null rather than an error, letting
		// callers fall back to the cookie.
		if (!StringUtils.hasText(header) || !header.startsWith(jwtProperties.getPrefix())) {
			return null;
		}

		// replace removes every occurrence of the prefix, not just the leading one, so a prefix
		// repeated inside the token value would also be stripped.
		return header.replace(jwtProperties.getPrefix(), "").trim();
	}

	/**
	 * Get JWT token from the cookie based on the token type.
	 *
	 * @param request the servlet request
	 * @param type the token type (access or refresh)
	 * @return the JWT token, or null if not present
	 */
	public String getTokenCookie(HttpServletRequest request, JwtType type) {

		var name = switch (type) {
				case JwtType.ACCESS_TOKEN -> jwtProperties.getCookieAccessTokenName();
				case JwtType.REFRESH_TOKEN -> jwtProperties.getCookieRefreshTokenName();
			};

		// getCookies returns null when the request carries no cookies, so this guard keeps the
		// stream from failing.
		if (request.getCookies() == null || request.getCookies().length == 0)
			return null;

		// Only the first cookie with a matching name is used; later duplicates are ignored.
		return Arrays.stream(request.getCookies())
			.filter(c -> name.equals(c.getName()))
			.findFirst().map(Cookie::getValue).orElse(null);
	}

	/**
	 * Validate JWT token signature and expiration.
	 *
	 * @param token the JWT token string
	 * @param type the token type (access or refresh)
	 * @return true if the token is valid
	 * @throws Exception if the token is invalid
	 */
	public boolean validateToken(String token, JwtType type) {

		try {

			Jwts.parser().verifyWith(getSigningKey(type)).build().parseSignedClaims(token);
			return true;
		} catch (Exception e) {
			log.error("Invalid JWT signature: {}", e.getMessage(), e);
			// The exception is rethrown after logging, so this method never returns false; callers
			// must catch to treat a token as invalid.
			throw e;
		}
	}

	/**
	 * Extract claims from JWT token using a resolver function.
	 *
	 * @param token the JWT token string
	 * @param type the token type (access or refresh)
	 * @param resolver the function to extract specific claim value
	 * @param <T> the type of the claim value
	 * @return the extracted claim value
	 */
	public <T> T getClaims(String token, JwtType type, Function<Claims, T> resolver) {

		var claims = Jwts.parser().verifyWith(getSigningKey(type))
			.build().parseSignedClaims(token).getPayload();
		return resolver.apply(claims);
	}

	/**
	 * Generate JWT token for the given claim and token type.
	 *
	 * @param claim the JWT claim containing user information
	 * @param type the token type (access or refresh)
	 * @return the generated JWT token string
	 */
	private String generateToken(JwtClaim claim, JwtType type) {

		var issuedAt = new Date();
		var expiredAt = switch (type) {
			case JwtType.ACCESS_TOKEN -> Date.from(issuedAt.toInstant().plus(jwtProperties.getAccessTokenExpiredAt()));
			case JwtType.REFRESH_TOKEN -> Date.from(issuedAt.toInstant().plus(jwtProperties.getRefreshTokenExpiredAt()));
		};

		return Jwts.builder().header().type("JWT")
			.and()
			.id(claim.getId())
			.subject(claim.getSubject())
			.audience().add(jwtProperties.getAudience())
			.and()
			.issuer(jwtProperties.getIssuer())
			.issuedAt(issuedAt)
			.expiration(expiredAt)
			.signWith(getSigningKey(type), Jwts.SIG.HS512)
			.claims(claim.getClaims()).compact();
	}

	/**
	 * Get the signing key for JWT token based on token type.
	 *
	 * @param type the token type (access or refresh)
	 * @return the SecretKey for signing
	 */
	private SecretKey getSigningKey(JwtType type) {

		var secret = switch (type) {
			case JwtType.ACCESS_TOKEN -> jwtProperties.getAccessTokenKey();
			case JwtType.REFRESH_TOKEN -> jwtProperties.getRefreshTokenKey();
		};

		var keyBytes = decodeSecret(secret);

		// hmacShaKeyFor rejects keys shorter than 256 bits, and HS512 signing requires at least
		// 512 bits.
		return Keys.hmacShaKeyFor(keyBytes);
	}

	/**
	 * Decode the given secret string to a byte array.
	 *
	 * @param secret the secret string
	 * @return the decoded secret as a byte array
	 */
	private byte[] decodeSecret(String secret) {

		if (secret == null) throw new IllegalArgumentException("Secret cannot be null");

		var secretKey = secret.trim();

		// Decoding falls through URL-safe Base64, then standard Base64, then raw UTF-8 bytes; a
		// plain-text secret that happens to be valid Base64 is decoded, not used verbatim.
		try {
			return Decoders.BASE64URL.decode(secretKey);
		} catch (Exception ignored) {}

		try {
			return Decoders.BASE64.decode(secretKey);
		} catch (Exception ignored) {}

		return secretKey.getBytes(StandardCharsets.UTF_8);
	}
}
