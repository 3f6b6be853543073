/*
 * Records recharge orders and credits them. editRe is the crediting path: it guards the order with
 * a Redis key and a conditional status update, then adds the amount to the player's balance and
 * top-up counters in an optimistic-version retry loop and writes a balance change. It then calls
 * depositPolicy to apply discounts and rebates, and finally updates recharge statistics and the
 * daily player and group reports. The other methods are lookups, an id-paged scan, and a team
 * total of credited recharges.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallCommissionRecharge;
import com.evredor.ball.bean.dao.BallLoggerRebate;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerGroupReport;
import com.evredor.ball.bean.dao.BallPlayerReport;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.model.RechargeRebateDto;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.contant.ColumnsContant;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallLoggerRechargeMapper;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallCommissionRechargeService;
import com.evredor.ball.service.admin.IBallDepositPolicyService;
import com.evredor.ball.service.admin.IBallLoggerRebateService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallRechargeStatisService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.safe.BallLoggerSafeTransferServiceImpl;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BallLoggerRechargeServiceImpl extends ServiceImpl<BallLoggerRechargeMapper, BallLoggerRecharge> implements IBallLoggerRechargeService {
    private Logger adminLog = LoggerFactory.getLogger("API_LOG");
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private BasePlayerService basePlayerService;
    @Autowired
    private PlayerServiceImpl playerService;
    @Autowired
    private BallLoggerSafeTransferServiceImpl safeTransferService;
    @Autowired
    private IBallPaymentManagementService paymentManagementService;
    @Autowired
    private IBallBalanceChangeService balanceChangeService;
    @Autowired
    private IBallDepositPolicyService depositPolicyService;
    @Autowired
    private IBallCommissionRechargeService commissionRechargeService;
    @Autowired
    private IBallLoggerRebateService loggerRebateService;
    @Autowired
    private IBallPlayerReportService ballPlayerReportService;
    @Autowired
    private IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Autowired
    private IBallRechargeStatisService rechargeStatisService;

    @Override
    public BallLoggerRecharge insert(BallLoggerRecharge recharge) {
        // Saves the record as given, setting no timestamps.
        save(recharge);
        return recharge;
    }

    @Override
    public BallLoggerRecharge findByOrderNo(String orderNo) {
        QueryWrapper<BallLoggerRecharge> query = new QueryWrapper<>();
        query.eq("order_no", orderNo);
        // The first row is taken; getOne with false does not throw if several rows share the order
        // number.
        query.last("limit 1");
        return getOne(query, false);
    }

    @Override
    public boolean edit(BallLoggerRecharge recharge) {
        // Returns false when no row has the record's id.
        return updateById(recharge);
    }

    /**
     * Runs in one transaction. A Redis key per order keeps parallel calls from crediting the same
     * order, and the order row only moves to status 3 when it was not there yet, so a later retry
     * cannot credit twice either. The balance change is of type 1 for a USDT order (type 1) and 11
     * otherwise, the types the pay callbacks look for.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_UNCOMMITTED)
    public BaseResponse editRe(BallLoggerRecharge recharge, BallAdmin admin) throws ParseException {
        // findById may return a cached player. A stale version only makes the first edit fail,
        // after which the loop rereads without cache.
        BallPlayer player = basePlayerService.findById(recharge.getPlayerId());
        // Only players of account type 2 are credited.
        if (player.getAccountType() != 2) {
            return BaseResponse.failedWithMsg("tester cannot be recharged!");
        }
        String key = "player_pay_callback_up:" + recharge.getOrderNo();
        long ttl = redisUtil.getExpire(key);
        // A result of -1 or more is read as the key existing. For -1, a key without expiry, 3
        // seconds are set so the key cannot block the order for good. Both cases return SUCCESS
        // without crediting.
        if (ttl >= -1) {
            if (ttl == -1) {
                redisUtil.expire(key, 3);
            }
            return BaseResponse.SUCCESS;
        }
        // If two calls pass the check at once, incr gives 1 to only one of them, and the others
        // return SUCCESS. Once the 5-second expiry passes, only the status checks below stop a
        // repeat.
        long incr = redisUtil.incr(key, 1L);
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return BaseResponse.SUCCESS;
        }
        BallLoggerRecharge dbRecharge = getById(recharge.getId());
        // An order already at status 3 is answered with message e28 and left unchanged.
        if (dbRecharge.getStatus() == 3) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e28"));
        }
        // moneyParam is the amount to credit in whole system units; without a readable one the
        // moneySys of the given record, or else of the stored order, is credited.
        Long moneySys = recharge.getMoneySys() != null ? recharge.getMoneySys() : dbRecharge.getMoneySys();
        // A non-blank moneyParam overrides the amount; if it cannot be parsed, it is logged and
        // the earlier amount is kept. Example: moneyParam 12.5 gives 12.5 times PLAYER_MONEY_UNIT,
        // truncated toward zero by longValue.
        if (!StringUtils.isBlank(recharge.getMoneyParam())) {
            try {
                Double mul = BigDecimalUtil.mul(Double.parseDouble(recharge.getMoneyParam()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
                moneySys = mul.longValue();
            } catch (Exception ex) {
                adminLog.info("交易金额不正确{}", recharge);
            }
        }
        // A zero or missing amount is refused before any row changes.
        if (moneySys == null || moneySys == 0L) {
            adminLog.info("交易金额为null或者是0{}", recharge);
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e54"));
        }

        long now = System.currentTimeMillis();
        // Only a row not yet at status 3 matches. A false result means another call has already
        // marked the order, so nothing is credited. The stored moneySys becomes the amount
        // actually credited.
        UpdateWrapper<BallLoggerRecharge> notCredited = new UpdateWrapper<>();
        notCredited.eq("id", dbRecharge.getId());
        notCredited.ne("status", 3);
        boolean edited = update(BallLoggerRecharge.builder().status(3).moneySys(moneySys).updatedAt(now).build(), notCredited);
        if (!edited) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e50"));
        }

        // The flags outlive the loop and tell findDiscount whether this is the player's first or
        // second recharge.
        boolean isFirst = false;
        boolean isSecond = false;
        while (true) {
            BallPlayer editUser = BallPlayer.builder()
                    .balance(player.getBalance() + moneySys)
                    .version(player.getVersion())
                    .cumulativeTopUp((player.getCumulativeTopUp() == null ? 0L : player.getCumulativeTopUp()) + moneySys)
                    .onLineTopUp((player.getOnLineTopUp() == null ? 0L : player.getOnLineTopUp()) + moneySys)
                    .build();
            // The flags are reset on every pass, so they describe the row that the successful edit
            // was based on.
            isFirst = false;
            isSecond = false;
            // A null or zero counts as no recharge yet. Example: with both first and second
            // already set, neither flag is raised, and only type 8 policies can apply.
            if (player.getFirstTopUp() == null || player.getFirstTopUp() == 0) {
                editUser.setFirstTopUp(moneySys);
                editUser.setFirstTopUpTime(now);
                isFirst = true;
            } else if (player.getSecondTopUp() == null || player.getSecondTopUp() == 0) {
                editUser.setSecondTopUp(moneySys);
                editUser.setSecondTopUpTime(now);
                isSecond = true;
            }
            // maxTopUp only grows; an equal amount leaves it as it is.
            if (player.getMaxTopUp() == null || player.getMaxTopUp() < moneySys) {
                editUser.setMaxTopUp(moneySys);
            }
            // A null count becomes 1, which counts this recharge.
            editUser.setTopUpTimes(player.getTopUpTimes() == null ? 1 : player.getTopUpTimes() + 1);
            editUser.setId(player.getId());
            // Gets the read row with its version. A false result means the row changed after the
            // read, so the loop rereads without cache and rebuilds every field from the fresh
            // values.
            if (basePlayerService.editAndClearCache(editUser, player)) {
                // initMoney and dnedMoney come from the same read that the successful edit used,
                // so they frame exactly the credited amount.
                balanceChangeService.insert(BallBalanceChange.builder()
                        .playerId(player.getId())
                        .accountType(player.getAccountType())
                        .userId(player.getUserId())
                        .parentId(player.getSuperiorId())
                        .username(player.getUsername())
                        .superTree(player.getSuperTree())
                        .createdAt(now)
                        .initMoney(player.getBalance())
                        .changeMoney(moneySys)
                        .dnedMoney(player.getBalance() + moneySys)
                        .balanceChangeType(dbRecharge.getType() != null && dbRecharge.getType() == 1 ? 1 : 11)
                        .orderNo(dbRecharge.getOrderNo())
                        .remark(admin == null ? "" : admin.getUsername())
                        .build());
                break;
            }
            player = basePlayerService.findByIdNoCache(player.getId());
        }

        // After the loop, player still holds the row read before the credit, so depositPolicy sees
        // the balance and cumulativeTopUp without this amount.
        BallPaymentManagement paymentManagement = paymentManagementService.findById(dbRecharge.getPayId());
        depositPolicy(player, moneySys, paymentManagement, dbRecharge, isFirst, isSecond);

        // Statistics errors are printed only, so they cannot roll back the credit.
        try {
            rechargeStatisService.rechargeStatis(BallLoggerRecharge.builder()
                    .superTree(player.getSuperTree())
                    .moneySys(moneySys)
                    .updatedAt(now)
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Truncates now to the start of its date as formatted by TimeUtil; the daily report rows
        // are keyed by this stamp.
        long ymdStamp = TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(now), "yyyy-MM-dd");
        // The report rows carry only this recharge amount; every other figure is zero.
        ballPlayerReportService.mstatis(player, BallPlayerReport.builder()
                .playerId(player.getId())
                .version(1)
                .ymdStamp(ymdStamp)
                .recharge(moneySys)
                .bet(0L)
                .bingo(0L)
                .withdrawal(0L)
                .rebate(0L)
                .build());
        ballPlayerGroupReportService.mstatis(player, BallPlayerGroupReport.builder()
                .version(1)
                .ymdStamp(ymdStamp)
                .recharge(moneySys)
                .bet(0L)
                .bingo(0L)
                .withdrawal(0L)
                .regPlayer(0)
                .build());
        return BaseResponse.successWithMsg("success");
    }

    /**
     * The deposit policies that apply to this recharge: type 0 is a recharge discount (balance
     * change 28, and the recharge commission when that model is on), types 4 and 8 a rebate
     * (balance change 27).
     */
    private void depositPolicy(BallPlayer player, Long moneySys, BallPaymentManagement paymentManagement, BallLoggerRecharge dbRecharge,
                               boolean isFirst, boolean isSecond) {
        // An earlier type 0 rebate record means the first-recharge discount was already given,
        // which excludes type 0 in findDiscount.
        BallLoggerRebate rebatedBefore = loggerRebateService.findByType(player.getId(), 0);
        // A rebate record naming this player as its source makes moneyMin 0 in the commission call
        // below; without one it is 1.
        BallLoggerRebate fromName = loggerRebateService.findByFromName(player.getUsername());
        List<RechargeRebateDto> discounts = depositPolicyService.findDiscount(isFirst, moneySys, isSecond, paymentManagement, player, rebatedBefore != null);
        // findOne never returns null and always sets modelType, so the check below needs no null
        // guard.
        BallCommissionRecharge commissionRecharge = commissionRechargeService.findOne();
        for (RechargeRebateDto item : discounts) {
            if (item.getDepositPolicyType() == 0) {
                BallPlayerServiceImpl.rechargeDiscount(moneySys, item);
                safeTransferService.addDepositPolicy(item, player, moneySys, paymentManagement, 28);
                // Under commission model 1, a first-recharge discount also runs the recharge
                // commission. It is built from a new record with this order's channel, number and
                // type, and with the player's cumulative top-up before this credit as moneyParam.
                if (commissionRecharge.getModelType() == 1) {
                    playerService.playerRecharge(BallLoggerRecharge.builder().moneySys(moneySys).moneyReal(moneySys).playerId(player.getId())
                            .moneyParam(String.valueOf(player.getCumulativeTopUp() == null ? 0L : player.getCumulativeTopUp()))
                            .payId(dbRecharge.getPayId()).orderNo(dbRecharge.getOrderNo()).type(dbRecharge.getType())
                            .updatedAt(System.currentTimeMillis()).moneyMin(fromName == null ? 1 : 0).build(), commissionRecharge);
                }
            }
            // The types are distinct, so an item matches at most one branch; items of types other
            // than 0, 4 and 8 are ignored.
            if (item.getDepositPolicyType() == 8 || item.getDepositPolicyType() == 4) {
                BallPlayerServiceImpl.rechargeDiscount(moneySys, item);
                safeTransferService.addDepositPolicy(item, player, moneySys, paymentManagement, 27);
            }
        }
    }

    @Override
    public List<BallLoggerRecharge> searchNoCount(BallLoggerRecharge query, int pageSize) {
        QueryWrapper<BallLoggerRecharge> wrapper = new QueryWrapper<>();
        // Every filter is optional. createdAt is the inclusive lower bound and updatedAt the
        // exclusive upper bound of created_at, and id is the last id already seen, so repeated
        // calls page forward without counting rows. Example: pageSize 100 and id 500 return up to
        // 100 rows with ids above 500.
        if (query.getStatus() != null) {
            wrapper.eq("status", query.getStatus());
        }
        if (query.getCreatedAt() != null) {
            wrapper.ge("created_at", query.getCreatedAt());
        }
        if (query.getUpdatedAt() != null) {
            wrapper.lt("created_at", query.getUpdatedAt());
        }
        if (query.getId() != null) {
            wrapper.gt("id", query.getId());
        }
        wrapper.orderByAsc("id");
        wrapper.last("limit " + pageSize);
        return list(wrapper);
    }

    @Override
    public BallLoggerRecharge statisTotalByPlayer(ReportDataRequest request, BallSystemConfig systemConfig, BallPlayer player) {
        QueryWrapper<BallLoggerRecharge> query = new QueryWrapper<>();
        // ifnull gives a sum of 0 instead of null when no rows match; the result is read into
        // moneySys.
        query.select("ifnull(sum(money_sys),0) as money_sys");
        // The prefix is the player's superTree, then the player's id, then an underscore escaped
        // because _ is a LIKE wildcard; likeRight appends %. With superTree S and id 7, rows whose
        // tree starts with S7_ count, and the player's own rows do not.
        query.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
        // Only rows whose step is below the player's vipRank plus PLAYER_QUERY_STEP are summed.
        query.lt("step", player.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
        // Status 3 is the credited state that editRe sets.
        query.eq("status", 3);
        // Adds the time window on updated_at, taken from the request's time, begin and end under
        // the system config.
        BallPlayerServiceImpl.queryByTime(query, request.getTime(), request.getBegin(), request.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
        BallLoggerRecharge one = getOne(query, false);
        // The fallback keeps the result non-null with a total of zero.
        if (one == null || one.getMoneySys() == null) {
            return BallLoggerRecharge.builder().moneySys(0L).build();
        }
        return one;
    }
}
