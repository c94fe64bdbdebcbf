package id.devcode.security.jwt;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This is the token input. ExampleApplication passes a fresh random UUID as the id for every
 * token.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
public @Data class JwtClaim {

    private String id;

    private String subject;

    /** Extra claims written into the token; may be null. */
    private Map<String, Object> claims;

}
