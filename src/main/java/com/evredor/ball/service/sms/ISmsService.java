/*
 * Declares SMS sending and code handling: sendSms, smsList, checkCode for a phone and sign, and
 * clearCode for the same pair.
 */
package com.evredor.ball.service.sms;

import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.List;

public interface ISmsService {

    BaseResponse sendSms(String phone, String areaCode, String ip, String sign, int i,String templateId);

    List<String> smsList();

    BaseResponse checkCode(String phone, String sign);

    void clearCode(String phone, String sign);


}
