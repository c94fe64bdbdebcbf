/*
 * Drives the example application end to end through MockMvc. It checks that login sets two
 * hardened cookies and a bearer header, that protected paths accept either that header or the
 * access-token cookie, that refresh accepts only the refresh-token cookie, and that logout expires
 * both cookies. It also checks the default security headers, role and actuator denial, and startup
 * failure on a blank issuer. Nested classes with their own contexts check property overrides and
 * the bypass switch.
 */
package id.devcode.security.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.http.HttpHeaders.AUTHORIZATION;
import static org.springframework.http.HttpHeaders.SET_COOKIE;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class ExampleApplicationTest {

    @Autowired
    MockMvc mockMvc;

    /**
     * The method is static and takes the MockMvc as an argument so that the nested classes can log
     * in through their own context's MockMvc.
     */
    static MockHttpServletResponse login(MockMvc mockMvc) throws Exception {
        return mockMvc.perform(post("/login").param("username", "alice").param("password", "secret"))
                .andExpect(status().isOk())
                .andReturn().getResponse();
    }

    @Test
    void loginGivesCookiesAndBearerHeader() throws Exception {
        var response = login(mockMvc);

        // Both cookies, access and refresh, must carry HttpOnly, Secure and SameSite=Strict.
        assertThat(response.getHeaders(SET_COOKIE)).hasSize(2)
                .allSatisfy(cookie -> assertThat(cookie).contains("HttpOnly", "Secure", "SameSite=Strict"));
        assertThat(response.getCookie("access_token").getValue()).isNotBlank();
        assertThat(response.getCookie("refresh_token").getValue()).isNotBlank();
        // The header carries the same token as the access cookie, with a Bearer prefix.
        assertThat(response.getHeader(AUTHORIZATION))
                .isEqualTo("Bearer " + response.getCookie("access_token").getValue());
        // In this setup a failed login answers 403, not 401.
        mockMvc.perform(post("/login").param("username", "alice").param("password", "wrong"))
                .andExpect(status().isForbidden());
    }

    @Test
    void meNeedsAnAccessToken() throws Exception {
        var response = login(mockMvc);

        mockMvc.perform(get("/me").header(AUTHORIZATION, response.getHeader(AUTHORIZATION)))
                .andExpect(content().string("alice"));
        mockMvc.perform(get("/me").cookie(response.getCookie("access_token")))
                .andExpect(content().string("alice"));
        // Without any token the request is refused with 403.
        mockMvc.perform(get("/me")).andExpect(status().isForbidden());
    }

    @Test
    void refreshTokenNeedsARefreshToken() throws Exception {
        var response = login(mockMvc);

        // A refresh returns a new token pair: a bearer header, plus a refresh_token field in the
        // JSON body.
        mockMvc.perform(post("/refresh-token").cookie(response.getCookie("refresh_token")))
                .andExpect(status().isOk())
                .andExpect(header().exists(AUTHORIZATION))
                .andExpect(jsonPath("$.refresh_token").isNotEmpty());
        // The access token is rejected on the refresh path, so the two kinds of token are not
        // interchangeable.
        mockMvc.perform(post("/refresh-token").cookie(response.getCookie("access_token")))
                .andExpect(status().isForbidden());
    }

    @Test
    void logoutClearsBothCookies() throws Exception {
        var response = login(mockMvc);

        var cookies = mockMvc.perform(post("/logout").header(AUTHORIZATION, response.getHeader(AUTHORIZATION)))
                .andExpect(status().isOk())
                .andReturn().getResponse().getHeaders(SET_COOKIE);
        // Max-Age=0 on both cookies tells the browser to delete them.
        assertThat(cookies).hasSize(2).allSatisfy(cookie -> assertThat(cookie).contains("Max-Age=0"));
    }

    @Test
    void securityHeadersAndRolesApply() throws Exception {
        var response = login(mockMvc);

        // The login response already carries these headers under default properties, with no extra
        // configuration.
        assertThat(response.getHeader("Cross-Origin-Embedder-Policy")).isEqualTo("require-corp");
        assertThat(response.getHeader("Cross-Origin-Opener-Policy")).isEqualTo("same-origin");
        assertThat(response.getHeader("Cross-Origin-Resource-Policy")).isEqualTo("same-origin");
        assertThat(response.getHeader("Content-Security-Policy")).startsWith("default-src 'self';");
        assertThat(response.getHeader("Permissions-Policy")).startsWith("accelerometer=()");
        assertThat(response.getHeader("Referrer-Policy")).isEqualTo("strict-origin-when-cross-origin");
        assertThat(response.getHeader("X-XSS-Protection")).isEqualTo("1; mode=block");
        mockMvc.perform(get("/admin").header(AUTHORIZATION, response.getHeader(AUTHORIZATION)))
                .andExpect(status().isForbidden());
        // With default properties the actuator is closed, even its health endpoint.
        mockMvc.perform(get("/actuator/health")).andExpect(status().isForbidden());
    }

    @Test
    void blankIssuerStopsTheStart() {
        // Port 0 lets the system pick a free port for this extra context. A blank issuer must fail
        // property binding with an error that names the issuer field.
        assertThatThrownBy(() -> SpringApplication.run(ExampleApplication.class,
                "--server.port=0", "--spring.security.jwt.issuer= "))
                .hasStackTraceContaining("on field 'issuer'");
    }

    /**
     * Each nested class has its own property set, so Spring builds a separate context for it.
     */
    @Nested
    @TestPropertySource(properties = {
            "spring.security.actuator.enabled=true",
            "spring.security.headers.referrer-policy=no-referrer",
            "spring.security.jwt.access-token-expired-at=2s"})
    class WithProperties {

        // The enclosing instance is injected from the default context; this one is from its own.
        @Autowired
        MockMvc mockMvc;

        @Test
        void expiredAccessTokenGivesJsonUnauthorizedExceptOnLogin() throws Exception {
            var response = login(mockMvc);
            // Waits longer than the 2-second access-token lifetime set above, so the token has
            // expired.
            Thread.sleep(3000);

            // An expired token gives 401 with a JSON body whose meta holds the status and message,
            // unlike the 403 for a missing token.
            mockMvc.perform(get("/me").header(AUTHORIZATION, response.getHeader(AUTHORIZATION)))
                    .andExpect(status().isUnauthorized())
                    .andExpect(jsonPath("$.meta.httpStatus").value(401))
                    .andExpect(jsonPath("$.meta.message").value("Unauthorized"));
            // Login still succeeds while an expired bearer header is sent, so the expiry check
            // does not block the login path.
            mockMvc.perform(post("/login").param("username", "alice").param("password", "secret")
                            .header(AUTHORIZATION, response.getHeader(AUTHORIZATION)))
                    .andExpect(status().isOk())
                    .andExpect(header().exists(AUTHORIZATION));
        }

        @Test
        void propertiesOpenActuatorAndOverrideHeaders() throws Exception {
            // With the actuator enabled, the health endpoint is open and the referrer policy
            // follows the property instead of the default.
            mockMvc.perform(get("/actuator/health"))
                    .andExpect(status().isOk())
                    .andExpect(header().string("Referrer-Policy", "no-referrer"));
        }

    }

    @Nested
    @TestPropertySource(properties = "spring.security.allow-by-pass=true")
    class WithByPass {

        @Autowired
        MockMvc mockMvc;

        @Test
        void byPassOpensEveryPath() throws Exception {
            // Logout without any token succeeds here only because the bypass property opens every
            // path.
            mockMvc.perform(post("/logout")).andExpect(status().isOk());
        }

    }

}
