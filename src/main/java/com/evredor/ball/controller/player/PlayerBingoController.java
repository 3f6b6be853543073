/*
 * Spring REST controller for player lottery draws under /player/bingo. The draw and pre-draw
 * endpoints first resolve the calling player from the HTTP request through the player service,
 * then pass that player to the bingo logger service. The ranking endpoint calls that service
 * directly. The service returns a BaseResponse, which each endpoint hands back unchanged. The
 * controller keeps no state of its own beyond the two injected services.
 */
package com.evredor.ball.controller.player;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.req.player.BingoBetRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallLoggerBingoService;
import com.evredor.ball.service.player.IPlayerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/player/bingo")
@Api(tags = {"玩家 - 抽奖"})
public class PlayerBingoController {

    // Owns all draw logic: the draw, the pre-draw summary and the ranking.
    @Autowired
    IBallLoggerBingoService loggerBingoService;
    // Used only to turn the incoming request into the current BallPlayer.
    @Autowired
    IPlayerService playerService;

    @ApiOperation(value = "抽奖", notes = "抽奖,错误 dayDrawMax:抽奖达到日上限次数 msg提示消息\n" +
            "testerCatnotDraw: 测试号不能抽奖\n" +
            "unLotteryDraw: 抽奖不可用\n" +
            "balanceNotEnough: 余额不足\n", httpMethod = "POST"
    )
    @ApiImplicitParams({
            // Model and money are bound from request parameters into BingoBetRequest; the model is
            // documented as 0 for normal mode and 1 for the mine mode.
            @ApiImplicitParam(name = "model", value = "0普通模式 1埋雷模式", required = true),
            @ApiImplicitParam(name = "money", value = "抽奖金额", required = true),
    })
    @PostMapping
    public Object slider(BingoBetRequest bingoBetRequest, HttpServletRequest request) throws PlayerDisabledException, TokenInvalidedException {
        // Resolving the player comes before the draw, so a disabled player or a bad token ends the
        // call with the declared exception, unhandled here, and no draw is attempted.
        BallPlayer user = playerService.getCurrentUser(request);
        // Model and money go through without any checks in this controller. The notes list error
        // keys such as balanceNotEnough and dayDrawMax that the service signals.
        BaseResponse baseResponse = loggerBingoService.lotteryDraw(user, bingoBetRequest.getModel(), bingoBetRequest.getMoney());
        return baseResponse;
    }

    // The notes sketch the pre-draw payload: each draw tier pairs a pay amount with a
    // comma-separated prize pool, for example pay 200 with the pool "4,20,...,400000".
    @ApiOperation(value = "抽奖准备", notes =
            "{\n" +
                    "  \"code\": 200,\n" +
                    "  \"msg\": null,\n" +
                    "  \"data\": {\n" +
                    "   \"bingoPlayers\": 中奖账号[\n" +
                    "      {\n" +
                    "        \"money\": ,中奖金额\n" +
                    "        \"playerName\": 账号名\n" +
                    "      }\n" +
                    "    ],\n" +
                    "    \"lucky\": 幸运值,\n" +
                    "    \"balance\": 余额,\n" +
                    "    \"model\": 0普通模式 1埋雷模式,\n" +
                    "    \"symbol\": 货币符号,\n" +
                    "    \"draw\": [\n" +
                    "      {\n" +
                    "        \"bouns\": \"奖金池,逗号隔开的\",\n" +
                    "        \"pay\": 抽奖金额\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"bouns\": \"4,20,40,100,200,400,20000,40000,400000\",\n" +
                    "        \"pay\": 200\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"bouns\": \"6,30,60,150,300,600,30000,60000,600000\",\n" +
                    "        \"pay\": 300\n" +
                    "      }\n" +
                    "    ],\n" +
                    "    \"switch\": 是否显示 0否 1是\n" +
                    "  }\n" +
                    "}", httpMethod = "GET"
    )
    @ApiImplicitParams({
    })
    @GetMapping("count")
    public Object sliderCount(HttpServletRequest request) throws PlayerDisabledException, TokenInvalidedException {
        BallPlayer user = playerService.getCurrentUser(request);
        // The summary is built for the resolved player, so balance and lucky value reflect that
        // caller.
        BaseResponse baseResponse = loggerBingoService.lotteryDrawPre(user);
        return baseResponse;
    }

    @ApiOperation(value = "抽奖排名", notes = "抽奖排名",
            httpMethod = "GET"
    )
    @GetMapping("rank")
    public Object rank(HttpServletRequest request) {
        // No player is looked up here, and lotteryRank receives no caller details from this
        // controller.
        return loggerBingoService.lotteryRank();
    }
}
