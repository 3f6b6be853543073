/*
 * Admin endpoints under /ball/safe/account for player safe balances. They provide paged searches
 * over safe accounts and over their change records, a manual balance change, and a repair of a
 * recharge. Both write paths first resolve the acting admin from the HTTP request, then pass the
 * admin and the request to the safe service, which builds the response. repair also turns that
 * service's checked exceptions into a single error reply.
 */
package com.evredor.ball.controller.admin.safe;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPlayerSafe;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/safe/account")
@MainOper("保险柜管理")
public class BallPlayerSafeController {

    @Autowired
    IBallPlayerSafeService playerSafeService;

    @Autowired
    IBallSafeChangeService ballSafeChangeService;

    @Autowired
    private BallAdminService adminService;

    @PostMapping
    public Object index(
            BallPlayerSafe query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallPlayerSafe> search = playerSafeService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    /**
     * Change records are listed through the change service, not the safe service, with the same
     * paging defaults of page 1 and 20 rows.
     */
    @PostMapping("change")
    public Object change(
            BallSafeChange query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallSafeChange> search = ballSafeChangeService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @PostMapping("edit")
    public Object edit(@RequestBody BallPlayerSafe param, HttpServletRequest request) {
        // The admin is resolved before the change so the service receives who made it; the raw
        // request is passed on as well.
        BallAdmin currentUser = adminService.getCurrentUser(request);
        BaseResponse res = playerSafeService.changeMoney(param,currentUser,request);
        return res;
    }

    @PostMapping("repair")
    public Object repair(@RequestBody BallLoggerSafeRecharge param, HttpServletRequest request) {
        BallAdmin currentUser = adminService.getCurrentUser(request);
        // res starts as null and is only returned after repairPay completes normally, because each
        // catch returns its own reply.
        BaseResponse res = null;
        try {
            res = playerSafeService.repairPay(param,currentUser,request);
        } catch (ParseException e) {
            // ParseException, IOException and ToBalanceNotEnoughException all map to code 103 with
            // the same e6 message key, so the client cannot distinguish them.
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e6"));
        } catch (IOException e) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e6"));
        } catch (ToBalanceNotEnoughException e) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e6"));
        }
        return res;
    }

}
