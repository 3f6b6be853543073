/*
 * Receives provider callbacks under /player/pay/callback: 188 for payment notices and 189 for
 * payout notices. The mappings set no HTTP method, so any method is accepted. Each handler binds
 * the request parameters into a callback object, stamps the caller IP into its ext field, hands it
 * to IPlayerPayServiceIN2, and replies with the plain string "success".
 */
package com.evredor.ball.controller.player;

import com.evredor.ball.bean.dto.api.ind.in2.In2BehalfCallBack;
import com.evredor.ball.bean.dto.api.ind.in2.In2PayCallBack;
import com.evredor.ball.service.pay.IPlayerPayServiceIN2;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.utils.IpUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 玩家支付回调3入口
 */
@RestController
@RequestMapping("/player")
@Api(tags = "玩家 - 支付回调3", hidden = true)
public class PlayerPay3Controller {

    @Resource
    IPlayerService playerService;
    
    @Resource
    private IPlayerPayServiceIN2 iPlayerPayServiceIN2;

    /**
     * 支付回调
     *
     * @param payNotice 回调实体
     * @param request 请求实体
     * @return Object
     */
    @RequestMapping("pay/callback/188")
    @ApiOperation(value = "", hidden = true)
    public Object payCallback188(In2PayCallBack payNotice, HttpServletRequest request) {
        // This overwrites any ext value bound from request parameters, so the service sees the
        // address the call actually came from.
        payNotice.setExt(IpUtil.getIpAddress(request));
        iPlayerPayServiceIN2.payCallBack(payNotice);
        // "success" is returned only after payCallBack returns. If it throws, the exception
        // propagates instead.
        return "success";
    }

    /**
     * 代付回调
     *
     * @param payNotice 回调实体
     * @param request 请求实体
     * @return Object
     */
    @RequestMapping("pay/callback/189")
    @ApiOperation(value = "", hidden = true)
    public Object payCallback189(In2BehalfCallBack payNotice, HttpServletRequest request) {
        // Same IP stamping as the payment callback, but the payout notice goes to payCallBackIn2
        // rather than payCallBack.
        payNotice.setExt(IpUtil.getIpAddress(request));
        iPlayerPayServiceIN2.payCallBackIn2(payNotice);
        return "success";
    }

}
