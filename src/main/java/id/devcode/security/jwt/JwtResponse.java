/*
 * Token payload returned to clients, holding the access and refresh tokens with their expiry
 * times. Jackson writes snake_case keys and "yyyy-MM-dd HH:mm:ss" timestamps. The cookie names
 * stay out of the JSON and default to "access_token" and "refresh_token". Lombok generates the
 * accessors, both constructors and the builder.
 */
package id.devcode.security.jwt;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public @Data class JwtResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private @JsonProperty("access_token") String accessToken;

    private @JsonProperty("refresh_token") String refreshToken;

    private @JsonProperty("access_token_expired_at") @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss") LocalDateTime accessTokenExpiredAt;

    private @JsonProperty("refresh_token_expired_at") @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss") LocalDateTime refreshTokenExpiredAt;

    /**
     * Builder.Default keeps this initial value when the builder call does not set the name.
     */
    @Builder.Default
    private @JsonIgnore String cookieAccessTokenName = "access_token";

    @Builder.Default
    private @JsonIgnore String cookieRefreshTokenName = "refresh_token";

}
