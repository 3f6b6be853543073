package com.evredor.ball.auth;

/**
 * Checked exception carrying the turnover or transfer requirement (a Map) that blocks the player;
 * null is accepted.
 */
public class PlayerFinishException extends Exception {
    private Object data;

    public Object getData() {
        return data;
    }


    public PlayerFinishException(Object data) {
        this.data = data;
    }
}
