/*
 * Admin endpoints under /ball/bingo for reading bingo logs and rankings. They cover paged searches
 * over bingo log entries, per-day rows, per-player rows and rank rows, plus a per-day statistics
 * call and a manual rank insert. Every handler forwards to one injected service. The searches wrap
 * their SearchResponse in a success BaseResponse, while statisDay and the rank insert return the
 * service's BaseResponse unchanged, so the service decides success or failure.
 */
package com.evredor.ball.controller.admin.logger;

import com.evredor.ball.bean.dao.BallBingoRank;
import com.evredor.ball.bean.dao.BallLoggerBingo;
import com.evredor.ball.bean.dao.BallLoggerBingoPlayer;
import com.evredor.ball.bean.dao.BallLoggerBingoYmd;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.admin.IBallBingoRankService;
import com.evredor.ball.service.admin.IBallLoggerBingoPlayerService;
import com.evredor.ball.service.admin.IBallLoggerBingoService;
import com.evredor.ball.service.admin.IBallLoggerBingoYmdService;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/bingo")
public class BallLoggerBingoController {

    @Resource
    IBallLoggerBingoService loggerBingoService;
    @Resource
    IBallLoggerBingoYmdService loggerBingoYmdService;
    @Autowired
    IBallLoggerBingoPlayerService ballLoggerBingoPlayerService;

    @Autowired
    IBallBingoRankService ballBingoRankService;

    @PostMapping("list")
    public Object index(
            BallLoggerBingo query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallLoggerBingo> search = loggerBingoService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    /**
     * Two methods share the Java name statis. They are separate endpoints because Spring routes by
     * path: this one is at statis and the other is at player, and each binds a different query
     * type.
     */
    @PostMapping("statis")
    public Object statis(
            BallLoggerBingoYmd query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallLoggerBingoYmd> search = loggerBingoYmdService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }
    /**
     * This uses the same path as the paged statis search but answers GET. The ymd string is passed
     * to statisDay without any checks here, and that method's BaseResponse is returned directly.
     */
    @GetMapping("statis")
    public Object statisDay(String ymd) {
        BaseResponse res = loggerBingoYmdService.statisDay(ymd);
        return res;
    }

    /**
     * Rank search is a GET, so the BallBingoRank filter and the paging values come from the query
     * string. Paging defaults to page 1 with 20 rows.
     */
    @GetMapping("rank")
    public Object statisPlayer(
            BallBingoRank query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallBingoRank> res = ballBingoRankService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(res);
    }
    @PostMapping("rank")
    public Object statisPlayerAdd(@RequestBody BallBingoRank query) {
        // Only playerName and score are taken from the JSON body. The insert goes through the
        // bingo log service, not the rank service that the rank search reads from.
        BaseResponse baseResponse = loggerBingoService.addBingoRank(query.getPlayerName(), query.getScore());
        return baseResponse;
    }

    /**
     * This overload of statis serves the player path and searches per-player bingo records through
     * a separate service.
     */
    @PostMapping("player")
    public Object statis(
            BallLoggerBingoPlayer query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallLoggerBingoPlayer> search = ballLoggerBingoPlayerService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }
}
