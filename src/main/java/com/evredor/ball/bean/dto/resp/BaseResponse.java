/*
 * Controllers build their answers through these factories. Success answers use code 200 and the
 * text "success"; failures use 500 or a given code. remark and playerName carry data for
 * server-side logging only, because @JsonIgnore keeps them out of the JSON.
 */
package com.evredor.ball.bean.dto.resp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of every endpoint: code 200 for success, any other code for a failure, with a
 * message and optional data.
 */
@Data
@NoArgsConstructor
public class BaseResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int SUCCESS_CODE = 200;
    public static final int FAILED_CODE = 500;
    public static final BaseResponse SUCCESS = new BaseResponse(SUCCESS_CODE, "success", null);

    private Integer code;
    private String msg;
    private Object data;
    /**
     * What an operation changed and for which player, for the operation log; not sent.
     */
    @JsonIgnore
    private String remark;
    @JsonIgnore
    private String playerName;

    /**
     * Leaves remark and playerName null; callers that need the operation log set them afterwards.
     */
    public BaseResponse(Integer code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static BaseResponse successWithData(Object data) {
        return new BaseResponse(SUCCESS_CODE, "success", data);
    }

    public static BaseResponse successWithMsg(String msg) {
        return new BaseResponse(SUCCESS_CODE, msg, null);
    }

    public static BaseResponse failedWithMsg(String msg) {
        return new BaseResponse(FAILED_CODE, msg, null);
    }

    public static BaseResponse failedWithMsg(int code, String msg) {
        return new BaseResponse(code, msg, null);
    }

    public static BaseResponse failedWithData(int code, Object data) {
        // msg is always "failed" here, so the detail must travel in data, as the exception handler
        // does for code 103.
        return new BaseResponse(code, "failed", data);
    }
}
