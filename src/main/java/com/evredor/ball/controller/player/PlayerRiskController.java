/*
 * Lets a player clear a withdrawal risk hold in steps: a code check, an ID image upload, a hosted
 * face check and its result, a bill upload, and a combined image-and-video check. Each player
 * handler first resolves the caller from the request. Most then load the player's
 * BallWithdrawalRisk record and pass it to the matching service method, returning that method's
 * response unchanged. The face check is started through aliAuthUtil. The ali/kyc callback hands
 * its payload to aliAuthUtil.check without resolving any player. The secure3/res endpoint only
 * reads the stored secure3 value.
 */
package com.evredor.ball.controller.player;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.bean.dto.cb.AliKycCb;
import com.evredor.ball.bean.dto.req.player.RiskSecure1Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure2Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure3Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure4Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure5Request;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.player.IPlayerBetService;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.utils.AliAuthUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.UUIDUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/player/risk")
@Api(tags = "玩家 - 提现风控")
public class PlayerRiskController {

    @Resource
    IPlayerBetService betService;
    @Resource
    IPlayerService playerService;
    @Resource
    IBallWithdrawalRiskService withdrawalRiskService;
    @Resource
    AliAuthUtil aliAuthUtil;

    @Resource
    private RedisUtil redisUtil;

    @ApiOperation(value = "验证码解除", notes = "", httpMethod = "POST")
    @ApiImplicitParams({@ApiImplicitParam(name = "code", value = "验证码", required = true)})
    @PostMapping("secure1")
    public Object bets(@Validated RiskSecure1Request riskSecure1Request, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        // The caller is resolved before the code is checked, so a bad token or a disabled player
        // ends the request with one of the declared exceptions.
        BallPlayer currentPlayer = playerService.getCurrentUser(request);

        BaseResponse baseResponse = null;
        //判断验证码是否正确
        baseResponse = withdrawalRiskService.secure1(currentPlayer, riskSecure1Request.getCode());
        return baseResponse;
    }

    @ApiOperation(value = "身份证上传认证", notes = "secure2UpFail:需要上传正反面2张图片\nsecure2UpNoImg:图片格式不正确", httpMethod = "POST")
    @ApiImplicitParams({@ApiImplicitParam(name = "file1", value = "正面", required = true), @ApiImplicitParam(name = "file2", value = "反面", required = true)})
    @PostMapping("secure2")
    public Object bets2(@Validated RiskSecure2Request riskSecure1Request, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentPlayer = playerService.getCurrentUser(request);
        // The risk record is found by the player's id, so the player and the record share one key.
        // secure2 gets the record and the uploaded images, not the player.
        BallWithdrawalRisk withdrawalRisk = withdrawalRiskService.findById(currentPlayer.getId());
        return withdrawalRiskService.secure2(withdrawalRisk, riskSecure1Request);
    }

    @ApiOperation(value = "人脸认证", notes = "data.url:认证地址\ndocFaceFail: 获取人脸认证失败", httpMethod = "POST")
    @ApiImplicitParams({@ApiImplicitParam(name = "info", value = "H5调用getMetaInfo()获得", required = true), @ApiImplicitParam(name = "returnUrl", value = "人脸验证后回跳地址", required = true)})
    @PostMapping("secure3")
    public Object bets3(@Validated RiskSecure3Request riskSecure3Request, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentPlayer = playerService.getCurrentUser(request);

        BaseResponse baseResponse = null;
        try {
            // Each call makes a new UUID and passes it to init with the player id and the H5 meta
            // info. On success, the response from init is returned as is.
            baseResponse = aliAuthUtil.init(riskSecure3Request,currentPlayer.getId() ,UUIDUtil.getUUID());
            return baseResponse;
        } catch (Exception e) {
            // Any exception from init is printed and turned into failure code 103 with the
            // docFaceFail message, so the client never sees the raw error.
            e.printStackTrace();
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","docFaceFail"));
        }
    }

    @ApiOperation(value = "人脸认证结果", notes = "result: 0未通过 1通过 2认证中", httpMethod = "POST")
    @PostMapping("secure3/res")
    public Object bets1(@Validated RiskSecure1Request riskSecure1Request, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentPlayer = playerService.getCurrentUser(request);
        BallWithdrawalRisk withdrawalRisk = withdrawalRiskService.findById(currentPlayer.getId());
        // The secure3 value is sent as a string inside a one-entry map under the key result. The
        // handler changes no state, so it can be polled.
        return BaseResponse.successWithData(MapUtil.newMap("result", withdrawalRisk.getSecure3().toString()));
    }

    @ApiOperation(value = "水电账单上传认证", notes = "secure4UpFail: 未上传文件", httpMethod = "POST")
    @PostMapping("secure4")
    public Object bets1(@Validated RiskSecure4Request riskSecure1Request, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentPlayer = playerService.getCurrentUser(request);
        BallWithdrawalRisk withdrawalRisk = withdrawalRiskService.findById(currentPlayer.getId());
        // As with secure2, the service gets the loaded record and the request object with its
        // upload, and its response is returned as is.
        return withdrawalRiskService.secure4(withdrawalRisk, riskSecure1Request);
    }

    @ApiOperation(value = "自制人脸认证", notes = "secure6UpFail: 上传失败", httpMethod = "POST")
    @ApiImplicitParams({@ApiImplicitParam(name = "file1", value = "正面", required = true), @ApiImplicitParam(name = "file2", value = "反面", required = true),
            @ApiImplicitParam(name = "video", value = "视频认证文件", required = true)})
    @PostMapping("secure6")
    public Object secure6(@Validated RiskSecure5Request riskSecure5Request, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        BallPlayer currentPlayer = playerService.getCurrentUser(request);
        BallWithdrawalRisk withdrawalRisk = withdrawalRiskService.findById(currentPlayer.getId());
        // The two images and the video go to secure6 together in one request, attached to the
        // player's risk record.
        return withdrawalRiskService.secure6(withdrawalRisk, riskSecure5Request);
    }

    @ApiOperation(value = "", hidden = true)
    @RequestMapping("ali/kyc")
    public Object payCallback35(AliKycCb aliKycCb, HttpServletRequest request) {
        try {
            aliAuthUtil.check(aliKycCb);
        } catch (Exception e) {
            // Errors from check are printed and swallowed, so the caller always gets the plain
            // text SUCCESS, whether or not the payload was accepted.
            e.printStackTrace();
        }
        return "SUCCESS";
    }

}
