package com.evredor.ball.ws;

import org.springframework.stereotype.Component;

/**
 * Injected by the payment and statistics services, which call no member on it.
 */
@Component
public class WebSocketManager {
}
