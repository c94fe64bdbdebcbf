/*
 * A small Spring Boot host for the security library, with one in-memory user and endpoints for
 * login, refresh, logout, the caller's name and an admin-only path. Login checks credentials
 * through the AuthenticationManager. Login and refresh share one helper that issues a fresh token
 * pair and returns it both as cookie and Authorization headers and as the response body.
 */
package id.devcode.security.example;

import id.devcode.security.jwt.JwtClaim;
import id.devcode.security.jwt.JwtCookieBuilder;
import id.devcode.security.jwt.JwtResponse;
import id.devcode.security.jwt.JwtService;

import jakarta.annotation.security.RolesAllowed;

import java.util.UUID;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The host application's part: its users and its login, refresh and logout endpoints. */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private final AuthenticationManager authenticationManager;
    private final JwtService jwtService;
    private final JwtCookieBuilder jwtCookieBuilder;

    public ExampleApplication(AuthenticationManager authenticationManager, JwtService jwtService,
                              JwtCookieBuilder jwtCookieBuilder) {
        this.authenticationManager = authenticationManager;
        this.jwtService = jwtService;
        this.jwtCookieBuilder = jwtCookieBuilder;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public static UserDetailsService userDetailsService(PasswordEncoder passwordEncoder) {
        return new InMemoryUserDetailsManager(User.withUsername("alice")
                .password(passwordEncoder.encode("secret")).roles("USER").build());
    }

    @PostMapping("/login")
    public ResponseEntity<JwtResponse> login(@RequestParam String username, @RequestParam String password) {
        // This throws on bad credentials, so no tokens are issued; the tests expect 403 for a
        // wrong password.
        var authentication = authenticationManager.authenticate(
                UsernamePasswordAuthenticationToken.unauthenticated(username, password));
        return tokens(authentication.getName());
    }

    @PostMapping("/refresh-token")
    public ResponseEntity<JwtResponse> refreshToken(Authentication authentication) {
        return tokens(authentication.getName());
    }

    @PostMapping("/logout")
    public ResponseEntity<Void> logout() {
        // Returns the builder's cookie-clearing headers with an empty body; the tests expect both
        // cookies to come back with Max-Age=0.
        return ResponseEntity.ok().headers(jwtCookieBuilder.clearHttpHeaders()).build();
    }

    @GetMapping("/me")
    public String me(Authentication authentication) {
        return authentication.getName();
    }

    @GetMapping("/admin")
    @RolesAllowed("ADMIN")
    public String admin() {
        return "admin";
    }

    /**
     * A new random id on each call makes every issued token pair distinct, even for the same user.
     * Only the id and subject are set, with no extra claims.
     */
    private ResponseEntity<JwtResponse> tokens(String username) {
        var jwtResponse = jwtService.generateToken(
                JwtClaim.builder().id(UUID.randomUUID().toString()).subject(username).build());
        return ResponseEntity.ok().headers(jwtCookieBuilder.buildHttpHeaders(jwtResponse)).body(jwtResponse);
    }

}
