/*
 * Sets up servlet security around JWTs: a password encoder, an authentication manager backed by
 * the context's UserDetailsService, a JWT service and a cookie builder made from the jwt
 * properties, and a JWT filter placed before the username/password filter in one filter chain. The
 * chain's headers, whitelisted URLs, actuator access and bypass switch all come from the bound
 * SecurityProperties and its nested classes, with values also loaded from security.properties on
 * the classpath. The context must also supply a UserDetailsService and an ObjectMapper, because
 * several factory methods take them as parameters.
 */
package id.devcode.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import id.devcode.security.encoder.ExtensionPassword;
import id.devcode.security.jwt.JwtAuthenticationFilter;
import id.devcode.security.jwt.JwtCookieBuilder;
import id.devcode.security.jwt.JwtService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Registers only in servlet web applications; reactive or non-web contexts get none of these
 * beans.
 */
// Before Boot's own security auto-configurations, whose default chains back off for this one.
@AutoConfiguration(beforeName = {
    "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration",
    "org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration"
})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties({
    // The nested classes are registered as beans of their own, so they can be injected separately,
    // as jwtService and securityFilterChain do.
    SecurityProperties.class,
    SecurityProperties.Headers.class,
    SecurityProperties.Jwt.class,
    SecurityProperties.Actuator.class
})
@EnableWebSecurity
@EnableMethodSecurity(jsr250Enabled = true, securedEnabled = true)
@PropertySource(value = "classpath:/security.properties")
@Slf4j
public class SecurityAutoConfiguration {

  // This encoder is injected into extensionAuthenticationManager below, so credential checks use
  // it.
  @Bean
  public PasswordEncoder extensionPasswordEncoder() {
    log.debug("Initializing extension password encoder");
    return new ExtensionPassword();
  }

  @Bean
  public AuthenticationManager extensionAuthenticationManager(
      HttpSecurity http, UserDetailsService userDetailsService, PasswordEncoder passwordEncoder)
      throws Exception {
    log.debug("Initializing extension authentication manager");

    // The builder comes from the injected HttpSecurity's shared objects and is given the user
    // lookup and the encoder before it is built.
    var authenticationManagerBuilder = http.getSharedObject(AuthenticationManagerBuilder.class);
    authenticationManagerBuilder
        .userDetailsService(userDetailsService)
        .passwordEncoder(passwordEncoder);
    // A builder can be built only once; a second build() call on it throws.
    return authenticationManagerBuilder.build();
  }

  @Bean
  public JwtService jwtService(SecurityProperties.Jwt jwtProperties) {
    log.debug("Initializing jwt service");
    return new JwtService(jwtProperties);
  }

  @Bean
  public JwtAuthenticationFilter jwtAuthenticationFilter(
      SecurityProperties securityProperties,
      JwtService jwtService,
      UserDetailsService userDetailsService,
      ObjectMapper objectMapper) {
    log.debug("Initializing jwt authentication filter");
    return new JwtAuthenticationFilter(
        securityProperties, jwtService, userDetailsService, objectMapper);
  }

  // Takes only the jwt properties, the same ones that configure JwtService.
  @Bean
  public JwtCookieBuilder jwtCookieBuilder(SecurityProperties.Jwt jwtProperties) {
    log.debug("Initializing jwt cookie builder");
    return new JwtCookieBuilder(jwtProperties);
  }

  @Bean
  public SecurityFilterChain securityFilterChain(
      HttpSecurity http,
      SecurityProperties securityProperties,
      SecurityProperties.Headers headers,
      SecurityProperties.Actuator actuator,
      JwtAuthenticationFilter jwtAuthenticationFilter)
      throws Exception {
    log.debug("Initializing security filter chain");
    // Each header value is read from the Headers properties once, when the chain is built. CSRF
    // protection and the logout handling are switched off for every request.
    return http.csrf(AbstractHttpConfigurer::disable)
        .logout(AbstractHttpConfigurer::disable)
        .headers(header -> header
            .crossOriginEmbedderPolicy(c -> c.policy(headers.getCrossOriginEmbedderPolicy()))
            .crossOriginOpenerPolicy(c -> c.policy(headers.getCrossOriginOpenerPolicy()))
            .crossOriginResourcePolicy(c -> c.policy(headers.getCrossOriginResourcePolicy()))
            .contentSecurityPolicy(c -> c.policyDirectives(headers.getContentSecurityPolicy()))
            .permissionsPolicyHeader(c -> c.policy(headers.getPermissionPolicy()))
            .referrerPolicy(c -> c.policy(headers.getReferrerPolicy()))
            .xssProtection(c -> c.headerValue(headers.getXssProtection())))
        .authorizeHttpRequests(authorize -> {
          securityProperties.getWhiteListUrl().forEach((method, paths) ->
              authorize.requestMatchers(method, paths.toArray(String[]::new)).permitAll());
          // When enabled, every path under /actuator is open to any method without authentication.
          if (actuator.isEnabled()) {
            authorize.requestMatchers("/actuator/**").permitAll();
          }
          // With bypass on, the catch-all permits every request; otherwise anything not matched
          // above needs an authenticated user, such as one set by the JWT filter that runs before
          // the username/password filter.
          if (securityProperties.isAllowByPass()) {
            authorize.anyRequest().permitAll();
          } else {
            authorize.anyRequest().authenticated();
          }
        })
        .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
        .build();
  }
}
