/*
 * Declares the service for BallLoggerFbRecharge records. It covers paged searches over all records
 * or with a player argument, insert, lookup by id or order id, and plain and response-returning
 * edits. A group of report methods takes request and system config arguments. statisTotal is
 * overloaded four ways, returning a Long, a filled record, or nothing.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.fb.BallLoggerFbRecharge;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.bean.dto.req.report.ReportOperateRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis2Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis3Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatisDto;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 服务类
 * </p>
 *
 */
public interface IBallLoggerFbRechargeService extends IService<BallLoggerFbRecharge> {

    SearchResponse<BallLoggerFbRecharge> search(BallLoggerFbRecharge queryParam, Integer pageNo, Integer pageSize);

    SearchResponse<BallLoggerFbRecharge> search(BallPlayer player, BallLoggerFbRecharge queryParam, Integer pageNo, Integer pageSize);

    BallLoggerFbRecharge insert(BallLoggerFbRecharge balanceChange);

    BallLoggerFbRecharge findById(Long id);

    BallLoggerFbRecharge findByOrderId(String orderId);

    boolean edit(BallLoggerFbRecharge sysRecharge);

    /**
     * Unlike edit, which returns a boolean, editRe answers with a BaseResponse. It declares
     * IOException, ParseException and ToBalanceNotEnoughException, which callers must handle or
     * pass on.
     */
    BaseResponse editRe(BallLoggerFbRecharge sysRecharge) throws IOException, ParseException, ToBalanceNotEnoughException;

    /**
     * 统计充值提现总金额
     */
    Long statisTotal();

    void refreshStatus();

    BallLoggerFbRecharge statisTotal(ReportDataRequest reportDataRequest, BallSystemConfig systemConfig);

    //总账号，运营加运营下商家的数据
    BallLoggerFbRecharge statisTotal(ReportDataRequest reportDataRequest, BallSystemConfig systemConfig,
                                     BallPlayer currentUser);

    /**
     * Returns void, so any figures reach the caller only through the superProxyData DTO and the
     * Long-keyed map it is given.
     */
    void search(BallProxyLogger ballProxyLogger, List<Long> playerIds, ProxyStatisDto superProxyData, Map<Long, ProxyStatisDto> map,
                BallPlayer seachPlayer, BallSystemConfig systemConfig);

    /**
     * Also void, so output can only come back through the String-keyed map and the total DTO.
     */
    void searchProxy2(BallProxyLogger ballProxyLogger, Map<String, ProxyStatis2Dto> map,
                      BallPlayer seachPlayer, ProxyStatis2Dto total, BallSystemConfig systemConfig);

    void statisOperate(List<BallBalanceChange> balanceChanges, ReportOperateRequest queryParam);

    /**
     * Void as well, so the two ProxyStatis3Dto arguments, total and total1, are the only way to
     * hand results back.
     */
    void statisTotal(BallProxyLogger queryParam, BallSystemConfig systemConfig, ProxyStatis3Dto total, ProxyStatis3Dto total1);

    void clearDayStatis();
}
