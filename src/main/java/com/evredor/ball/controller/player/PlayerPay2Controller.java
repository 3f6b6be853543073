/*
 * Receives asynchronous payment and behalf notifications from many external payment channels and
 * hands each one to a channel-specific service. Every handler follows one pattern. Spring binds
 * the request into a channel DTO, from request parameters, from the message body, or from a JSON
 * string in the NoticeParams parameter. The handler stamps the DTO with the address returned by
 * IpUtil.getIpAddress, in some cases copies a signature header onto it, calls the service, and
 * returns the fixed acknowledgement text that channel is sent. Routes come in pairs under
 * /player/pay/callback/N: the even number goes to a payment method, the following odd number to a
 * behalf method, and several pairs share one service. The controller holds no mutable state of its
 * own, only the injected services.
 */
package com.evredor.ball.controller.player;

import com.evredor.ball.bean.dto.api.dza.juhe.BehalfCallBackDtoJuhe;
import com.evredor.ball.bean.dto.api.dza.wd.PayCallBackDtoWD;
import com.evredor.ball.bean.dto.api.dza.xinfa.BehalfCallBackDtoXinfa;
import com.evredor.ball.bean.dto.api.dza.xinfa.PayCallBackDtoXinfa;
import com.evredor.ball.bean.dto.api.egy.boy.PayCallBackDtoBoy2;
import com.evredor.ball.bean.dto.api.egy.fast.PayCallBackDtoFast;
import com.evredor.ball.bean.dto.api.egy.jy.BehalfCallBackDtoJY;
import com.evredor.ball.bean.dto.api.egy.jy.PayCallBackDtoJY;
import com.evredor.ball.bean.dto.api.egy.ous.OusPayCallBack;
import com.evredor.ball.bean.dto.api.egy.ow.BehalfCallBackDtoOW;
import com.evredor.ball.bean.dto.api.egy.ow.PayCallBackDtoOW;
import com.evredor.ball.bean.dto.api.egy.sun.SunBehalfCallBack;
import com.evredor.ball.bean.dto.api.egy.sun.SunPayCallBack;
import com.evredor.ball.bean.dto.api.idn.waka.BehalfCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.idn.waka.PayCallBackDtoWaka;
import com.evredor.ball.bean.dto.api.ind.able.PayCallBackDtoAble;
import com.evredor.ball.bean.dto.api.ind.behalfcha.PayBehalfNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.cha.PayNoticeDtoCHA;
import com.evredor.ball.bean.dto.api.ind.dr.PayCallBackDtoDR;
import com.evredor.ball.bean.dto.api.ind.in2.In2BehalfCallBack;
import com.evredor.ball.bean.dto.api.ind.in2.In2PayCallBack;
import com.evredor.ball.bean.dto.api.ind.joy.PayCallBackDtoJoy;
import com.evredor.ball.bean.dto.api.ken.BehalfCallBackDtoSIM;
import com.evredor.ball.bean.dto.api.ken.PayCallBackDtoLL;
import com.evredor.ball.bean.dto.api.ken.PayCallBackDtoSIM;
import com.evredor.ball.bean.dto.api.ken.ot.BehalfCallBackDtoOT;
import com.evredor.ball.bean.dto.api.ken.ot.PayCallBackDtoOT;
import com.evredor.ball.bean.dto.api.pak.one.PayCallBackDtoOne;
import com.evredor.ball.bean.dto.api.vdn.lq.BehalfCallBackDtoLQ;
import com.evredor.ball.bean.dto.api.vdn.lq.PayCallBackDtoLQ;
import com.evredor.ball.bean.dto.api.vdn.tech.PayParamBackDtoTech;
import com.evredor.ball.bean.dto.api.vdn.v8.PayCallBackDtoV8;
import com.evredor.ball.bean.dto.api.vdn.vn.PayParamBackDtoVN;
import com.evredor.ball.service.admin.IBallPayBehalfService;
import com.evredor.ball.service.pay.IPlayerPayServiceAble;
import com.evredor.ball.service.pay.IPlayerPayServiceAfast;
import com.evredor.ball.service.pay.IPlayerPayServiceAllPay;
import com.evredor.ball.service.pay.IPlayerPayServiceBoy2;
import com.evredor.ball.service.pay.IPlayerPayServiceDr;
import com.evredor.ball.service.pay.IPlayerPayServiceFAST;
import com.evredor.ball.service.pay.IPlayerPayServiceIN2;
import com.evredor.ball.service.pay.IPlayerPayServiceJY;
import com.evredor.ball.service.pay.IPlayerPayServiceOW;
import com.evredor.ball.service.pay.IPlayerPayServiceOne;
import com.evredor.ball.service.pay.IPlayerPayServiceOne2;
import com.evredor.ball.service.pay.IPlayerPayServiceWakai;
import com.evredor.ball.service.pay.dza.IPlayerPayServiceJuhe;
import com.evredor.ball.service.pay.dza.IPlayerPayServiceWd;
import com.evredor.ball.service.pay.dza.IPlayerPayServiceXinfa;
import com.evredor.ball.service.pay.ida.IPlayerPayServiceJoy;
import com.evredor.ball.service.pay.ken.IPlayerPayServiceLL;
import com.evredor.ball.service.pay.ken.IPlayerPayServiceOT;
import com.evredor.ball.service.pay.ken.IPlayerPayServiceSIM;
import com.evredor.ball.service.pay.ken.now.IPlayerPayServiceNow;
import com.evredor.ball.service.pay.ken.now.NowPayCallback;
import com.evredor.ball.service.pay.ken.pink.IPlayerPayServicePink;
import com.evredor.ball.service.pay.ken.pink.PinkPayCallback;
import com.evredor.ball.service.pay.ken.rich.IPlayerPayServiceRich;
import com.evredor.ball.service.pay.ken.rich.RichPayCallback;
import com.evredor.ball.service.pay.ken.watch.IPlayerPayServiceWatch;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceLQ;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceTech;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceV8;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceVN;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.utils.IpUtil;
import com.evredor.ball.utils.JsonUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route below is prefixed with /player. hidden = true keeps these handlers out of the
 * generated Swagger documentation, but the endpoints themselves still respond to any caller that
 * knows the path.
 */
@RestController
@RequestMapping("/player")
@Api(tags = "玩家 - 支付回调2", hidden = true)
public class PlayerPay2Controller {

    @Resource
    IPlayerService playerService;

    /**
     * Serves both In2 routes: payCallBack for payment notices and payCallBackIn2 for behalf
     * notices.
     */
    @Resource
    private IPlayerPayServiceIN2 iPlayerPayServiceIN2;

    /**
     * Used only by the pay/callback/139 handler, which sends Fast behalf notices here instead of
     * to playerPayServiceFAST.
     */
    @Resource
    private IBallPayBehalfService payBehalfService;

    /**
     * Handles both directions with the same PayCallBackDtoBoy2 class; only the method called
     * differs.
     */
    @Resource
    private IPlayerPayServiceBoy2 iPlayerPayServiceBoy2;
    /**
     * Shared by routes 126/127 and 156/157, which make identical calls except for the integer
     * constant passed as the second argument (66 or 81).
     */
    @Resource
    private IPlayerPayServiceOne2 iPlayerPayServiceOne2;
    /**
     * Shared by routes 128/129 and 186/187, whose handlers are identical.
     */
    @Resource
    private IPlayerPayServiceOW iPlayerPayServiceOW;
    @Resource
    private IPlayerPayServiceJY playerPayServiceJy;
    @Resource
    private IPlayerPayServiceDr playerPayServiceDr;
    @Resource
    private IPlayerPayServiceAble playerPayServiceAble;


    @Resource
    private IPlayerPayServiceOne playerPayServiceOne;
    @Resource
    private IPlayerPayServiceFAST playerPayServiceFAST;
    @Resource
    private IPlayerPayServiceVN playerPayServiceVN;
    /**
     * Receives the Waka DTO classes from routes 142/143 and 150/151, separate from
     * iPlayerPayServiceWakai, which receives the same classes from 152/153 and 160/161.
     */
    @Resource
    private IPlayerPayServiceAfast playerPayServiceAfast;

    @Resource
    private IPlayerPayServiceV8 playerPayServiceV8;
    @Resource
    private IPlayerPayServiceJoy playerPayServiceJoy;
    @Resource
    private IPlayerPayServiceXinfa playerPayServiceXinfa;

    @Resource
    private IPlayerPayServiceWakai iPlayerPayServiceWakai;

    @Resource
    private IPlayerPayServiceLL iPlayerPayServiceLL;

    /**
     * Its methods take both the parsed DTO and the raw body text. See routes 158/159.
     */
    @Resource
    private IPlayerPayServiceSIM iPlayerPayServiceSIM;


    @Resource
    private IPlayerPayServiceLQ iPlayerPayServiceLQ;

    @Resource
    private IPlayerPayServiceOT iPlayerPayServiceOT;

    /**
     * Receives OusPayCallBack on route 166 and BehalfCallBackDtoJuhe on route 167.
     */
    @Resource
    private IPlayerPayServiceJuhe playerPayServiceJuhe;

    @Resource
    private IPlayerPayServiceTech playerPayServiceTech;

    /**
     * Serves three route pairs, 170/171, 176/177 and 180/181. Each pair passes PayCallBackDtoWD
     * for both payment and behalf notices.
     */
    @Resource
    private IPlayerPayServiceWd playerPayServiceWd;


    /**
     * Receives the Sun DTO classes from routes 172/173.
     */
    @Resource
    private IPlayerPayServiceWatch playerPayServiceWatch;

    @Resource
    private IPlayerPayServiceRich playerPayServiceRich;

    /**
     * Receives the CHA notice DTOs from routes 178/179, both mapped for POST only.
     */
    @Resource
    private IPlayerPayServiceAllPay playerPayServiceAllPay;

    @Resource
    private IPlayerPayServicePink playerPayServicePink;

    @Resource
    private IPlayerPayServiceNow playerPayServiceNow;



    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/122")
    public Object payCallback36(In2PayCallBack payNotice, HttpServletRequest request) {

        // The address is written into the DTO before the service call, so the service receives it
        // together with the notice. This DTO uses setExt, where most others use setExtInfo.
        payNotice.setExt(IpUtil.getIpAddress(request));
        iPlayerPayServiceIN2.payCallBack(payNotice);
        // The reply is fixed and the service's result is ignored. Only an exception thrown by the
        // service stops this text from being returned.
        return "success";
    }

    /**
     * Bound from request parameters like the payment route above, into the In2 behalf DTO.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/123")
    public Object payCallback37(In2BehalfCallBack payNotice, HttpServletRequest request) {

        payNotice.setExt(IpUtil.getIpAddress(request));
        // Behalf notices go to payCallBackIn2 on the same service, not to a method named
        // behalfCallBack.
        iPlayerPayServiceIN2.payCallBackIn2(payNotice);
        return "success";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/124")
    public Object payCallback124(@RequestBody PayCallBackDtoBoy2 payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceBoy2.payCallBack(payNotice);
        // This channel is answered with uppercase SUCCESS. The reply text differs from route to
        // route, and changing it changes what the channel receives.
        return "SUCCESS";
    }


    /**
     * Same DTO class and body binding as the payment route; only the service method differs.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/125")
    public Object payCallback125(@RequestBody PayCallBackDtoBoy2 payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceBoy2.behalfCallBack(payNotice);
        return "SUCCESS";
    }

    /**
     * Body-bound PayCallBackDtoOne sent to the One2 service rather than to playerPayServiceOne.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/126")
    public Object payCallback126(@RequestBody PayCallBackDtoOne payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        // The constant 66 is passed unchanged. Route 156 makes the same call with 81, so this
        // value is the only thing that separates the two routes.
        iPlayerPayServiceOne2.payCallBack(payNotice, 66);
        return "success";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/127")
    public Object payCallback127(@RequestBody PayCallBackDtoOne payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        // Same constant as the paired payment route, passed to the behalf method.
        iPlayerPayServiceOne2.behalfCallBack(payNotice, 66);
        return "success";
    }

    /**
     * The notice arrives as a JSON string in the required NoticeParams request parameter. If that
     * parameter is absent, Spring rejects the request before the method body runs.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/128")
    public Object payCallback128(@RequestParam(value = "NoticeParams") String noticeParams, HttpServletRequest request) {

        try {

            // JsonUtil.fromJson declares IOException, which the catch below handles. The DTO is
            // stamped only after parsing succeeds.
            PayCallBackDtoOW payNotice = JsonUtil.fromJson(noticeParams, PayCallBackDtoOW.class);
            payNotice.setExtInfo(IpUtil.getIpAddress(request));
            iPlayerPayServiceOW.payCallBack(payNotice);
            return "SUCCESS";
        } catch (IOException e) {
            // Only IOException is caught. A parse failure is printed, the service is never called,
            // and the sender still gets SUCCESS, the same reply as for a handled notice. Runtime
            // exceptions from the service are not caught and propagate.
            e.printStackTrace();
            return "SUCCESS";
        }

    }


    /**
     * Same NoticeParams JSON handling as route 128, parsed into the OW behalf DTO.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/129")
    public Object payCallback129(@RequestParam(value = "NoticeParams") String noticeParams, HttpServletRequest request) {

        BehalfCallBackDtoOW payNotice = null;
        try {

            payNotice = JsonUtil.fromJson(noticeParams, BehalfCallBackDtoOW.class);
            payNotice.setExtInfo(IpUtil.getIpAddress(request));
            // Reached only if parsing succeeded; the OW behalf method receives the stamped DTO.
            iPlayerPayServiceOW.behalfCallBack(payNotice);
            return "SUCCESS";


        } catch (IOException e) {
            // As on the payment route, a parse failure is printed and still answered with SUCCESS.
            e.printStackTrace();
            return "SUCCESS";
        }

    }


    /**
     * Bound from request parameters, not from the body.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/130")
    public Object payCallback130(PayCallBackDtoJY payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceJy.payCallBack(payNotice);

        return "SUCCESS";
    }

    /**
     * Behalf notices use their own BehalfCallBackDtoJY class, also bound from parameters.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/131")
    public Object payCallback131(BehalfCallBackDtoJY payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceJy.behalfCallBack(payNotice);

        return "SUCCESS";

    }


    /**
     * The DR channel uses PayCallBackDtoDR for both directions, read from the body.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/132")
    public Object payCallback132(@RequestBody PayCallBackDtoDR payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceDr.payCallBack(payNotice);

        return "success";
    }


    /**
     * Same DTO class as route 132; only the service method differs.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/133")
    public Object payCallback133(@RequestBody PayCallBackDtoDR payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceDr.behalfCallBack(payNotice);

        return "success";

    }

    /**
     * The Able channel uses one body-bound DTO class for both directions, answered in lowercase.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/134")
    public Object payCallback134(@RequestBody PayCallBackDtoAble payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceAble.payCallBack(payNotice);

        return "success";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/135")
    public Object payCallback135(@RequestBody PayCallBackDtoAble payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceAble.behalfCallBack(payNotice);

        return "success";

    }


    /**
     * Uses the same PayCallBackDtoOne class as the One2 routes but calls playerPayServiceOne with
     * no extra argument.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/136")
    public Object payCallback136(@RequestBody PayCallBackDtoOne payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceOne.payCallBack(payNotice);

        return "success";
    }

    /**
     * Behalf counterpart of route 136, with the same DTO class.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/137")
    public Object payCallback137(@RequestBody PayCallBackDtoOne payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceOne.behalfCallBack(payNotice);

        return "success";

    }

    @ApiOperation(value = "", hidden = true)
    @PostMapping(value = "pay/callback/138")
    public Object payCallback6(@RequestBody PayCallBackDtoFast payNotice, HttpServletRequest request) {

        payNotice.setExt(IpUtil.getIpAddress(request));
        // The constant 2 is passed through unchanged to the FAST service's payCallBack.
        playerPayServiceFAST.payCallBack(payNotice, 2);
        return "success";
    }

    /**
     * Also POST only, with the same DTO class as route 138.
     */
    @ApiOperation(value = "", hidden = true)
    @PostMapping(value = "pay/callback/139")
    public Object payCallback7(@RequestBody PayCallBackDtoFast payNotice, HttpServletRequest request) {

        payNotice.setExt(IpUtil.getIpAddress(request));
        // Fast behalf notices go to payBehalfService.payCallBackFast instead of to
        // playerPayServiceFAST.
        payBehalfService.payCallBackFast(payNotice);
        return "success";
    }

    /**
     * POST-only, body-bound VN notice, answered with lowercase success.
     */
    @ApiOperation(value = "", hidden = true)
    @PostMapping(value = "pay/callback/140")
    public Object payCallback140(@RequestBody PayParamBackDtoVN payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceVN.payCallBack(payNotice);

        return "success";
    }

    /**
     * Same PayParamBackDtoVN class as route 140, sent to the behalf method.
     */
    @ApiOperation(value = "", hidden = true)
    @PostMapping(value = "pay/callback/141")
    public Object payCallback141(@RequestBody PayParamBackDtoVN payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceVN.behalfCallBack(payNotice);

        return "success";
    }


    /**
     * Waka DTO classes are routed to playerPayServiceAfast here and on routes 150/151.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/142")
    public Object payCallback82(@RequestBody PayCallBackDtoWaka payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceAfast.payCallBack(payNotice);

        // This channel is answered with lowercase ok.
        return "ok";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/143")
    public Object payCallback83(@RequestBody BehalfCallBackDtoWaka payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceAfast.behalfCallBack(payNotice);

        return "ok";
    }


    /**
     * The V8 channel uses PayCallBackDtoV8 for both directions.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/144")
    public Object payCallback144(@RequestBody PayCallBackDtoV8 payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceV8.payCallBack(payNotice);
        return "ok";
    }


    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/145")
    public Object payCallback145(@RequestBody PayCallBackDtoV8 payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceV8.behalfCallBack(payNotice);
        return "ok";
    }

    /**
     * Body-bound Joy notice whose signature is carried outside the body.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/146")
    public Object payCallback146(@RequestBody PayCallBackDtoJoy payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        // The signature arrives in the X-SIGN header rather than in the body, so it is copied onto
        // the DTO before the service runs. If the header is missing, getHeader returns null and
        // sign is left null.
        payNotice.setSign(request.getHeader("X-SIGN"));
        playerPayServiceJoy.payCallBack(payNotice);
        return "ok";
    }


    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/147")
    public Object payCallback147(@RequestBody PayCallBackDtoJoy payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        // Same header copy as the payment route, done before the behalf method is called.
        payNotice.setSign(request.getHeader("X-SIGN"));
        playerPayServiceJoy.behalfCallBack(payNotice);
        return "ok";
    }

    /**
     * Bound from request parameters, not from the body.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/148")
    public Object payCallback148(PayCallBackDtoXinfa payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceXinfa.payCallBack(payNotice);
        return "ok";
    }


    /**
     * Separate behalf DTO class, also parameter-bound.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/149")
    public Object payCallback149(BehalfCallBackDtoXinfa payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceXinfa.behalfCallBack(payNotice);
        return "ok";
    }


    /**
     * Handled exactly like route 142: same DTO class, service and reply.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/150")
    public Object payCallback150(@RequestBody PayCallBackDtoWaka payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceAfast.payCallBack(payNotice);
        return "ok";
    }


    /**
     * Handled exactly like route 143.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/151")
    public Object payCallback151(@RequestBody BehalfCallBackDtoWaka payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceAfast.behalfCallBack(payNotice);
        return "ok";
    }


    /**
     * Same Waka DTO class as routes 142 and 150, but sent to iPlayerPayServiceWakai.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/152")
    public Object payCallback116(@RequestBody PayCallBackDtoWaka payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceWakai.payCallBack(payNotice);
        return "ok";
    }

    /**
     * Behalf counterpart using BehalfCallBackDtoWaka.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/153")
    public Object payCallback117(@RequestBody BehalfCallBackDtoWaka payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceWakai.behalfCallBack(payNotice);
        return "ok";
    }

    /**
     * Bound from request parameters. The LL channel uses PayCallBackDtoLL for both directions.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/154")
    public Object payCallback154(PayCallBackDtoLL payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceLL.payCallBack(payNotice);
        return "ok";
    }

    /**
     * Same parameter-bound DTO class as route 154, sent to the behalf method.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/155")
    public Object payCallback155(PayCallBackDtoLL payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceLL.behalfCallBack(payNotice);
        return "ok";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/156")
    public Object payCallback156(@RequestBody PayCallBackDtoOne payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        // Same call as route 126, except that the constant is 81 instead of 66.
        iPlayerPayServiceOne2.payCallBack(payNotice, 81);
        return "success";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/157")
    public Object payCallback157(@RequestBody PayCallBackDtoOne payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        // Matches route 127, except for the constant 81.
        iPlayerPayServiceOne2.behalfCallBack(payNotice, 81);
        return "success";
    }

    /**
     * Taking the body as a String keeps the exact received text, which is passed to the service
     * next to the parsed DTO.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/158")
    public Object payCallback158(@RequestBody  String payNotice, HttpServletRequest request) throws IOException {
        // IOException from parsing is not caught here. It leaves through the throws clause, the
        // service is not called, and the channel does not get the success reply.
        PayCallBackDtoSIM payCallBackDtoSIM = JsonUtil.fromJson(payNotice, PayCallBackDtoSIM.class);
        payCallBackDtoSIM.setExtInfo(IpUtil.getIpAddress(request));
        // The Secret-Key header value is stored as the DTO's sign. A missing header leaves it
        // null.
        payCallBackDtoSIM.setSign(request.getHeader("Secret-Key"));
        iPlayerPayServiceSIM.payCallBack(payCallBackDtoSIM, payNotice);
        // JSON-shaped acknowledgement returned as a literal string.
        return "{\"success\":true}";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/159")
    public Object payCallback159(@RequestBody  String payNotice, HttpServletRequest request) throws IOException {
        // Same raw-text handling as route 158, parsed into the SIM behalf DTO.
        BehalfCallBackDtoSIM behalfCallBackDtoSIM = JsonUtil.fromJson(payNotice, BehalfCallBackDtoSIM.class);
        behalfCallBackDtoSIM.setExtInfo(IpUtil.getIpAddress(request));
        behalfCallBackDtoSIM.setSign(request.getHeader("Secret-Key"));
        // The service receives both the stamped DTO and the unmodified body text.
        iPlayerPayServiceSIM.behalfCallBack(behalfCallBackDtoSIM, payNotice);
        return "{\"success\":true}";
    }

    /**
     * Handled exactly like route 152.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/160")
    public Object payCallback160(@RequestBody PayCallBackDtoWaka payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceWakai.payCallBack(payNotice);
        return "ok";
    }

    /**
     * Handled exactly like route 153.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/161")
    public Object payCallback161(@RequestBody BehalfCallBackDtoWaka payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceWakai.behalfCallBack(payNotice);
        return "ok";
    }

    /**
     * The LQ channel has separate body-bound payment and behalf DTO classes.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/162")
    public Object payCallback162(@RequestBody PayCallBackDtoLQ payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceLQ.payCallBack(payNotice);
        return "success";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/163")
    public Object payCallback163(@RequestBody BehalfCallBackDtoLQ payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceLQ.behalfCallBack(payNotice);
        return "success";
    }

    /**
     * The OT channel has separate body-bound payment and behalf DTO classes.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/164")
    public Object payCallback164(@RequestBody PayCallBackDtoOT payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceOT.payCallBack(payNotice);
        return "success";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/165")
    public Object payCallback165(@RequestBody BehalfCallBackDtoOT payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        iPlayerPayServiceOT.behalfCallBack(payNotice);
        return "success";
    }

    /**
     * Parameter-bound OusPayCallBack goes to the Juhe service. The address is written with setExt.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/166")
    public Object payCallback166( OusPayCallBack payNotice, HttpServletRequest request) {

        payNotice.setExt(IpUtil.getIpAddress(request));
        playerPayServiceJuhe.payCallBack(payNotice);
        return "OK";
    }


    /**
     * Parameter-bound BehalfCallBackDtoJuhe. Unlike route 166, the address is written with
     * setExtInfo.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/167")
    public Object payCallback167( BehalfCallBackDtoJuhe payNotice, HttpServletRequest request) {

        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceJuhe.behalfCallBack(payNotice);
        // This channel is answered with uppercase OK.
        return "OK";
    }


    /**
     * The Tech channel uses PayParamBackDtoTech for both directions, read from the body.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/168")
    public Object payCallback168(@RequestBody  PayParamBackDtoTech payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceTech.payCallBack(payNotice);
        return "success";
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/169")
    public Object payCallback169(@RequestBody  PayParamBackDtoTech payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceTech.behalfCallBack(payNotice);
        return "success";
    }

    /**
     * Body-bound PayCallBackDtoWD sent to the Wd service.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/170")
    public Object payCallback170(@RequestBody PayCallBackDtoWD payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceWd.payCallBack(payNotice);
        // JSON-shaped acknowledgement with code 200, returned as a literal string.
        return "{\"code\":200,\"msg\":\"ok\"}";
    }

    /**
     * Same PayCallBackDtoWD class is used for the behalf notice.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/171")
    public Object payCallback171(@RequestBody  PayCallBackDtoWD payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceWd.behalfCallBack(payNotice);
        return "{\"code\":200,\"msg\":\"ok\"}";
    }

    /**
     * Parameter-bound SunPayCallBack routed to playerPayServiceWatch, with the address in ext.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/172")
    public Object payCallback100(SunPayCallBack payNotice, HttpServletRequest request) {

        payNotice.setExt(IpUtil.getIpAddress(request));
        playerPayServiceWatch.payCallBack(payNotice);
        return "success";
    }

    /**
     * Behalf counterpart using SunBehalfCallBack, same service.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/173")
    public Object payCallback101(SunBehalfCallBack payNotice, HttpServletRequest request) {

        payNotice.setExt(IpUtil.getIpAddress(request));
        playerPayServiceWatch.behalfCallBack(payNotice);
        return "success";
    }


    /**
     * The Rich channel binds RichPayCallback from parameters for both directions.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/174")
    public Object payCallback174( RichPayCallback payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceRich.payCallBack(payNotice);
        return "SUCCESS";
    }

    /**
     * Same DTO class as route 174; only the service method differs.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/175")
    public Object payCallback175( RichPayCallback payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceRich.behalfCallBack(payNotice);
        return "SUCCESS";
    }

    /**
     * Handled exactly like route 170.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/176")
    public Object payCallback176(@RequestBody PayCallBackDtoWD payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceWd.payCallBack(payNotice);
        return "{\"code\":200,\"msg\":\"ok\"}";
    }

    /**
     * Handled exactly like route 171.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/177")
    public Object payCallback177(@RequestBody PayCallBackDtoWD payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceWd.behalfCallBack(payNotice);
        return "{\"code\":200,\"msg\":\"ok\"}";
    }

    /**
     * POST only, bound from parameters, and routed to the AllPay service. The address goes into
     * ext.
     */
    @ApiOperation(value = "", hidden = true)
    @PostMapping(value = "pay/callback/178")
    public Object payCallback178(PayNoticeDtoCHA payNotice, HttpServletRequest request) {
        payNotice.setExt(IpUtil.getIpAddress(request));
        playerPayServiceAllPay.payCallBack(payNotice);
        return "success";

    }


    /**
     * POST-only behalf counterpart with its own CHA DTO class.
     */
    @ApiOperation(value = "", hidden = true)
    @PostMapping(value = "pay/callback/179")
    public Object payCallback179(PayBehalfNoticeDtoCHA payNotice, HttpServletRequest request) {
        payNotice.setExt(IpUtil.getIpAddress(request));
        playerPayServiceAllPay.behalfCallBack(payNotice);
        return "success";
    }

    /**
     * Third Wd pair, identical in handling to routes 170/171.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/180")
    public Object payCallback180(@RequestBody PayCallBackDtoWD payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceWd.payCallBack(payNotice);
        return "{\"code\":200,\"msg\":\"ok\"}";
    }

    /**
     * Handled exactly like route 171.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/181")
    public Object payCallback181(@RequestBody PayCallBackDtoWD payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceWd.behalfCallBack(payNotice);
        return "{\"code\":200,\"msg\":\"ok\"}";
    }

    /**
     * The Pink channel binds PinkPayCallback from parameters for both directions.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/182")
    public Object payCallback182( PinkPayCallback payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServicePink.payCallBack(payNotice);
        return "SUCCESS";
    }

    /**
     * Same DTO class as route 182; only the service method differs.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/183")
    public Object payCallback183( PinkPayCallback payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServicePink.behalfCallBack(payNotice);
        return "SUCCESS";
    }



    /**
     * The Now channel binds NowPayCallback from parameters for both directions.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/184")
    public Object payCallback184( NowPayCallback payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceNow.payCallBack(payNotice);
        return "SUCCESS";
    }

    /**
     * Same DTO class as route 184; only the service method differs.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/185")
    public Object payCallback185( NowPayCallback payNotice, HttpServletRequest request) {
        payNotice.setExtInfo(IpUtil.getIpAddress(request));
        playerPayServiceNow.behalfCallBack(payNotice);
        return "SUCCESS";
    }

    /**
     * Handled exactly like route 128: NoticeParams JSON, the OW service, and SUCCESS even when
     * parsing fails.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/186")
    public Object payCallback186(@RequestParam(value = "NoticeParams") String noticeParams, HttpServletRequest request) {

        try {

            PayCallBackDtoOW payNotice = JsonUtil.fromJson(noticeParams, PayCallBackDtoOW.class);
            payNotice.setExtInfo(IpUtil.getIpAddress(request));
            iPlayerPayServiceOW.payCallBack(payNotice);
            return "SUCCESS";
        } catch (IOException e) {
            // A parse failure is printed and answered with SUCCESS without calling the service.
            e.printStackTrace();
            return "SUCCESS";
        }

    }


    /**
     * Handled exactly like route 129.
     */
    @ApiOperation(value = "", hidden = true)
    @RequestMapping(value = "pay/callback/187")
    public Object payCallback187(@RequestParam(value = "NoticeParams") String noticeParams, HttpServletRequest request) {

        BehalfCallBackDtoOW payNotice = null;
        try {

            payNotice = JsonUtil.fromJson(noticeParams, BehalfCallBackDtoOW.class);
            payNotice.setExtInfo(IpUtil.getIpAddress(request));
            iPlayerPayServiceOW.behalfCallBack(payNotice);
            return "SUCCESS";


        } catch (IOException e) {
            // As on route 129, a parse failure is printed and still answered with SUCCESS.
            e.printStackTrace();
            return "SUCCESS";
        }

    }

}
