/*
 * Checked exception that carries a BallSystemConfig record, which the catcher reads through
 * getData.
 */
package com.evredor.ball.auth;

import com.evredor.ball.bean.dao.BallSystemConfig;

public class SystemStopException extends Exception {
    private BallSystemConfig data;

    public BallSystemConfig getData() {
        return data;
    }


    public SystemStopException(BallSystemConfig data) {
        this.data = data;
    }
}
