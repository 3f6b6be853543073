/*
 * A checked exception that carries an arbitrary payload object, which getData returns.
 */
package com.evredor.ball.exception;

public class BehalfSocketTimeoutException extends Exception {

    private Object data;

    public Object getData() {
        return data;
    }

    public BehalfSocketTimeoutException(Object data) {
        this.data = data;
    }
}
