/*
 * Serves payout channel rows, passes FAST payout notices to the FAST2 channel handler, and books
 * paid withdrawals through the static onWithdrawalSuccess. That method shares no state with the
 * bean; callers pass in every service it needs. It first updates the player in a retry loop, then
 * writes the balance change, the reports, the calendar mark and the risk check, in that order. A
 * failure in the report or calendar step is logged and does not stop the steps after it.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerGroupReport;
import com.evredor.ball.bean.dao.BallPlayerReport;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.api.egy.fast.PayCallBackDtoFast;
import com.evredor.ball.mapper.BallPayBehalfMapper;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBankCardService;
import com.evredor.ball.service.admin.IBallLoggerCalendarService;
import com.evredor.ball.service.admin.IBallPayBehalfService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.pay.ken.fast.IPlayerPayServiceFAST2;
import com.evredor.ball.service.pay.ken.fast.PayCallBackFast2;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BallPayBehalfServiceImpl extends ServiceImpl<BallPayBehalfMapper, BallPayBehalf> implements IBallPayBehalfService {

    /**
     * Logger looked up by the name "API_LOG", so its output follows that logger's configuration
     * rather than this class.
     */
    private static final Logger apiLog = LoggerFactory.getLogger("API_LOG");

    /**
     * Balance change type of a paid withdrawal. Payout notices treat an existing row of this type
     * for the order as "already settled".
     */
    public static final int WITHDRAWAL_CHANGE_TYPE = 12;

    /**
     * The FAST2 payout handler; payCallBackFast is its only user here.
     */
    @Resource
    private IPlayerPayServiceFAST2 playerPayServiceFAST2;

    @Override
    public BallPayBehalf findById(Long id) {
        // A null id returns null without querying.
        if (id == null) {
            return null;
        }
        return getById(id);
    }

    @Override
    public List<BallPayBehalf> findByType(Integer payType2) {
        QueryWrapper<BallPayBehalf> query = new QueryWrapper<>();
        // Filters on pay_type2, with ascending id giving a stable list order.
        query.eq("pay_type2", payType2);
        query.orderByAsc("id");
        return list(query);
    }

    /**
     * The FAST payout notice of /player/pay/callback/139 goes to the FAST channel's own payout
     * handler (PlayerPayServiceImplFAST2.behalfCallBack), in that channel's notice fields, ext
     * being the caller IP.
     */
    @Override
    public void payCallBackFast(PayCallBackDtoFast payNotice) {
        PayCallBackFast2 notice = new PayCallBackFast2();
        notice.setSysOrderNo(payNotice.getSysOrderNo());
        notice.setSucOrderAmount(payNotice.getSucOrderAmount());
        notice.setResultTime(payNotice.getResultTime());
        notice.setOrderNo(payNotice.getOrderNo());
        notice.setOrderAmount(payNotice.getOrderAmount());
        notice.setOrderTime(payNotice.getOrderTime());
        notice.setSign(payNotice.getSign());
        notice.setMerchantNo(payNotice.getMerchantNo());
        notice.setStatus(payNotice.getStatus());
        notice.setMessage(payNotice.getMessage());
        notice.setExtInfo(payNotice.getExt());
        // Exceptions from the handler are not caught here, so they reach the caller.
        playerPayServiceFAST2.behalfCallBack(notice);
    }

    /**
     * Books a withdrawal the gateway reported as paid, after its order was set to status 4: the
     * frozen amount is released (the balance was already reduced when the player applied), the
     * player's withdrawal totals grow, a type 12 balance change marks the order settled, the day's
     * player and team reports get the amount, the day gets its withdrawal mark once the player
     * has more withdrawals than the configured free count (so it breaks the betting streak), and
     * the player's withdrawal risk is scored again.
     */
    public static void onWithdrawalSuccess(BallLoggerWithdrawal withdrawal, BallPlayer player,
                                           IBallPlayerService ballPlayerService,
                                           IBallBalanceChangeService ballBalanceChangeService,
                                           IBallBankCardService bankCardService,
                                           BasePlayerService basePlayerService,
                                           IBallPlayerReportService ballPlayerReportService,
                                           IBallPlayerGroupReportService ballPlayerGroupReportService,
                                           BallSystemConfig systemConfig,
                                           IBallLoggerCalendarService loggerCalendarService,
                                           IBallWithdrawalRiskService ballWithdrawalRiskService) {
        // With no withdrawal or no player, nothing is booked.
        if (withdrawal == null || player == null) {
            return;
        }
        // A null amount counts as 0, so the order then only raises wiClear and writes a zero
        // balance change.
        long money = withdrawal.getMoney() == null ? 0L : withdrawal.getMoney();
        long now = System.currentTimeMillis();

        // 乐观锁更新，直到成功
        while (true) {
            // The frozen amount cannot go below zero: frozen 500 and money 800 give -300, which is
            // written as 0.
            long frozen = (player.getFrozenWithdrawal() == null ? 0L : player.getFrozenWithdrawal()) - money;
            // The builder sets only the changed fields plus the version read with player. The loop
            // relies on editAndClearCache returning false when the write does not go through.
            BallPlayer edit = BallPlayer.builder()
                    .version(player.getVersion())
                    .frozenWithdrawal(frozen < 0 ? 0L : frozen)
                    .cumulativeReflect((player.getCumulativeReflect() == null ? 0L : player.getCumulativeReflect()) + money)
                    .wiClear((player.getWiClear() == null ? 0 : player.getWiClear()) + 1)
                    .build();
            // The maximum grows only when this amount is larger. For example, a max of 1000 and
            // money of 1500 give 1500, while money of 900 leaves the max unchanged.
            if (player.getMaxReflect() == null || player.getMaxReflect() < money) {
                edit.setMaxReflect(money);
            }
            edit.setId(player.getId());
            // On success the written values are copied into player, so the later steps read the
            // new counts; the wiClear comparison below depends on this.
            if (basePlayerService.editAndClearCache(edit, player)) {
                player.setFrozenWithdrawal(edit.getFrozenWithdrawal());
                player.setCumulativeReflect(edit.getCumulativeReflect());
                player.setWiClear(edit.getWiClear());
                if (edit.getMaxReflect() != null) {
                    player.setMaxReflect(edit.getMaxReflect());
                }
                player.setVersion(edit.getVersion());
                break;
            }
            // 执行中，被修改了
            player = basePlayerService.findByIdNoCache(player.getId());
            // If the player row no longer exists, the method returns before any balance change,
            // report or risk step.
            if (player == null) {
                return;
            }
        }

        // initMoney and dnedMoney are both the current balance because the money left the balance
        // at application. changeMoney records the payout, and the remark shows it in whole units
        // via PLAYER_MONEY_UNIT.
        ballBalanceChangeService.insert(BallBalanceChange.builder()
                .playerId(player.getId())
                .accountType(player.getAccountType())
                .userId(player.getUserId())
                .parentId(player.getSuperiorId())
                .username(player.getUsername())
                .superTree(player.getSuperTree())
                .initMoney(player.getBalance())
                .changeMoney(-money)
                .dnedMoney(player.getBalance())
                .balanceChangeType(WITHDRAWAL_CHANGE_TYPE)
                .orderNo(withdrawal.getOrderNo())
                .remark("代付成功:" + BigDecimalUtil.div(money, BigDecimalUtil.PLAYER_MONEY_UNIT.longValue()))
                .createdAt(now)
                .build());

        long today = TimeUtil.getDayBegin().getTime();
        try {
            // Both report rows carry only this withdrawal, with every other total at zero, so
            // mstatis adds just the withdrawal to today's row.
            BallPlayerReport report = BallPlayerReport.builder()
                    .playerId(player.getId())
                    .ymdStamp(today)
                    .recharge(0L)
                    .withdrawal(money)
                    .bet(0L)
                    .bingo(0L)
                    .rebate(0L)
                    .build();
            // mstatis overwrites createdAt of the player it is given.
            ballPlayerReportService.mstatis(copyForReport(player), report);
            BallPlayerGroupReport groupReport = BallPlayerGroupReport.builder()
                    .playerId(player.getId())
                    .ymdStamp(today)
                    .recharge(0L)
                    .withdrawal(money)
                    .bet(0L)
                    .bingo(0L)
                    .betCount(0)
                    .regPlayer(0)
                    .build();
            // The group report receives the real player object, not a copy.
            ballPlayerGroupReportService.mstatis(player, groupReport);
        } catch (Exception e) {
            apiLog.error("代付成功统计失败:{}", withdrawal.getOrderNo(), e);
        }

        try {
            // wiClear is always set after the successful write, so unboxing it is safe. For
            // example, with a free count of 3, wiClear 4 marks the day and wiClear 3 does not.
            if (systemConfig != null && systemConfig.getWithdrawalClearCount() != null
                    && player.getWiClear() > systemConfig.getWithdrawalClearCount()) {
                loggerCalendarService.updateDayView(now, player, "1", 1);
            }
        } catch (Exception e) {
            apiLog.error("代付成功日历标记失败:{}", withdrawal.getOrderNo(), e);
        }

        // The risk scoring compares the IP the withdrawal was applied from.
        if (!StringUtils.isBlank(withdrawal.getIpAddr())) {
            ballWithdrawalRiskService.withdrawalRisk(player.getId(), withdrawal.getIpAddr());
        }
    }

    /**
     * Copies only the id, account type, tree and creation time. The copy is discarded after
     * mstatis, so the createdAt it overwrites never reaches the caller's player.
     */
    private static BallPlayer copyForReport(BallPlayer player) {
        BallPlayer copy = BallPlayer.builder()
                .accountType(player.getAccountType())
                .superTree(player.getSuperTree())
                .build();
        copy.setId(player.getId());
        copy.setCreatedAt(player.getCreatedAt());
        return copy;
    }
}
