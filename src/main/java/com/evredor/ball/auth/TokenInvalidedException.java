package com.evredor.ball.auth;

/**
 * Checked exception thrown when the request carries no token or one that no longer resolves to a
 * player.
 */
public class TokenInvalidedException extends Exception {
}
