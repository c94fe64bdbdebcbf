package id.devcode.security.jwt;

/**
 * JWT token type: access token or refresh token.
 */
public enum JwtType {

    /** Access token for API access. */
    ACCESS_TOKEN,

    /** Refresh token for obtaining new access tokens. */
    REFRESH_TOKEN

}
