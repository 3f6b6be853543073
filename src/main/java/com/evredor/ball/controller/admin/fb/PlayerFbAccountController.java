/*
 * Exposes admin HTTP endpoints under /ball/mer/sale for player merchant pay accounts and for the
 * fb configuration. There is a paged POST search, a GET that returns the config record from
 * findOne, and an edit that rebuilds the account from selected request fields. Each endpoint
 * delegates to an injected service and wraps the result in BaseResponse. The edit path reads the
 * merchant record by merId before saving, so the account name follows the merchant's name.
 */
package com.evredor.ball.controller.admin.fb;

import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.fb.IBallFbConfigService;
import com.evredor.ball.service.fb.IBallPlayerMerAccountService;
import com.evredor.ball.service.fb.IBallPlayerMerService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallLoggerSafeTransferService;
import com.evredor.ball.service.safe.IBallSafeChangeService;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "玩家 - 商户交易列表")
@RestController
@RequestMapping("/ball/mer/sale")
public class PlayerFbAccountController {

    @Autowired
    IBallLoggerSafeTransferService loggerSafeTransferService;
    @Autowired
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Autowired
    IBallSafeChangeService safeChangeService;

    @Resource
    IBallPlayerMerAccountService playerMerAccountService;
    @Resource
    IBallPlayerMerService playerMerService;

    @Resource
    IBallFbConfigService fbConfigService;

    /**
     * The search fields bind from request parameters, not a JSON body. If pageNo and pageSize are
     * omitted they default to 1 and 20, so a request with only a payName filter asks for the first
     * 20 matching rows.
     */
    @PostMapping
    public Object config(
            BallPlayerPayAccount buyRequest,
            @RequestParam(defaultValue = "1") Integer pageNo,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        SearchResponse<BallPlayerPayAccount> search = playerMerAccountService.search(buyRequest, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @GetMapping
    public Object getconfig() {
        // Whatever findOne returns is wrapped as success data without further checks.
        BallFbConfig one = fbConfigService.findOne();
        return BaseResponse.successWithData(one);
    }

    @PostMapping("edit")
    public Object edit(@RequestBody BallPlayerPayAccount param) {
        // Only bank name, pay name and account number are copied from the body. Any other field
        // the client sends, including accountName, is not carried into the update.
        BallPlayerPayAccount edit = BallPlayerPayAccount.builder()
                .bankName(param.getBankName())
                .payName(param.getPayName())
                .accountNo(param.getAccountNo())
                .build();
        edit.setId(param.getId());
        BallPlayerMer playerMer = playerMerService.findById(param.getMerId());
        // accountName is overwritten with the merchant's name looked up through merId, so the
        // stored account name tracks the merchant record rather than client input.
        edit.setAccountName(playerMer.getMerName());
        playerMerAccountService.edit(edit);
        return BaseResponse.SUCCESS;
    }
}
