/*
 * Checked exception with no payload; only its type tells callers anything.
 */
package com.evredor.ball.auth;

public class ToBalanceNotEnoughException extends Exception{
}
