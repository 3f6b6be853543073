/*
 * Requests a USDT payment link by posting the order DTO as a JSON body. Callers receive either an
 * empty string or the gateway's full response text.
 */
package com.evredor.ball.service.pay.impl;

import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dto.api.PayParamDto;
import com.evredor.ball.service.pay.IPlayerPayService;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PlayerPayServiceImpl implements IPlayerPayService {

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    /**
     * Posts the order as JSON to the channel's server (ustdServer).
     */
    @Override
    public String requestPayUrl(BallPaymentManagement paymentManagement, PayParamDto payParamDto) {
        try {
            String body = JsonUtil.toJson(payParamDto);
            apiLog.info("USDT请求支付数据：{}", body);
            // No headers are passed, only the JSON body.
            String response = HttpUtil.doPost(paymentManagement.getUstdServer(), null, body);
            apiLog.info("USDT请求支付地址:{}", response);
            // A response with no non-blank UrlAddress, unparsable JSON or any exception gives an
            // empty string. Otherwise the whole body is returned rather than the address alone, so
            // callers parse it again.
            Map res = JsonUtil.fromJson(response, Map.class);
            Object urlAddress = res.get("UrlAddress");
            if (urlAddress == null || StringUtils.isBlank(urlAddress.toString())) {
                return "";
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
