/*
 * Admin endpoints under /ball/safe/recharge, marked with a MainOper annotation, for safe recharge
 * log records. They provide a paged search, a re-edit of one record's amount, and an export
 * through PoiUtil. reback loads the stored record, overlays only moneyParam from the body and
 * hands the record to editRe, so every other field keeps its stored value.
 */
package com.evredor.ball.controller.admin.safe;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.utils.PoiUtil;

import java.io.IOException;
import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/safe/recharge")
@MainOper("保险柜管理")
public class BallLoggerSafeRechargeController {

    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallLoggerSafeRechargeService loggerSafeRechargeService;

    @Autowired
    private PoiUtil poiUtil;

    @PostMapping
    public Object index(
            BallLoggerSafeRecharge query,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallLoggerSafeRecharge> search = loggerSafeRechargeService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @PostMapping("reback")
    public Object reback(@RequestBody BallLoggerSafeRecharge query) {
        try {
            // The record is reloaded by id, so moneyParam is the only value the request can
            // change.
            BallLoggerSafeRecharge byId = loggerSafeRechargeService.findById(query.getId());

            byId.setMoneyParam(query.getMoneyParam());
            BaseResponse baseResponse = loggerSafeRechargeService.editRe(byId);
            return baseResponse;
        } catch (IOException e) {
            return BaseResponse.failedWithMsg("fail");
        } catch (ParseException e) {
            return BaseResponse.failedWithMsg("fail");
        } catch (ToBalanceNotEnoughException e) {
            return BaseResponse.failedWithMsg("fail");
        }
    }


    /**
     * A GET on the base path exports instead of listing. The filter binds from query parameters,
     * and PoiUtil's BaseResponse is returned directly.
     */
    @GetMapping
    public Object exportExcelOnline(BallLoggerSafeRecharge query) {
        BaseResponse res = poiUtil.exportSafeRecharge(query);
        return res;
    }
}
