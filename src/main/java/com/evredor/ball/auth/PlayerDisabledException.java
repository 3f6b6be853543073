package com.evredor.ball.auth;

/**
 * Checked exception thrown when the token resolves to a player whose status is disabled.
 */
public class PlayerDisabledException extends Exception {
}
