/*
 * Builds the stateless HTTP security chain and inserts the JWT filter before
 * UsernamePasswordAuthenticationFilter, so the authentication exists before authorization rules
 * are applied. Login, refresh, logout, actuator, WebSocket and upload paths are open, along with
 * async and error dispatches. Every other request needs authentication, and an unauthenticated one
 * gets a bare 401 from the entry point.
 */
package com.drasalin.framework.api.security;

import com.drasalin.framework.application.auth.ITokenService;
import com.drasalin.framework.infrastructure.auth.JwtService;
import com.drasalin.framework.infrastructure.tenant.ThreadLocalTenantContext;

import jakarta.servlet.DispatcherType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
public class SecurityConfig {

    @Bean
    public AuthenticationEntryPoint authenticationEntryPoint() {
        // Answers with status 401 only, with no redirect and no login page.
        return new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED);
    }

    /**
     * The JWT filter is built here from the injected services rather than declared as a bean of
     * its own.
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http,
                                            JwtService jwtService,
                                            ITokenService tokenService,
                                            ThreadLocalTenantContext tenantContext) throws Exception {
        http
            .csrf(csrf -> csrf.disable())
            .sessionManagement(sess -> sess.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authorizeHttpRequests(auth -> auth
                .dispatcherTypeMatchers(DispatcherType.ASYNC, DispatcherType.ERROR).permitAll()
                .requestMatchers(
                    "/api/auth/login",
                    "/api/auth/refresh",
                    "/api/auth/logout",
                    "/actuator/**"
                ).permitAll()
                .requestMatchers("/ws/**").permitAll()
                .requestMatchers("/uploads/**").permitAll()
                .anyRequest().authenticated()
            )
            .exceptionHandling(ex -> ex
                .authenticationEntryPoint(authenticationEntryPoint())
            )
            .addFilterBefore(
                new JwtAuthenticationFilter(jwtService, tokenService, tenantContext),
                UsernamePasswordAuthenticationFilter.class
            );
        // build() turns the accumulated settings into the SecurityFilterChain bean.
        return http.build();
    }
}
