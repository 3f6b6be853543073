/*
 * Player-side helpers around the logged-in player and deposits. getCurrentUser resolves the
 * request's token through AuthPlayerService and rejects unknown or disabled players. The static
 * builders turn a channel and an amount into pending recharge orders without saving them.
 * rechargeEditSuperName fills the upline names and inserts the order, and playerRecharge later
 * turns a qualifying credited deposit into a pending rebate for the direct superior.
 * deletePlayerKeys clears a player's Redis copy after an edit.
 */
package com.evredor.ball.service.impl.player;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallCommissionRecharge;
import com.evredor.ball.bean.dao.BallLoggerRebate;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallLoggerRechargeMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallLoggerRebateService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisKeyManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PlayerServiceImpl implements IPlayerService {

    /**
     * Request header carrying the player's token.
     */
    private static final String TOKEN_HEADER = "token";

    /**
     * BallLoggerRebate type of a recharge commission earned by a superior, kept apart from the
     * deposit policy types (0, 4, 8) that the player's own rebates use.
     */
    private static final int RECHARGE_COMMISSION_TYPE = 9;

    @Resource
    AuthPlayerService authPlayerService;
    @Resource
    IBasePlayerService basePlayerService;
    @Resource
    BallLoggerRechargeMapper loggerRechargeMapper;
    @Resource
    IBallLoggerRebateService loggerRebateService;
    @Resource
    IBallPaymentManagementService paymentManagementService;

    /**
     * A pending (status 1) recharge order of money whole units through the channel, for the
     * player; moneySys is money at the channel's rate (money itself when the channel has none).
     * Nothing is saved.
     */
    public static BallLoggerRecharge getBallLoggerRecharge(BallPlayer player, Double money, String orderId,
                                                           BallPaymentManagement payment) {
        // Amounts enter as whole units and are stored in the smallest unit; see toUnit.
        long moneyUnit = toUnit(money);
        long now = System.currentTimeMillis();
        return BallLoggerRecharge.builder()
                .playerId(player.getId())
                .accountType(player.getAccountType())
                .username(player.getUsername())
                .userId(player.getUserId())
                .superTree(player.getSuperTree())
                .step(player.getVipRank())
                .orderNo(orderId)
                .payId(payment.getId())
                .payName(payment.getName())
                .type(payment.getPayTypeOnff())
                .status(1)
                .money(moneyUnit)
                .moneySys(atRate(moneyUnit, payment.getRate()))
                .moneyDiscount(0L)
                .createdAt(now)
                .updatedAt(now)
                .build();
    }

    /**
     * A pending (status 1) safe-box recharge order of money whole units through the channel, for
     * the player. Nothing is saved.
     */
    public static BallLoggerSafeRecharge getBallLoggerRechargeSafe(BallPlayer player, Double money, String orderId,
                                                                   BallPaymentManagement payment) {
        BallLoggerSafeRecharge recharge = BallLoggerSafeRecharge.builder()
                .playerId(player.getId())
                .playerName(player.getUsername())
                .superTree(player.getSuperTree())
                .step(player.getVipRank())
                .money(toUnit(money))
                .orderNo(orderId)
                .status(1)
                .payId(payment.getId())
                .build();
        // Only createdAt is stamped; updatedAt stays null.
        recharge.setCreatedAt(System.currentTimeMillis());
        return recharge;
    }

    private static long toUnit(Double money) {
        if (money == null) {
            return 0L;
        }
        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 multiplies as exactly
        // 0.1. longValue then drops any remaining fraction toward zero, and a null amount gives 0.
        return BigDecimal.valueOf(money).multiply(BigDecimal.valueOf(BigDecimalUtil.PLAYER_MONEY_UNIT)).longValue();
    }

    private static long atRate(long money, String rate) {
        if (StringUtils.isBlank(rate)) {
            return money;
        }
        try {
            // The product is truncated toward zero: 1000 at rate "0.1234" is 123.4, stored as 123.
            return BigDecimal.valueOf(money).multiply(new BigDecimal(rate.trim())).longValue();
        } catch (NumberFormatException e) {
            return money;
        }
    }

    /**
     * Queues the player's Redis copy for deletion and flushes the queue, when the edit that made
     * it stale succeeded.
     */
    public static void deletePlayerKeys(BallPlayer player, boolean edited, RedisKeyManager redisKeyManager) {
        // Nothing is queued when the edit failed, so a failed write keeps the cached copy in
        // place.
        if (!edited || player == null || player.getId() == null) {
            return;
        }
        redisKeyManager.addKey(BasePlayerService.playerKey(player.getId()));
        // delKey flushes everything queued on this manager, including keys added earlier by other
        // callers.
        redisKeyManager.delKey();
    }

    @Override
    public BallPlayer getCurrentUser(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
        String token = request.getHeader(TOKEN_HEADER);
        // A missing header gives a null token, which getUserFromToken treats as invalid.
        BallPlayer player = authPlayerService.getUserFromToken(token);
        if (player == null) {
            throw new TokenInvalidedException();
        }
        // Same status 2 rule as checkAuth, but thrown as an exception for callers that need the
        // player object.
        if (player.getStatus() != null && player.getStatus() == 2) {
            throw new PlayerDisabledException();
        }
        return player;
    }

    @Override
    public BaseResponse getPlayerServices(BallPlayer player) {
        Map<String, Object> data = new HashMap<>();
        // Both values come from the player object as loaded; they are not recomputed from
        // superTree.
        data.put("superiorName", player.getSuperiorName());
        data.put("topUsername", player.getTopUsername());
        return BaseResponse.successWithData(data);
    }

    /**
     * topUsername is the player at the top of the superTree and firstUsername the one just below
     * it (the top player again when the tree has one level). A top-level player ("_" or "0")
     * gets neither.
     */
    @Override
    public BallLoggerRecharge rechargeEditSuperName(BallPlayer player, BallLoggerRecharge recharge) {
        String superTree = player.getSuperTree();
        if (!StringUtils.isBlank(superTree) && !superTree.equals("0") && !superTree.equals("_")) {
            // Example: "_12_34_56_" splits into "", "12", "34", "56" (trailing empty parts are
            // dropped), so 12 becomes topUsername and 34 becomes firstUsername; "_12_" gives 12
            // for both.
            String[] split = superTree.split("_");
            if (split.length > 1) {
                BallPlayer topPlayer = basePlayerService.findById(Long.parseLong(split[1]));
                if (topPlayer != null) {
                    recharge.setTopUsername(topPlayer.getUsername());
                    recharge.setFirstUsername(topPlayer.getUsername());
                }
                if (split.length > 2) {
                    BallPlayer firstPlayer = basePlayerService.findById(Long.parseLong(split[2]));
                    if (firstPlayer != null) {
                        recharge.setFirstUsername(firstPlayer.getUsername());
                    }
                }
            }
        }
        // A createdAt already set by the builder is kept; only a null one is filled in.
        if (recharge.getCreatedAt() == null) {
            recharge.setCreatedAt(System.currentTimeMillis());
        }
        // The order is inserted here, after the names are set, so callers must not save it a
        // second time.
        loggerRechargeMapper.insert(recharge);
        return recharge;
    }

    /**
     * Commission model 1: the first deposit credited from a player whose deposits earned no rebate
     * yet (recharge.moneyMin 1) gives his direct superior a pending (status 1) rebate naming him
     * as fromName, with the deposit as its base. The commission config holds no rate, so the
     * amount is left at 0 for the settling admin to set.
     */
    @Override
    public void playerRecharge(BallLoggerRecharge recharge, BallCommissionRecharge commissionRecharge) {
        if (commissionRecharge == null || commissionRecharge.getModelType() == null
                || commissionRecharge.getModelType() != 1) {
            return;
        }
        // moneyMin 1 is the marker this commission requires; any other value, or null, gives no
        // rebate.
        if (recharge.getMoneyMin() == null || recharge.getMoneyMin() != 1) {
            return;
        }
        BallPlayer player = basePlayerService.findById(recharge.getPlayerId());
        // A superiorId of 0 or null means the player has no upline to pay.
        if (player == null || player.getSuperiorId() == null || player.getSuperiorId() == 0) {
            return;
        }
        BallPlayer superior = basePlayerService.findById(player.getSuperiorId());
        if (superior == null) {
            return;
        }
        // A missing channel leaves the rebate's channel fields null instead of failing.
        BallPaymentManagement payment = recharge.getPayId() == null ? null
                : paymentManagementService.findById(recharge.getPayId());
        BallLoggerRebate rebate = BallLoggerRebate.builder()
                .playerId(superior.getId())
                .playerName(superior.getUsername())
                .accountType(superior.getAccountType())
                .superTree(superior.getSuperTree())
                .step(superior.getVipRank())
                .topUsername(superior.getTopUsername())
                .fromName(player.getUsername())
                .money(0L)
                .moneyReal(recharge.getMoneySys())
                .moneyUsdt(recharge.getMoneyReal())
                .payId(recharge.getPayId())
                .payType(payment == null ? null : payment.getPayType())
                .payTypeOnff(payment == null ? null : payment.getPayTypeOnff())
                .rateUsdt(payment == null ? null : payment.getRate())
                .type(RECHARGE_COMMISSION_TYPE)
                .status(1)
                .operUser("sys")
                .orderNo(recharge.getOrderNo())
                .build();
        // Only createdAt is set; the row is inserted as pending for an admin to settle.
        rebate.setCreatedAt(System.currentTimeMillis());
        loggerRebateService.insert(rebate);
    }
}
