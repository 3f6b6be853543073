/*
 * Declares the service contract for safe-transfer log records, layered on the generic MyBatis-Plus
 * CRUD operations inherited from IService. It covers paged search, either unscoped or with a
 * BallPlayer argument; single-record insert and lookups by id or order id; edits; and two player
 * operations that can throw ToBalanceNotEnoughException. It also declares statistics methods for
 * reports and proxy views. Several of those statistics methods return void and take result DTOs or
 * a map as parameters, so callers get their output only through those arguments or through side
 * effects.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerSafeTransfer;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.req.player.SafeTransferRequest;
import com.evredor.ball.bean.dto.req.player.ToBalanceRequest;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.bean.dto.req.report.ReportOperateRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis3Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatisDto;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public interface IBallLoggerSafeTransferService extends IService<BallLoggerSafeTransfer> {

    SearchResponse<BallLoggerSafeTransfer> search(BallLoggerSafeTransfer record, Integer pageNum,
                                                  Integer pageSize);

    /**
     * Overload of the paged search that also takes the acting player, alongside the unscoped
     * version above.
     */
    SearchResponse<BallLoggerSafeTransfer> search(BallPlayer ballPlayer, BallLoggerSafeTransfer record, Integer pageNum, Integer pageSize);


    BallLoggerSafeTransfer insert(BallLoggerSafeTransfer record);

    BallLoggerSafeTransfer findById(Long id);

    BallLoggerSafeTransfer findByOrderId(String oid);

    boolean edit(BallLoggerSafeTransfer BallLoggerSafeTransfer);

    /**
     * Declares both ParseException and ToBalanceNotEnoughException, so every caller must handle or
     * rethrow a balance shortfall as well as a parse failure.
     */
    BaseResponse editRe(BallPlayer ballPlayer, SafeTransferRequest req) throws ParseException, ToBalanceNotEnoughException;

    /**
     * Shares the checked ToBalanceNotEnoughException with editRe, so both player-facing transfer
     * paths report a shortfall the same way.
     */
    BaseResponse toBalance(BallPlayer ballPlayer, ToBalanceRequest req) throws ToBalanceNotEnoughException;

    /**
     * Three statisTotal overloads follow: a no-argument one returning a Long, one returning a
     * BallLoggerSafeTransfer for a report request, and a void one that takes two ProxyStatis3Dto
     * arguments.
     */
    Long statisTotal();

    BallLoggerSafeTransfer statisTotal(ReportDataRequest req, BallSystemConfig ballSystemConfig);

    /**
     * Despite its name, this search returns nothing and takes a statistics DTO plus a map keyed by
     * Long, unlike the paged search overloads.
     */
    void search(BallProxyLogger ballProxyLogger, List<Long> sons, ProxyStatisDto statisDto, Map<Long, ProxyStatisDto> sonProxyStatisDtoMap, BallPlayer ballPlayer, BallSystemConfig systemConfig);

    void statisOperate(List<BallBalanceChange> ballChanges, ReportOperateRequest req);


    void statisTotal(BallProxyLogger ballProxyLogger, BallSystemConfig ballSystemConfig, ProxyStatis3Dto statis, ProxyStatis3Dto statisTotal);
}
