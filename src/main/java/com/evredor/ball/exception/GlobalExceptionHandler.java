/*
 * Catches exceptions thrown while a controller or an interceptor handles a request and returns a
 * BaseResponse as the JSON body instead. No HTTP status is set, so the code travels inside the
 * body. The auth failures reuse AuthPlayerService's TOKEN_INVALID and PLAYER_INVALID codes with a
 * fixed message. The IP, stop and finish failures pass the exception's data through.
 */
package com.evredor.ball.exception;

import com.evredor.ball.auth.IpDisabledException;
import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.PlayerFinishException;
import com.evredor.ball.auth.SystemStopException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.utils.ResponseMessageUtil;

import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns the exceptions that carry data for the handler into the program's answers. The codes
 * reuse HTTP numbers, as AuthPlayerService does.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {
    public static final int IP_DISABLED = 401;
    public static final int SYSTEM_STOP = 503;
    public static final int PLAYER_FINISH = 406;

    @ExceptionHandler(IpDisabledException.class)
    public BaseResponse ipDisabled(IpDisabledException e) {
        return BaseResponse.failedWithData(IP_DISABLED, e.getData());
    }

    @ExceptionHandler(SystemStopException.class)
    public BaseResponse systemStop(SystemStopException e) {
        return BaseResponse.failedWithData(SYSTEM_STOP, e.getData());
    }

    @ExceptionHandler(TokenInvalidedException.class)
    public BaseResponse tokenInvalid(TokenInvalidedException e) {
        // The exception carries nothing that the answer uses: the fixed text goes in msg and data
        // stays null.
        return BaseResponse.failedWithMsg(AuthPlayerService.TOKEN_INVALID, "token invalid");
    }

    @ExceptionHandler(PlayerDisabledException.class)
    public BaseResponse playerDisabled(PlayerDisabledException e) {
        return BaseResponse.failedWithMsg(AuthPlayerService.PLAYER_INVALID, "player disabled");
    }

    /**
     * The player must finish the turnover (or the account move) that the data names first.
     */
    @ExceptionHandler(PlayerFinishException.class)
    public BaseResponse playerFinish(PlayerFinishException e) {
        return BaseResponse.failedWithData(PLAYER_FINISH, e.getData());
    }

    /**
     * A request field that fails its check answers code 103 with the key that its annotation names.
     */
    @ExceptionHandler(BindException.class)
    public BaseResponse bindFailed(BindException e) {
        // Only the first field error is reported. For example, a WalletRequest whose address
        // exceeds 128 characters gives field "address" and key "addressTooLong", which are passed
        // to ResponseMessageUtil and answered with code 103.
        FieldError error = e.getFieldError();
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage(error.getField(), error.getDefaultMessage()));
    }
}
