package id.devcode.security.utils;

/**
 * Application-level constant values for security configuration property prefixes.
 */
public final class Constant {

    /** Base prefix for all Spring Security properties. */
    public static final String SPRING_SECURITY = "spring.security";

    /** Prefix for security response headers configuration properties. */
    public static final String SPRING_SECURITY_HEADERS = "spring.security.headers";

    /** Prefix for JWT token configuration properties. */
    public static final String SPRING_SECURITY_JWT = "spring.security.jwt";

    /** Prefix for actuator security configuration properties. */
    public static final String SPRING_SECURITY_ACTUATOR = "spring.security.actuator";

    /** Property key for enabling or disabling actuator security endpoints. */
    public static final String SPRING_SECURITY_ACTUATOR_ENABLED = "spring.security.actuator.enabled";

    /**
     * The private constructor blocks instantiation, since this class holds only static constants
     * used as configuration property prefixes and keys.
     */
    private Constant() {}

}
