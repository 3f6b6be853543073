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
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPayBehalfService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.cha.SignUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BallPayBehalfServiceImpl extends ServiceImpl<BallPayBehalfMapper, BallPayBehalf> implements IBallPayBehalfService {

    private static final Logger apiLog = LoggerFactory.getLogger("API_LOG");

    /**
     * Balance change type of a paid withdrawal. Payout notices treat an existing row of this type
     * for the order as "already settled".
     */
    public static final int WITHDRAWAL_CHANGE_TYPE = 12;

    @Resource
    private RedisUtil redisUtil;
    @Resource
    private IBallLoggerWithdrawalService loggerWithdrawalService;
    @Resource
    private IBallBalanceChangeService ballBalanceChangeService;
    @Resource
    private BasePlayerService basePlayerService;
    @Resource
    private IBallPlayerService ballPlayerService;
    @Resource
    private IBallBankCardService bankCardService;
    @Resource
    private IBallPlayerReportService ballPlayerReportService;
    @Resource
    private IBallPlayerGroupReportService ballPlayerGroupReportService;
    @Resource
    private IBallSystemConfigService systemConfigService;
    @Resource
    private IBallLoggerCalendarService loggerCalendarService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @Override
    public BallPayBehalf findById(Long id) {
        if (id == null) {
            return null;
        }
        return getById(id);
    }

    @Override
    public List<BallPayBehalf> findByType(Integer payType2) {
        QueryWrapper<BallPayBehalf> query = new QueryWrapper<>();
        query.eq("pay_type2", payType2);
        query.orderByAsc("id");
        return list(query);
    }

    /**
     * Status "0" means the gateway is still paying and is ignored; "1" marks the withdrawal paid
     * (4), anything else failed (6). The signature is the MD5 of the notice's other non-empty
     * fields, sorted by name, followed by the payout channel's key.
     */
    @Override
    public void payCallBackFast(PayCallBackDtoFast payNotice) {
        apiLog.info("FAST代付回调:{}", payNotice);
        if (StringUtils.isBlank(payNotice.getOrderNo()) || "0".equals(payNotice.getStatus())) {
            return;
        }
        BallLoggerWithdrawal withdrawal = loggerWithdrawalService.findByOrderNo(payNotice.getOrderNo());
        if (withdrawal == null || withdrawal.getStatus() == null || withdrawal.getStatus() == 8) {
            return;
        }
        BallBalanceChange byOrderId = ballBalanceChangeService.findByPlayerOrderId(WITHDRAWAL_CHANGE_TYPE, withdrawal.getOrderNo(), withdrawal.getPlayerId());
        if (byOrderId != null) {
            return;
        }
        BallPayBehalf ballPayBehalf = findById(withdrawal.getBehalfId());
        if (ballPayBehalf == null) {
            apiLog.info("FAST代付订单没有代付通道{}", withdrawal);
            return;
        }
        if (!StringUtils.isBlank(ballPayBehalf.getWhiteIp()) && !"null".equals(ballPayBehalf.getWhiteIp())
                && (payNotice.getExt() == null || !ballPayBehalf.getWhiteIp().contains(payNotice.getExt()))) {
            apiLog.info("FAST代付请求IP限制:{}", payNotice.getExt());
            return;
        }
        String sign;
        try {
            Map<String, Object> fields = JsonUtil.fromJson(JsonUtil.toJson(payNotice), Map.class);
            Map<String, Object> signMap = new HashMap<>();
            for (Map.Entry<String, Object> item : fields.entrySet()) {
                if ("sign".equals(item.getKey()) || "ext".equals(item.getKey())
                        || item.getValue() == null || StringUtils.isBlank(item.getValue().toString())) {
                    continue;
                }
                signMap.put(item.getKey(), item.getValue());
            }
            sign = PasswordUtil.genMd5(SignUtil.sortData(signMap) + ballPayBehalf.getPaymentKey());
        } catch (Exception e) {
            apiLog.info("FAST代付回调:无法签名{}", e.getMessage());
            return;
        }
        if (!sign.equalsIgnoreCase(payNotice.getSign())) {
            apiLog.info("FAST代付回调:签名失败{}", payNotice);
            return;
        }

        // 防止重复回调
        String key = "player_pay_callback:" + payNotice.getOrderNo();
        long expire = redisUtil.getExpire(key);
        if (expire >= -1) {
            if (expire == -1) {
                redisUtil.expire(key, 3);
            }
            return;
        }
        long countFlow = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (countFlow > 1) {
            return;
        }
        if (withdrawal.getStatus() == 4) {
            apiLog.info("FAST代付回调:重复回调");
            return;
        }

        BallLoggerWithdrawal edit = BallLoggerWithdrawal.builder().id(withdrawal.getId()).build();
        edit.setOker("sys");
        edit.setUpdatedAt(System.currentTimeMillis());
        edit.setStatus("1".equals(payNotice.getStatus()) ? 4 : 6);
        edit.setBehalfNo(payNotice.getOrderNo());
        Boolean res = loggerWithdrawalService.edit(edit);
        if (Boolean.TRUE.equals(res) && edit.getStatus() == 4) {
            BallPlayer player = basePlayerService.findById(withdrawal.getPlayerId());
            onWithdrawalSuccess(withdrawal, player, ballPlayerService, ballBalanceChangeService, bankCardService, basePlayerService,
                    ballPlayerReportService, ballPlayerGroupReportService, systemConfigService.getSystemConfig(), loggerCalendarService,
                    ballWithdrawalRiskService);
        }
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
        if (withdrawal == null || player == null) {
            return;
        }
        long money = withdrawal.getMoney() == null ? 0L : withdrawal.getMoney();
        long now = System.currentTimeMillis();

        // 乐观锁更新，直到成功
        while (true) {
            long frozen = (player.getFrozenWithdrawal() == null ? 0L : player.getFrozenWithdrawal()) - money;
            BallPlayer edit = BallPlayer.builder()
                    .version(player.getVersion())
                    .frozenWithdrawal(frozen < 0 ? 0L : frozen)
                    .cumulativeReflect((player.getCumulativeReflect() == null ? 0L : player.getCumulativeReflect()) + money)
                    .wiClear((player.getWiClear() == null ? 0 : player.getWiClear()) + 1)
                    .build();
            if (player.getMaxReflect() == null || player.getMaxReflect() < money) {
                edit.setMaxReflect(money);
            }
            edit.setId(player.getId());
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
            if (player == null) {
                return;
            }
        }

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
            ballPlayerGroupReportService.mstatis(player, groupReport);
        } catch (Exception e) {
            apiLog.error("代付成功统计失败:{}", withdrawal.getOrderNo(), e);
        }

        try {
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
