/*
 * Checked exception that hands an arbitrary data payload to its catcher.
 */
package com.evredor.ball.auth;

public class IpDisabledException extends Exception {
    private Object data;

    public Object getData() {
        return data;
    }


    public IpDisabledException(Object data) {
        this.data = data;
    }
}
