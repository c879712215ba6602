/*
 * Configures STOMP messaging over WebSocket. Clients connect at /ws, send frames to application
 * handlers through /app, subscribe to the in-memory simple broker on /topic and /queue, and
 * receive per-user messages through the /user prefix. Every frame arriving from a client passes
 * through the injected auth interceptor before it reaches handlers or the broker.
 */
package com.drasalin.framework.api.realtime;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP 消息代理配置。
 * <p>端点 {@code /ws}；简单代理 {@code /topic}、{@code /queue}；用户前缀 {@code /user}；应用前缀 {@code /app}。</p>
 * <p>CONNECT 帧由 {@link StompAuthChannelInterceptor} 校验 JWT。</p>
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    private final StompAuthChannelInterceptor stompAuthChannelInterceptor;

    public WebSocketConfig(StompAuthChannelInterceptor stompAuthChannelInterceptor) {
        this.stompAuthChannelInterceptor = stompAuthChannelInterceptor;
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // The "*" pattern lets a page from any origin open the handshake, so who may connect is
        // decided by the channel interceptor, not by origin.
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic", "/queue");
        registry.setApplicationDestinationPrefixes("/app");
        registry.setUserDestinationPrefix("/user");
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // The interceptor is registered on the inbound channel, so it sees frames clients send,
        // including CONNECT, but not messages the server pushes out.
        registration.interceptors(stompAuthChannelInterceptor);
    }
}
