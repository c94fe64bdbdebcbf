/*
 * Servlet filter that runs once per request and turns a JWT into a Spring Security authentication.
 * doFilterInternal takes the path within the application and hands it to validateToken. That
 * method takes the token from the request or from a cookie and validates it as a refresh token on
 * the refresh path or as an access token elsewhere. When validation passes and the path is outside
 * every white-list group, checkAuthentication loads the user and stores an authentication in the
 * SecurityContextHolder. A ClaimJwtException makes buildResponseNonLogout write a 401 JSON body,
 * except on the logout and login paths, which continue down the chain.
 */
package id.devcode.security.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;

import id.devcode.security.SecurityProperties;
import id.devcode.web.domain.response.MetaResponse;
import id.devcode.web.domain.response.Response;

import io.jsonwebtoken.ClaimJwtException;
import io.jsonwebtoken.Claims;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

@Slf4j
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final SecurityProperties securityProperties;
    private final JwtService jwtService;
    private final UserDetailsService userDetailsService;
    private final ObjectMapper objectMapper;

    public JwtAuthenticationFilter(SecurityProperties securityProperties, JwtService jwtService, UserDetailsService userDetailsService, ObjectMapper objectMapper) {
        this.securityProperties = securityProperties;
        this.jwtService = jwtService;
        this.userDetailsService = userDetailsService;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain)
            throws ServletException, IOException {
        // The path excludes the context path, and every later check is a substring match against
        // it.
        String path = new UrlPathHelper().getPathWithinApplication(request);
        try {
            validateToken(path, request);
        }catch (ClaimJwtException e) {
            buildResponseNonLogout(path, response);
            // Logout and login go on unauthenticated; any other path has had its 401
            if (response.isCommitted()) {
                return;
            }
        }
        // Reached on success or after an exception on the login or logout path, in which case no
        // authentication has been set.
        filterChain.doFilter(request, response);
    }

    /**
     * The subject claim is used as the username, and the token itself becomes the credentials of
     * the authentication; a null user leaves the context unchanged.
     */
    protected void checkAuthentication(HttpServletRequest request, String token, JwtType jwtType) {
        String subject = jwtService.getClaims(token, jwtType, Claims::getSubject);
        UserDetails userDetails = userDetailsService.loadUserByUsername(subject);
        if (userDetails != null) {
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken =
                    new UsernamePasswordAuthenticationToken(userDetails, token, userDetails.getAuthorities());
            CustomJwtAuthenticationDetails customJwtAuthenticationDetails = new CustomJwtAuthenticationDetails(request);
            // Newlines are stripped so the details log as a single line.
            log.debug("Authentication Details: {}", customJwtAuthenticationDetails.toString().replace("\n", ""));
            usernamePasswordAuthenticationToken.setDetails(customJwtAuthenticationDetails);
            SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
        }
    }

    protected void validateToken(String path, HttpServletRequest request) {

        // true when the path is not listed in any white-list group
        boolean isPathNotInWhiteList = securityProperties.getWhiteListUrl()
                .entrySet().stream()
                .noneMatch(e -> e.getValue().contains(path));

        String token = jwtService.getToken(request);

        // On the refresh path a token found on the request takes priority, and the refresh cookie
        // is read only when it is null.
        if (path.contains(jwtService.getJwtProperties().getPathRefreshUrl())) {
            String tokenCookie = token == null ?
                    jwtService.getTokenCookie(request, JwtType.REFRESH_TOKEN) : token;
            if (StringUtils.hasText(tokenCookie)
                    && jwtService.validateToken(tokenCookie, JwtType.REFRESH_TOKEN) && isPathNotInWhiteList) {
                checkAuthentication(request, tokenCookie, JwtType.REFRESH_TOKEN);
            }
        } else {
            // On the login path there is no cookie fallback, so a login request carrying only an
            // access cookie is not validated or authenticated.
            String tokenCookie = token == null && !path.contains(jwtService.getJwtProperties().getPathLoginUrl()) ?
                    jwtService.getTokenCookie(request, JwtType.ACCESS_TOKEN) : token;
            if (StringUtils.hasText(tokenCookie)
                    && jwtService.validateToken(tokenCookie, JwtType.ACCESS_TOKEN) && isPathNotInWhiteList) {
                checkAuthentication(request, tokenCookie, JwtType.ACCESS_TOKEN);
            }
        }
    }

    /**
     * On the logout or login path nothing is written and the response stays uncommitted, which is
     * what lets doFilterInternal continue the chain.
     */
    protected void buildResponseNonLogout(String path, HttpServletResponse response) throws IOException {
        if (!path.contains(jwtService.getJwtProperties().getPathLogoutUrl())
                && !path.contains(jwtService.getJwtProperties().getPathLoginUrl())) {
            Response<Void> responseBody = Response.<Void>builder()
                    .meta(MetaResponse.builder()
                            .status(HttpServletResponse.SC_UNAUTHORIZED)
                            .httpStatus(HttpServletResponse.SC_UNAUTHORIZED)
                            .userMessage("Expired or invalid JWT token")
                            .message("Unauthorized")
                            .serverDate(System.currentTimeMillis())
                            .build())
                    .build();
            // Status, content type and body are set before writing, since headers cannot change
            // once the body is flushed.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.getWriter().write(objectMapper.writeValueAsString(responseBody));
            // Flushing commits the response, and doFilterInternal relies on isCommitted to stop
            // the chain.
            response.getWriter().flush();
        }
    }

}
