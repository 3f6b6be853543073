/*
 * Admin endpoints for merchant accounts: paged searches of merchants and of their balance-change
 * records, editing of name and balance, status changes, a balance change, and a repair-payment
 * action handed to the service. Updates are made by building a sparse BallPlayerMer that holds
 * only the fields to change plus an id or playerId, then passing it to the merchant service's
 * edit, which can throw ToBalanceNotEnoughException. After a manual balance adjustment, the edit
 * handler also writes a change record of type 4, working out the starting amount from the balance
 * that edit returns.
 */
package com.evredor.ball.controller.admin.fb;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.fb.IBallPlayerMerAccountService;
import com.evredor.ball.service.fb.IBallPlayerMerChangeService;
import com.evredor.ball.service.fb.IBallPlayerMerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.io.IOException;
import java.text.ParseException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/mer/account")
@MainOper(value = "商户管理")
public class BallPlayerMerController {

    @Autowired
    IBallPlayerMerService ballPlayerMerService;

    @Autowired
    IBallPlayerMerChangeService ballPlayerMerChangeService;

    @Autowired
    private BallAdminService adminService;
    @Resource
    IBallPlayerMerAccountService playerMerAccountService;

    @PostMapping(value = "")
    public Object index(BallPlayerMer query,
                        @RequestParam(defaultValue = "1") Integer pageNo,
                        @RequestParam(defaultValue = "20") Integer pageSize) {

        SearchResponse<BallPlayerMer> search = ballPlayerMerService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @PostMapping(value = "change")
    public Object change(BallPlayerMerChange query,
                         @RequestParam(defaultValue = "1") Integer pageNo,
                         @RequestParam(defaultValue = "20") Integer pageSize) {

        SearchResponse<BallPlayerMerChange> search = ballPlayerMerChangeService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @PostMapping(value = "edit")
    public Object edit(@RequestBody BallPlayerMer param, HttpServletRequest request) {

        // The stored merchant is fetched first, to compare names and to supply id, playerId,
        // playerName, superTree and merName for the change record.
        BallPlayerMer mer = ballPlayerMerService.findById(param.getId());
        // The name is rewritten only when it differs ignoring case, so a change from "shop" to
        // "Shop" is skipped.
        if (!param.getMerName().equalsIgnoreCase(mer.getMerName())) {
            //update name
            BallPlayerMer edit = BallPlayerMer.builder().merName(param.getMerName()).build();
            edit.setId(mer.getId());
            // A failure here is only printed; the handler goes on to the balance step and can
            // still return SUCCESS.
            try {
                ballPlayerMerService.edit(edit);
            } catch (ToBalanceNotEnoughException e) {
                e.printStackTrace();
            }
        }

        if (param.getChangeMoney() != null) {
            // The amount from the body is multiplied by PLAYER_MONEY_UNIT and then cut to a long,
            // which drops any fraction. For example, if the unit were 100, a changeMoney of 12.345
            // would become 1234.5 and then 1234.
            Double mul = BigDecimalUtil.mul(param.getChangeMoney(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
            Long money = mul.longValue();

            BallPlayerMer edit = BallPlayerMer.builder().balance(money).build();
            // changeType 1 also sets cumulativeBalance to the same scaled amount on the update;
            // any other value, or none, leaves it out.
            if (param.getChangeType() != null && param.getChangeType() == 1) {
                //setCumulative
                edit.setCumulativeBalance(money);
            }
            edit.setId(mer.getId());
            try {
                BallPlayerMer edited = ballPlayerMerService.edit(edit);
                // The change record treats money as a delta. initMoney is the balance edit returns
                // minus money, and dnedMoney is that returned balance. For example, a returned
                // balance of 5000 with money 1000 records 4000 going to 5000.
                ballPlayerMerChangeService.insert(BallPlayerMerChange.builder()
                        .initMoney(edited.getBalance()-money)
                        .changeMoney(money)
                        .dnedMoney(edited.getBalance())
                        .createdAt(System.currentTimeMillis())
                        .changeType(4)
                        .orderNo("--")
                        .playerId(mer.getPlayerId())
                        .playerName(mer.getPlayerName())
                        .superTree(mer.getSuperTree())
                        .merName(mer.getMerName())
                        .build());
            } catch (ToBalanceNotEnoughException e) {
                // ToBalanceNotEnoughException from the balance edit returns "Balance not enough"
                // before any change record is written; a name change already sent to edit above is
                // not undone here.
                return BaseResponse.failedWithMsg("Balance not enough");
            }
        }
        return BaseResponse.SUCCESS;
    }

    @GetMapping(value = "edit")
    public Object setDisabled(BallPlayerMer param) {
        BallPlayerMer res = null;
        try {
            // The status update is keyed by playerId, not id. A status of 2 also calls disabled on
            // the merchant account service with the request parameters.
            BallPlayerMer edit = BallPlayerMer.builder().status(param.getStatus()).build();
            edit.setPlayerId(param.getPlayerId());
            ballPlayerMerService.edit(edit);
            if(param.getStatus()==2){
                playerMerAccountService.disabled(param);
            }
        } catch (ToBalanceNotEnoughException e) {
            // Exceptions are only printed, so this handler answers SUCCESS even when edit throws
            // ToBalanceNotEnoughException.
            e.printStackTrace();
        }
        return BaseResponse.SUCCESS;
    }

    @PostMapping(value = "check")
    public Object check(@RequestBody BallPlayerMer param, HttpServletRequest request) {
        BallPlayerMer res = null;
        try {
            BallPlayerMer edit = BallPlayerMer.builder().status(param.getStatus()).build();
            // Unlike setDisabled, this update carries both id and playerId from the body.
            edit.setId(param.getId());
            edit.setPlayerId(param.getPlayerId());
            ballPlayerMerService.edit(edit);

        } catch (ToBalanceNotEnoughException e) {
            e.printStackTrace();
        }
        return BaseResponse.SUCCESS;
    }

    @PostMapping(value = "balance_change")
    public Object balanceChange(@RequestBody BallPlayerMer param, HttpServletRequest request) {
        // The admin is resolved from the request object itself, not from the token header value
        // that the other controllers pass.
        BallAdmin admin = adminService.getCurrentUser(request);
        // The body and the admin go to changeMoney, whose response is returned unchanged.
        BaseResponse res = ballPlayerMerService.changeMoney(param, admin);
        return res;
    }

    @PostMapping(value = "repair")
    public Object repair(@RequestBody BallLoggerSafeRecharge param, HttpServletRequest request) {
        BallAdmin admin = adminService.getCurrentUser(request);

        BaseResponse res = null;
        try {
            res = ballPlayerMerService.repairPay(param, admin);
            return res;
        } catch (ParseException e) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e6"));
        } catch (IOException e) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e6"));
        } catch (ToBalanceNotEnoughException e) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e6"));
        }
    }
}
