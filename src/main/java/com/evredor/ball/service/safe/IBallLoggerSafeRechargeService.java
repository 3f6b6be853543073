/*
 * Declares the service for records of transfers from the safe box into recharge. On top of the
 * MyBatis-Plus generic CRUD service it adds paged searches, order creation and lookup,
 * status-driven edits and several report aggregations. The void statistics methods take result
 * maps or DTOs as arguments, so any results reach callers only through those passed objects.
 */
package com.evredor.ball.service.safe;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSystemConfig;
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
 * 保险箱转入充值记录 服务类
 * </p>
 *
 */
public interface IBallLoggerSafeRechargeService extends IService<BallLoggerSafeRecharge> {

    /**
     * 查询充值记录
     *
     * @param queryParam
     * @param pageNo
     * @param pageSize
     */
    SearchResponse<BallLoggerSafeRecharge> search(final BallLoggerSafeRecharge queryParam, final Integer pageNo,
                                                  final Integer pageSize);
    /**
     * This overload also takes the current player besides the filters and paging values.
     */
    SearchResponse<BallLoggerSafeRecharge> search(BallPlayer currentUser, final BallLoggerSafeRecharge queryParam, final Integer pageNo,
                                                  final Integer pageSize);

    /**
     * 创建一个充值订单
     *
     * @param balanceRechargeParam
     */
    BallLoggerSafeRecharge insert(BallLoggerSafeRecharge balanceRechargeParam);

    /**
     * 充值消息查询
     *
     * @param id
     */
    BallLoggerSafeRecharge findById(Long id);

    /**
     * 根据流水号查询充值消息
     *
     * @param orderNo
     */
    BallLoggerSafeRecharge findByOrderNo(String orderNo);

    /**
     * 编辑订单
     *
     * @param record
     */
    boolean edit(BallLoggerSafeRecharge record);

    /**
     * 按照状态修改充值单
     *
     * @param record
     */
    BaseResponse editRe(BallLoggerSafeRecharge record) throws IOException, ParseException, ToBalanceNotEnoughException;

    /**
     * Returns a single Long with no filter arguments; the other statisTotal overloads differ in
     * both parameters and return type.
     */
    Long statisTotal();

    /**
     * Takes no arguments and returns nothing, so its effect is entirely a side effect of the
     * implementation.
     */
    void refreshStatus();

    /**
     * The report totals come back as a BallLoggerSafeRecharge entity rather than a DTO.
     */
    BallLoggerSafeRecharge statisTotal(ReportDataRequest request, BallSystemConfig ballSystemConfig);

    /**
     * Same as the previous overload, but it also receives the current player.
     */
    BallLoggerSafeRecharge statisTotal(ReportDataRequest request, BallSystemConfig ballSystemConfig, BallPlayer currentUser);

    /**
     * Output goes into the caller's resultMap keyed by Long and into yesRequest, so both must be
     * mutable.
     */
    void search(BallProxyLogger request, List<Long> strings, ProxyStatisDto yesRequest, Map<Long, ProxyStatisDto> resultMap, BallPlayer currentUser, BallSystemConfig ballSystemConfig);

    /**
     * Same pattern, with results placed in a map keyed by String and in the passed
     * ProxyStatis2Dto.
     */
    void searchProxy2(BallProxyLogger request, Map<String, ProxyStatis2Dto> resultMap, BallPlayer currentUser, ProxyStatis2Dto proxyStatis2Dto, BallSystemConfig ballSystemConfig);

    void statisOperate(List<BallBalanceChange> list, ReportOperateRequest request);

    /**
     * The two ProxyStatis3Dto totals are supplied by the caller to receive the results.
     */
    void statisTotal(BallProxyLogger request, BallSystemConfig ballSystemConfig, ProxyStatis3Dto total, ProxyStatis3Dto total2);
}
