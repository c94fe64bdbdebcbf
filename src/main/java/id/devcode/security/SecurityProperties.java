/*
 * Binds security settings from Spring configuration into a mutable outer bean and three nested
 * beans, each bound under its own prefix from Constant. Lombok's @Data generates the accessors,
 * equals and toString. Field initializers act as defaults when a property is absent. Of these
 * classes only Jwt carries @Validated, so its constraints are checked when it is bound, and a
 * blank issuer or key then fails startup.
 */
package id.devcode.security;

import id.devcode.security.utils.Constant;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.header.writers.CrossOriginEmbedderPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginOpenerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.CrossOriginResourcePolicyHeaderWriter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.validation.annotation.Validated;

@Data
@ConfigurationProperties(Constant.SPRING_SECURITY)
@Valid
public class SecurityProperties {

  /**
   * Stays false unless the property is set explicitly.
   */
  private boolean allowByPass = false;

  /**
   * Maps each HTTP method, bound from keys such as GET, to its list of paths. It has no default,
   * so it is null when unconfigured.
   */
  private Map<HttpMethod, List<String>> whiteListUrl;


  @Data
  @ConfigurationProperties(Constant.SPRING_SECURITY_HEADERS)
  public static class Headers {

    private CrossOriginEmbedderPolicyHeaderWriter.CrossOriginEmbedderPolicy crossOriginEmbedderPolicy = CrossOriginEmbedderPolicyHeaderWriter.CrossOriginEmbedderPolicy.REQUIRE_CORP;
    private CrossOriginOpenerPolicyHeaderWriter.CrossOriginOpenerPolicy crossOriginOpenerPolicy = CrossOriginOpenerPolicyHeaderWriter.CrossOriginOpenerPolicy.SAME_ORIGIN;
    private CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy crossOriginResourcePolicy = CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy.SAME_ORIGIN;
    /**
     * Overriding this property replaces the whole policy string, so any directive kept must be
     * restated.
     */
    private String contentSecurityPolicy = "default-src 'self'; script-src 'self' 'unsafe-inline' 'unsafe-eval' https://storage.googleapis.com; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self' data:; object-src 'none'; connect-src 'self'; media-src 'none'; frame-ancestors 'none';";
    private String permissionPolicy = "accelerometer=(), camera=(), gyroscope=(), geolocation=(), magnetometer=(), microphone=(), midi=(), payment=(), sync-xhr=()";
    private ReferrerPolicyHeaderWriter.ReferrerPolicy referrerPolicy = ReferrerPolicyHeaderWriter.ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN;
    private XXssProtectionHeaderWriter.HeaderValue xssProtection = XXssProtectionHeaderWriter.HeaderValue.ENABLED_MODE_BLOCK;

  }

  @Data
  @Valid
  @Validated
  @ConfigurationProperties(Constant.SPRING_SECURITY_JWT)
  public static class Jwt {

    private String header = "Authorization";

    /**
     * The trailing space is part of the default, so "Bearer abc" minus this prefix leaves "abc".
     */
    private String prefix = "Bearer ";

    @NotNull
    @NotEmpty
    @NotBlank
    private String issuer;

    /**
     * The list needs at least one entry, but the entries themselves are not checked for blankness.
     */
    @NotNull
    @NotEmpty
    private List<String> audience;

    @NotNull
    @NotEmpty
    @NotBlank
    private String accessTokenKey;

    @NotNull
    @NotEmpty
    @NotBlank
    private String refreshTokenKey;

    /**
     * Durations bind from values such as 5m or PT5M.
     */
    private Duration accessTokenExpiredAt = Duration.ofMinutes(5);

    private Duration refreshTokenExpiredAt = Duration.ofDays(1);

    private String cookieAccessTokenName = "access_token";

    private String cookieRefreshTokenName = "refresh_token";

    @NotNull
    private String pathLoginUrl = "/login";

    @NotNull
    private String pathLogoutUrl = "/logout";

    @NotNull
    private String pathRefreshUrl = "/refresh-token";

  }

  @Data
  @ConfigurationProperties(Constant.SPRING_SECURITY_ACTUATOR)
  public static class Actuator {

    /**
     * Defaults to off when the property is absent.
     */
    private boolean enabled = false;

  }

}
