package com.evredor.ball.service;

import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.List;

/**
 * sendSms declares no checked exception, so its outcome comes back in the returned BaseResponse.
 * The int type selects the sending method.
 */
public interface ISmsService {
    /**
     * 发送短信
     *
     * @param phone        手机号
     * @param code         code
     * @param signName     签名
     * @param templateCode 模板
     * @param type         方式
     * @return BaseResponse
     */
    BaseResponse sendSms(String phone, String code, String signName, String templateCode, int type);


    /**
     * 短信列表
     *
     * @return List<String>
     */
    List<String> smsList();
}
