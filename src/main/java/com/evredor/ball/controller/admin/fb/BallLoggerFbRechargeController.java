/*
 * Merchant recharge log endpoints: a paged search and a reback action. Reback loads one recharge
 * by id, replaces its moneyParam with the value from the request body, and hands the updated
 * record to editRe. Only the id and moneyParam of the body are used; every other field comes from
 * the stored record.
 */
package com.evredor.ball.controller.admin.fb;

import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.fb.BallLoggerFbRecharge;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.fb.IBallLoggerFbRechargeService;
import com.evredor.ball.service.fb.IBallPlayerMerService;
import com.evredor.ball.utils.PoiUtil;

import java.io.IOException;
import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/mer/recharge")
@MainOper(value = "商户管理")
public class BallLoggerFbRechargeController {

    @Autowired
    IBallPlayerMerService ballPlayerMerService;

    @Autowired
    IBallLoggerFbRechargeService loggerFbRechargeService;

    @Autowired
    private PoiUtil poiUtil;

    @PostMapping(value = "")
    public Object index(BallLoggerFbRecharge query,
                        @RequestParam(defaultValue = "1") Integer pageNo,
                        @RequestParam(defaultValue = "20") Integer pageSize) {

        SearchResponse<BallLoggerFbRecharge> search = loggerFbRechargeService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @PostMapping(value = "reback")
    public Object reback(@RequestBody BallLoggerFbRecharge query) {
        try {
            // The stored record is loaded first so that editRe works on the persisted fields, with
            // only moneyParam taken from the client.
            BallLoggerFbRecharge byId = loggerFbRechargeService.findById(query.getId());
            byId.setMoneyParam(query.getMoneyParam());
            BaseResponse baseResponse = loggerFbRechargeService.editRe(byId);
            return baseResponse;
        } catch (IOException e) {
            // IOException, ParseException and ToBalanceNotEnoughException from the lookup or from
            // editRe all produce the same "fail" message, so the client cannot tell them apart.
            return BaseResponse.failedWithMsg("fail");
        } catch (ParseException e) {
            return BaseResponse.failedWithMsg("fail");
        } catch (ToBalanceNotEnoughException e) {
            return BaseResponse.failedWithMsg("fail");
        }

    }
}
