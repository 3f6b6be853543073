/*
 * Chooses the deposit policies that apply to one recharge. findDiscount turns the recharge's place
 * in the player's history (first, second or any) into policy types. It loads the active policies
 * of those types whose minimum the amount reaches, on the deposit's channel or on every channel.
 * better keeps one policy per type, and each kept policy becomes a RechargeRebateDto, in ascending
 * type order.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallDepositPolicy;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.model.RechargeRebateDto;
import com.evredor.ball.mapper.BallDepositPolicyMapper;
import com.evredor.ball.service.admin.IBallDepositPolicyService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BallDepositPolicyServiceImpl extends ServiceImpl<BallDepositPolicyMapper, BallDepositPolicy> implements IBallDepositPolicyService {

    /**
     * Per type, a row for the deposit's channel wins over a row for every channel, then the
     * highest minMoney the deposit reaches. Policies are the same for every player.
     */
    @Override
    public List<RechargeRebateDto> findDiscount(boolean isFirst, Long money, boolean isSecond, BallPaymentManagement paymentManagement,
                                                BallPlayer player, boolean rebated) {
        List<RechargeRebateDto> result = new ArrayList<>();
        // A missing channel, or a null or non-positive amount, gives an empty list, never null.
        if (paymentManagement == null || money == null || money <= 0) {
            return result;
        }
        List<Integer> types = new ArrayList<>();
        // Type 0 is offered only on a first recharge of a player not rebated before, type 4 only
        // on a second recharge, and type 8 on every recharge.
        if (isFirst && !rebated) {
            types.add(0);
        }
        if (isSecond) {
            types.add(4);
        }
        types.add(8);

        QueryWrapper<BallDepositPolicy> query = new QueryWrapper<>();
        query.eq("status", 1);
        query.in("deposit_policy_type", types);
        // A pay id of 0 marks a policy for every channel.
        query.in("pay_id", 0L, paymentManagement.getId());
        query.le("min_money", money);
        query.orderByAsc("deposit_policy_type", "id");
        // LinkedHashMap keeps the ascending type order of the query. Example: amount 500 with type
        // 8 rows (every channel, min 100), (every channel, min 300) and (this channel, min 50):
        // the channel row wins even though its minimum is lower.
        Map<Integer, BallDepositPolicy> chosen = new LinkedHashMap<>();
        for (BallDepositPolicy item : list(query)) {
            BallDepositPolicy best = chosen.get(item.getDepositPolicyType());
            if (best == null || better(item, best)) {
                chosen.put(item.getDepositPolicyType(), item);
            }
        }
        for (BallDepositPolicy item : chosen.values()) {
            // payId is always the deposit's channel, even when the chosen row covers every
            // channel. rate and fixed default to "0", and autoSettlement is true only for the
            // stored value 1.
            result.add(RechargeRebateDto.builder()
                    .depositPolicyType(item.getDepositPolicyType())
                    .payId(paymentManagement.getId())
                    .rate(item.getRate() == null ? "0" : item.getRate())
                    .fixed(item.getFixed() == null ? "0" : item.getFixed())
                    .discount(0L)
                    .autoSettlement(Integer.valueOf(1).equals(item.getAutoSettlement()))
                    .build());
        }
        return result;
    }

    /**
     * True when item should replace best. A channel-specific row beats a row for every channel
     * (null or 0 pay id); otherwise the higher minMoney wins, with null counting as 0. On a tie
     * the earlier row, the one with the lower id, stays.
     */
    private static boolean better(BallDepositPolicy item, BallDepositPolicy best) {
        boolean itemChannel = item.getPayId() != null && item.getPayId() != 0;
        boolean bestChannel = best.getPayId() != null && best.getPayId() != 0;
        if (itemChannel != bestChannel) {
            return itemChannel;
        }
        long itemMin = item.getMinMoney() == null ? 0L : item.getMinMoney();
        long bestMin = best.getMinMoney() == null ? 0L : best.getMinMoney();
        return itemMin > bestMin;
    }
}
