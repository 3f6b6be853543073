/*
 * Stores and manages fb orders that link a player to a merchant (mer_id), built on the
 * MyBatis-Plus service base for paging and query building. Admins page through orders with
 * optional filters, close orders in status 5 as success (status 3) or failure (status 4), and read
 * per-status counts for a merchant or a buyer. A scheduled task passes orders that stay too long
 * in status 1 or 2 to the merchant account service. Merchant balances and change records are
 * updated through the injected merchant services, and the order status is checked first.
 */
package com.evredor.ball.service.fb;

import com.aliyun.core.utils.StringUtils;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.fb.BallPlayerFbOrderMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerFbOrderServiceImpl extends ServiceImpl<BallPlayerFbOrderMapper, BallPlayerFbOrder> implements IBallPlayerFbOrderService {
    @Resource
    private IBasePlayerService basePlayerService;
    /**
     * Supplies the single config row read for the order timeout and the rate used when an order is
     * paid.
     */
    @Resource
    IBallFbConfigService fbConfigService;
    @Resource
    IBallPlayerMerAccountService ballPlayerMerAccountService;
    @Resource
    IBallPlayerMerService playerMerService;
    @Resource
    private RedisUtil redisUtil;
    @Resource
    private IBallPlayerMerChangeService ballPlayerMerChangeService;

    @Override
    public SearchResponse<BallPlayerFbOrder> search(BallPlayerFbOrder queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerFbOrder> response = new SearchResponse<>();
        Page<BallPlayerFbOrder> page = new Page(pageNo, pageSize);
        QueryWrapper<BallPlayerFbOrder> query = new QueryWrapper<>();
        if (queryParam.getId() != null) {
            query.eq("id", queryParam.getId());
        }
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            // If no player has this username, no player condition is added, so the name alone does
            // not narrow the result.
            BallPlayer byUsername = basePlayerService.findByUsername(queryParam.getPlayerName());
            if (byUsername != null) {
                query.eq("player_id", byUsername.getId());
            }
        }
        // When both a name and a playerId are given, both player_id conditions are kept and ANDed.
        if (queryParam.getPlayerId() != null) {
            query.eq("player_id", queryParam.getPlayerId());
        }
        if (queryParam.getMerId() != null) {
            query.eq("mer_id", queryParam.getMerId());
        }
        if (!StringUtils.isBlank(queryParam.getOrderNo())) {
            query.eq("order_no", queryParam.getOrderNo());
        }
        if (queryParam.getStatus() != null) {
            query.eq("status", queryParam.getStatus());
        }
        if (queryParam.getMoneyMin() != null) {
            // The stored money is scaled by PLAYER_MONEY_UNIT, so the bound is scaled the same way
            // before it is compared.
            query.ge("money", queryParam.getMoneyMin() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        }
        if (queryParam.getMoneyMax() != null) {
            query.le("money", queryParam.getMoneyMax() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        }
        if (!StringUtils.isBlank(queryParam.getBegin())) {
            // A begin date that fails to parse is ignored and no lower bound is set.
            try {
                long l = TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd");
                query.ge("created_at", l);
            } catch (ParseException e) {
            }
        }
        if (!StringUtils.isBlank(queryParam.getEnd())) {
            try {
                long l = TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd");
                // The parsed date is midnight at the start of that day, so one day in milliseconds
                // (86,400,000) is added to include the whole end day.
                query.le("created_at", l + 3600 * 24 * 1000);
            } catch (ParseException e) {
            }
        }
        if (queryParam.getTime() != null) {
            switch (queryParam.getTime()) {
                case 1: {
                    query.ge("created_at", TimeUtil.getDayBegin().getTime());
                    query.le("created_at", TimeUtil.getDayEnd().getTime());
                    break;
                }
                case 2: {
                    query.ge("created_at", TimeUtil.getBeginDayOfYesterday().getTime());
                    query.le("created_at", TimeUtil.getEndDayOfYesterday().getTime());
                    break;
                }
                case 3: {
                    // Start is midnight seven days before today, so eight calendar days are
                    // covered; 7 days is 604,800,000 ms, which still fits in an int.
                    query.ge("created_at", TimeUtil.getDayBegin().getTime() - 3600 * 24 * 7 * 1000);
                    query.le("created_at", TimeUtil.getDayEnd().getTime());
                    break;
                }
                case 4: {
                    query.ge("created_at", TimeUtil.getDayBegin().getTime() - 3600 * 24 * 10 * 1000);
                    query.le("created_at", TimeUtil.getDayEnd().getTime());
                    break;
                }
                case 5: {
                    // Thirty days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE, so
                    // the 1000L makes the product long; cases 3 and 4 stay inside int range.
                    query.ge("created_at", TimeUtil.getDayBegin().getTime() - 3600 * 24 * 30 * 1000L);
                    query.le("created_at", TimeUtil.getDayEnd().getTime());
                    break;
                }
                default:
                    break;
            }
        }
        query.orderByDesc("id");
        IPage<BallPlayerFbOrder> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BallPlayerFbOrder insert(BallPlayerFbOrder announcement) {
        save(announcement);
        return announcement;
    }

    @Override
    public BallPlayerFbOrder findById(Long id) {
        return getById(id);
    }

    @Override
    public boolean edit(BallPlayerFbOrder edit) {
        return this.updateById(edit);
    }

    @Override
    public List<BallPlayerFbOrder> countStatis(Long id, int days) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("mer_id", id);
        queryWrapper.in("status", new Object[]{3,4});
        // 24L makes the arithmetic long, so a large days value cannot overflow int.
        queryWrapper.gt("created_at", TimeUtil.getDayBegin().getTime() - days * 24L * 3600 * 1000);
        queryWrapper.groupBy("status");
        queryWrapper.select(new String[]{"count(id) id,status,sum(money) money"});
        return list(queryWrapper);
    }

    @Override
    public List<BallPlayerFbOrder> countStatisBuyer(Long id, int days) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", id);
        queryWrapper.in("status", new Object[]{3,4});
        queryWrapper.gt("created_at", TimeUtil.getDayBegin().getTime() - days * 24L * 3600 * 1000);
        queryWrapper.groupBy("status");
        queryWrapper.select(new String[]{"count(id) id,status"});
        return list(queryWrapper);
    }

    @Override
    @Scheduled(fixedDelay = 60000)
    public void timeoutOrder() {
        try{
        BallFbConfig one = fbConfigService.findOne();
        //查询买家订单
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.in("status", new Object[]{1});
        // Status 1 orders are timed from created_at.
        queryWrapper.le("created_at", System.currentTimeMillis()-60000L*one.getOrderTimeout());
        List<BallPlayerFbOrder> list = list(queryWrapper);
        for (BallPlayerFbOrder item : list) {
            ballPlayerMerAccountService.failBuyer(item);
        }
            //查询卖家订单
            queryWrapper = new QueryWrapper();
            queryWrapper.in("status", new Object[]{2});
            // Status 2 orders are timed from player_pay instead of created_at.
            queryWrapper.le("player_pay", System.currentTimeMillis()-60000L*one.getOrderTimeout());
            list = list(queryWrapper);
            for (BallPlayerFbOrder item : list) {
                ballPlayerMerAccountService.failSaler(item);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized BaseResponse paySucc(Long id, BallAdmin currentUser) {
        BallPlayerFbOrder order = findById(id);
        if (order.getStatus() != 5) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "statusError"));
        }
        BallPlayerMer mer = playerMerService.findById(order.getMerId());
        BallFbConfig fbConfig = fbConfigService.findOne();
        // The merchant gain is money × rate / PER_UNIT, and longValue drops the fraction.
        Double mul = BigDecimalUtil.mul(order.getMoney(), fbConfig.getRate());
        mul = BigDecimalUtil.div(mul, BigDecimalUtil.PER_UNIT);
        // The builder carries the order money for the cumulative sale and its negation for the
        // frozen balance; playerMerService.edit decides how these fields are applied to the stored
        // row.
        BallPlayerMer editMer = BallPlayerMer.builder()
                .cumulativeSale(order.getMoney())
                .todayGain(mul.longValue())
                .frozenBalance(-order.getMoney())
                .build();
        editMer.setId(mer.getId());
        try {
            playerMerService.edit(editMer);
            BallPlayerFbOrder edit = BallPlayerFbOrder.builder()
                    .id(order.getId())
                    .status(3)
                    .merPayout(System.currentTimeMillis())
                    .remark(currentUser.getUsername())
                    .build();
            // The order becomes status 3, with the payout time and the admin's username as the
            // remark.
            edit(edit);
            //代充
            BallPlayer player = basePlayerService.findById(order.getPlayerId());
            ballPlayerMerAccountService.editRe(player, order);
        } catch (ToBalanceNotEnoughException e) {
            e.printStackTrace();
        }
        return BaseResponse.SUCCESS;
    }

    @Override
    public synchronized BaseResponse payFail(Long id, BallAdmin currentUser) {
        BallPlayerFbOrder order = findById(id);
        if (order.getStatus() != 5) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "statusError"));
        }
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", order.getPlayerId());
        queryWrapper.eq("order_no", order.getOrderNo());
        // A change record of type 3 for this order number and the merchant's player means the
        // refund was already written, so SUCCESS is returned with no further changes and a
        // repeated call does nothing.
        BallPlayerMerChange byPlayerOrderId = ballPlayerMerChangeService.findByPlayerOrderId(3, order.getOrderNo(), playerMerService.findById(order.getMerId()).getPlayerId());
        if(byPlayerOrderId!=null){
            return BaseResponse.SUCCESS;
        }
        BallPlayerFbOrder edit = BallPlayerFbOrder.builder()
                .id(order.getId())
                .status(4)
                .remark(currentUser.getUsername())
                .build();
        // The order is set to status 4 before the balance is changed, so it is already status 4 if
        // the merchant edit then fails.
        edit(edit);
        // The merchant is read again here so that its version and balance are current when the
        // edit is built.
        BallPlayerMer mer = playerMerService.findById(order.getMerId());
        BallPlayerMer edita = BallPlayerMer.builder()
                .version(mer.getVersion())
                .balance(order.getMoney())
                .frozenBalance(-order.getMoney())
                .build();
        edita.setId(mer.getId());
        try {
            playerMerService.edit(edita);
            // The change record uses the balance read above: with balance 500 and money 200 it
            // stores init 500, change 200 and ended 700.
            ballPlayerMerChangeService.insert(BallPlayerMerChange.builder()
                    .initMoney(mer.getBalance())
                    .changeMoney(order.getMoney())
                    .dnedMoney(mer.getBalance() + order.getMoney())
                    .createdAt(System.currentTimeMillis())
                    .changeType(3)
                    .playerId(mer.getPlayerId())
                    .playerName(mer.getPlayerName())
                    .superTree(mer.getSuperTree())
                    .merName(mer.getMerName())
                    .orderNo(order.getOrderNo())
                    .build());
        } catch (ToBalanceNotEnoughException e) {
            // If the merchant edit throws, no change record is written and the caller gets the
            // balanceNotEnough error.
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "balanceNotEnough"));
        }
        return BaseResponse.SUCCESS;
    }

    @Override
    public BallPlayerFbOrder hasUnFinishOrder(BallPlayer currentUser) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", currentUser.getId());
        queryWrapper.in("status", new Object[]{1, 2});
        // The raw limit 1 keeps getOne from seeing more than one row when a player has several
        // such orders.
        queryWrapper.last("limit 1");
        BallPlayerFbOrder one = (BallPlayerFbOrder) getOne(queryWrapper);
        return one;
    }

}
