/*
 * Manages per-player merchant accounts: paged searches, opening an account after a phone or mail
 * code check, changing balances and counters, a nightly reset of the daily counters, admin balance
 * changes, and starting USDT top-up orders. Most numeric changes go through edit, which adds
 * signed deltas to a fresh read of the row and retries until the version-checked update succeeds.
 * changeMoney and repairPay build those deltas for admins. rechargePre runs payment-type, account,
 * amount and Redis rate-limit checks before getUsdtPayUrl stores a pending recharge log carrying
 * the pay URL. Amounts are stored as longs scaled by PLAYER_MONEY_UNIT.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallLoggerFbRecharge;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
import com.evredor.ball.bean.dto.api.PayParamDto;
import com.evredor.ball.bean.dto.req.fb.MerOpenRequest;
import com.evredor.ball.bean.dto.req.fb.MerSaleMoney;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.mapper.fb.BallPlayerMerMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.service.pay.IPlayerPayService;
import com.evredor.ball.service.sms.ISmsService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service over the merchant table; CRUD comes from the MyBatis-Plus ServiceImpl base, and
 * the custom paged sale query goes through the injected mapper.
 */
@Service
public class BallPlayerMerServiceImpl extends ServiceImpl<BallPlayerMerMapper, BallPlayerMer> implements IBallPlayerMerService {
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    private IBasePlayerService basePlayerService;
    @Autowired
    private IPlayerPayService playerPayService;
    @Autowired
    private IBallPaymentManagementService paymentManagementService;
    @Autowired
    private IBallSystemConfigService systemConfigService;
    @Autowired
    IBallLoggerFbRechargeService loggerFbRechargeService;

    @Autowired
    SomeConfig someConfig;
    /**
     * Prepended to the daily order number for USDT orders made in rechargePre; repairPay uses the
     * bare daily number.
     */
    public static final String ORDER_PREFIX = "USFB";
    @Autowired
    private IBallPlayerMerChangeService playerMerChangeService;

    @Override
    public SearchResponse<BallPlayerMer> search(BallPlayerMer paramQuery, Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerMer> response = new SearchResponse<>();
        Page<BallPlayerMer> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallPlayerMer> query = new QueryWrapper<>();
        if (!StringUtils.isBlank(paramQuery.getPlayerName())) {
            BallPlayer byUsername = basePlayerService.findByUsername(paramQuery.getPlayerName());
            if (byUsername != null) {
                query.eq("player_id", byUsername.getId());
            } else {
                // A player name that matches nobody still adds a player_id condition, so the
                // search is not widened to every merchant.
                query.eq("player_id", 0);
            }
        }
        if (!StringUtils.isBlank(paramQuery.getMerName())) {
            query.eq("mer_name", paramQuery.getMerName());
        }
        if (paramQuery.getStatus() != null) {
            query.eq("status", paramQuery.getStatus());
        }
        IPage<BallPlayerMer> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BaseResponse init(MerOpenRequest playerMer, BallPlayer currentUser) {
        String smsKey = "ball_player_phone_code:" + currentUser.getId();
        BaseResponse response = smsService.checkCode(smsKey, playerMer.getCode());
        int codeType = -1;
        if (!response.getCode().equals(200)) {
            response = mailService.checkCode(currentUser, playerMer.getCode());
            if (!response.getCode().equals(200)) {
                return response;
            }
            // 邮箱
            codeType = 1;
        } else {
            codeType = 0;
        }
        BallPlayerMer build = BallPlayerMer.builder()
                .version(1L)
                .playerId(currentUser.getId())
                .playerName(currentUser.getUsername())
                .merName(playerMer.getName())
                .superTree(currentUser.getSuperTree())
                .step(currentUser.getVipRank())
                .balance(0L)
                .cumulativeBalance(0L)
                .cumulativeCount(0)
                .cumulativeGain(0L)
                .failCount(0)
                .todayGain(0L)
                .todayBalance(0L)
                .todayCount(0)
                .status(0)
                .maxBalance(0L).minBalance(0L)
                .build();
        // createdAt is set outside the builder, presumably as an inherited base field.
        build.setCreatedAt(System.currentTimeMillis());
        boolean save = false;
        try {
            save = save(build);
        } catch (DuplicateKeyException ex) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "accountApplying"));
        } catch (Exception ex) {

        }
        // Codes are cleared only after a successful save, so a failed insert leaves the code
        // usable for a retry.
        if (save) {
            if (codeType == 0) {
                smsService.clearCode(smsKey, currentUser.getPhone());
            } else if (codeType == 1) {
                mailService.clearCode(currentUser);
            }
            return BaseResponse.successWithData(build);
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "applyForFailed"));
    }

    @Override
    public BallPlayerMer findByPlayerId(Long playerId) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", playerId);
        BallPlayerMer one = (BallPlayerMer) this.getOne(queryWrapper);
        return one;
    }

    @Override
    public BallPlayerMer findById(Long id) {
        return this.getById(id);
    }

    @Override
    public BallPlayerMer edit(BallPlayerMer playerMer) throws ToBalanceNotEnoughException {
        BallPlayerMer db = null;
        if (playerMer.getId() != null) {
            db = findById(playerMer.getId());
        } else {
            db = findByPlayerId(playerMer.getPlayerId());
        }
        // A fresh object is used so only fields whose delta is non-null end up in the update; null
        // fields are left out of updateById.
        BallPlayerMer edit = BallPlayerMer.builder().build();
        while (true) {
            edit.setId(db.getId());
            edit.setUpdatedAt(System.currentTimeMillis());
            edit.setVersion(db.getVersion());

            // 充值/退款
            if (playerMer.getBalance() != null) {
                long money = db.getBalance() + playerMer.getBalance();
                // A negative result aborts the whole edit, including any other deltas sent in the
                // same call.
                if (money < 0) {
                    throw new ToBalanceNotEnoughException();
                }
                edit.setBalance(db.getBalance() + playerMer.getBalance());
            }
            // 取消匹配次数
            if (playerMer.getFailCount() != null) {
                edit.setFailCount(db.getFailCount() + playerMer.getFailCount());
            }
            // 累计充值
            if (playerMer.getCumulativeBalance() != null) {
                edit.setCumulativeBalance(db.getCumulativeBalance() + playerMer.getCumulativeBalance());
            }
            if (playerMer.getCumulativeCount() != null) {
                edit.setCumulativeCount(db.getCumulativeCount() + playerMer.getCumulativeCount());
            }
            if (playerMer.getCumulativeGain() != null) {
                edit.setCumulativeGain(db.getCumulativeGain() + playerMer.getCumulativeGain());
            }
            if (playerMer.getStatus() != null) {
                edit.setStatus(playerMer.getStatus());
            }
            if (playerMer.getCumulativeSale() != null) {
                edit.setCumulativeSale(db.getCumulativeSale() + playerMer.getCumulativeSale());
            }
            if (playerMer.getFrozenBalance() != null) {
                // Frozen balance is clamped at zero instead of failing: stored 100 with delta -150
                // is written as 0.
                long newFrozen=db.getFrozenBalance()+playerMer.getFrozenBalance();
                edit.setFrozenBalance(newFrozen<0?0:newFrozen);
            }
            if (playerMer.getMerName() != null) {
                edit.setMerName(playerMer.getMerName());
            }
            if (playerMer.getTodayCount() != null) {
                edit.setTodayCount(db.getTodayCount() + playerMer.getTodayCount());
            }
            if (playerMer.getTodayBalance() != null) {
                edit.setTodayBalance(db.getTodayBalance() + playerMer.getTodayBalance());
            }
            if (playerMer.getTodayGain() != null) {
                edit.setTodayGain(db.getTodayGain() + playerMer.getTodayGain());
            }
            boolean updated = this.updateById(edit);
            if (updated) {
                // The updated object lacks these fields, so they are filled in from the row that
                // was read, for callers that log the change.
                edit.setPlayerId(db.getPlayerId());
                edit.setMerName(db.getMerName());
                break;
            } else {
                // Rereads by player id to get current values and the new version before the next
                // attempt.
                db = findByPlayerId(playerMer.getPlayerId());
            }
        }
        return edit;
    }

    @Override
    public boolean editonly(BallPlayerMer playerSafe) {
        return this.updateById(playerSafe);
    }

    @Override
    @Scheduled(cron = "0 0 0 * * ?")
    public void dayStatisClear() {
        UpdateWrapper edit = new UpdateWrapper();
        edit.set("today_balance", 0);
        edit.set("today_gain", 0);
        edit.set("today_count", 0);
        this.update(edit);
    }


    @Override
    public BaseResponse rechargePre(BallPlayer currentUser, Double money, Long payId) {
        //检查充值方式是否存在
        BallPaymentManagement payType = paymentManagementService.findById(payId);
        if (payType == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payTypeDisabled"));
        }
        if (payType.inBlack(currentUser.getUsername())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payTypeDisabled"));
        }
        BallPlayerMer byPlayerId = findByPlayerId(currentUser.getId());
        if (byPlayerId == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "accountNotExist"));
        }
        if(byPlayerId.getStatus()==2){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "accountDisabled"));
        }
        if (payType.getUnhold() == 1) {
            return BaseResponse.failedWithData(107, StringUtils.isBlank(payType.getUnholdMessage()) ? "invalid" : payType.getUnholdMessage());
        }

        //判断充值金额范围是否在范围内
        if (!StringUtils.isBlank(payType.getMinMax())) {
            // minMax must have the form "min-max". With "100-5000", a request of 50 or 6000 is
            // rejected.
            String[] split = payType.getMinMax().split("-");
            Long min = Long.parseLong(split[0]);
            Long max = Long.parseLong(split[1]);
            if (money < min || money > max) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payMoneyTooMinOrMax"));
            }
        }

        //同一用户充值请求频率限制
        String key = "player_pay_callback_req_fb:" + currentUser.getId();
        // With Redis TTL semantics, -2 means the key is absent and -1 means it has no expiry. Any
        // existing key rejects the request, and a key without expiry gets a 3-second TTL so it
        // cannot block the user forever.
        long expireTime = redisUtil.getExpire(key);
        if (expireTime >= -1) { // -1表示无过期时间
            if (expireTime == -1) {
                // 3s
                redisUtil.expire(key, 3);
            }
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payFrequently"));
        }
        // 合法的
        long incr = redisUtil.incr(key, 1);
        //设置过期时间5s
        redisUtil.expire(key, 5);
        if (incr > 1) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payFrequently"));
        }

        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        // 用户充值发起次数限制
        String key1 = "player_pay_minmax_2:" + currentUser.getId();
        Object cachedCount = null;
        if (systemConfig.getReMaxu() != null && systemConfig.getReMaxu() > 0) {
            cachedCount = redisUtil.get(key1);
            if (cachedCount != null) {
                int count = Integer.parseInt(cachedCount.toString());
                if (count >= systemConfig.getReMaxu()) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payFrequently"));
                }
            }
        }

        BaseResponse baseResponse = null;

        //usdt钱包支付
        if ("/pay/callback/1".equals(payType.getUstdCallbackPath())) {
            String orderId = ORDER_PREFIX + loggerWithdrawalService.getDayOrderNo();
            // A new daily order number is drawn until no recharge log already uses it.
            while (true) {
                BallLoggerFbRecharge byOrderId = loggerFbRechargeService.findByOrderId(orderId);
                if (byOrderId != null) {
                    orderId = ORDER_PREFIX + loggerWithdrawalService.getDayOrderNo();
                } else {
                    baseResponse = getUsdtPayUrl(currentUser, money, orderId, payType);
                    break;
                }
            }
        }

        if (baseResponse != null && baseResponse.getCode().equals(200)) {
            //支付请求ok,存在
            if (cachedCount != null) {
                int count = Integer.parseInt(cachedCount.toString());
                // The counter is rewritten with its remaining TTL, so later orders do not extend
                // the window started by the first one.
                long expire = redisUtil.getExpire(key1);
                redisUtil.set(key1, count + 1, expire);
            } else {
                // 多久内不能再点击
                redisUtil.set(key1, 1, 60L * (systemConfig.getReTimeu() <= 0 ? 60 : systemConfig.getReTimeu()));
            }
            return baseResponse;
        }
        if (baseResponse == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payTypeNotUse"));
        }
        return baseResponse;
    }

    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_UNCOMMITTED)
    public BaseResponse changeMoney(BallPlayerMer requestParam, BallAdmin currentUser) {
        if (requestParam.getChangeMoney() == null
                || requestParam.getChangeMoney().doubleValue() == 0.0) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e55"));
        }
        if (requestParam.getChangeType() == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e77"));
        }
        BallPlayerMer ballPlayerMer = findByPlayerId(requestParam.getPlayerId());
        // The display amount is scaled to stored units and truncated to a long. For example, 12.5
        // becomes 12.5 × PLAYER_MONEY_UNIT with any fraction dropped.
        Long reaMonTemp = Double.valueOf(BigDecimalUtil.mul(
                requestParam.getChangeMoney().doubleValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())).longValue();
        if (requestParam.getChangeType() == 2) {
            reaMonTemp = -1 * reaMonTemp;
        }

        BallPlayerMer edit = BallPlayerMer.builder()
                .version(ballPlayerMer.getVersion())
                .balance(reaMonTemp).playerId(ballPlayerMer.getPlayerId()).build();
        // The request id is set, so edit looks the row up by id rather than by player id.
        edit.setId(requestParam.getId());
        try {
            // 增加账变记录
            BallPlayerMer edited = this.edit(edit);
            BallPlayerMerChange save = BallPlayerMerChange.builder()
                    .initMoney(edited.getBalance() + reaMonTemp * -1)
                    .changeMoney(reaMonTemp)
                    .dnedMoney(edited.getBalance()).createdAt(System.currentTimeMillis())
                    .changeType(requestParam.getChangeType())
                    .orderNo("--")
                    .playerId(ballPlayerMer.getPlayerId())
                    .merName(ballPlayerMer.getMerName())
                    .playerName(ballPlayerMer.getPlayerName())
                    .superTree(ballPlayerMer.getSuperTree())
                    .build();
            playerMerChangeService.insert(save);
        } catch (ToBalanceNotEnoughException e) {
            // A deduction larger than the balance is refused before either write happens.
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "e57"));
        }
        // Rereads the row so the caller sees the full current state, not the partial object edit
        // returned.
        return BaseResponse.successWithData(this.findByPlayerId(requestParam.getPlayerId()));
    }

    @Override
    public Long totalBalance() {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.select("sum(balance) balance");
        BallPlayerMer one = (BallPlayerMer) this.getOne(queryWrapper);
        return one == null || one.getBalance() == null ? 0L : one.getBalance();
    }

    @Override
    public List<BallPlayerMer> searchProxy(BallProxyLogger queryParam, BallPlayer proxyUser) {
        QueryWrapper<BallPlayerMer> query = new QueryWrapper<>();
        // 判断是否直属还是全部
        if (queryParam.getLevel() != null && queryParam.getProxyLine() == 0) {
            query.lt("step", proxyUser.getVipRank() + queryParam.getLevel() + 1);
        }
        query.likeRight("super_tree", proxyUser.getSuperTree() + proxyUser.getId() + "\\_");
        int pageNo = 1;
        List<BallPlayerMer> list = new ArrayList<>();
        while (true) {
            IPage<BallPlayerMer> page = this.page(new Page<>(pageNo++, 1000), query);
            if (page.getRecords().isEmpty()) {
                break;
            }
            list.addAll(page.getRecords());
        }
        return list;
    }

    @Resource
    private IBallLoggerWithdrawalService loggerWithdrawalService;

    @Resource
    private ISmsService smsService;
    @Resource
    private IMailService mailService;

    @Override
    public BaseResponse repairPay(BallLoggerSafeRecharge param, BallAdmin currentUser) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallPlayer player = basePlayerService.findById(param.getPlayerId());
        if (player == null) {
            return BaseResponse.failedWithMsg("player not found~");
        }
        BallPaymentManagement paymentManagement = paymentManagementService.findByType(1);
        if (paymentManagement == null) {
            return BaseResponse.failedWithMsg("payment not found~");
        }
        Double moneySysd = BigDecimalUtil.mul(Double.valueOf(param.getMoneyParam()),BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
        long money=moneySysd.longValue();
        Double moneyd = BigDecimalUtil.mul(money, Double.parseDouble(paymentManagement.getRate()));
        // 实际值
        long moneySys = moneyd.longValue();

        BallLoggerFbRecharge save = BallLoggerFbRecharge.builder()
                .playerId(player.getId())
                .playerName(player.getUsername())
                .superTree(player.getSuperTree()).step(player.getVipRank())
                .moneySys(moneySys).status(2).money(money).moneyReal(money)
                .orderNo(loggerWithdrawalService.getDayOrderNo()).build();
        save.setCreatedAt(System.currentTimeMillis());
        BallLoggerFbRecharge insert = loggerFbRechargeService.insert(save);
        // The account is changed only when the insert returned an id; moneyParam is attached
        // because editRe receives only this log object.
        if (insert.getId() > 0) {
            // 操作账户
            insert.setMoneyParam(param.getMoneyParam());
            loggerFbRechargeService.editRe(insert);
        }
        return BaseResponse.successWithMsg("success");
    }

    @Resource
    IBallPlayerFbOrderService playerFbOrderService;
    @Resource
    BallPlayerMerMapper mapper;
    @Resource
    IBallFbConfigService ballFbConfigService;

    @Override
    public BaseResponse saleLimit(MerSaleMoney merSaleRequest, BallPlayer currentUser) {
        BallPlayerMer mer = findByPlayerId(currentUser.getId());
        if (mer == null) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "accountNotExist"));
        }
        if (mer.getStatus() == 0) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "accountApplying"));
        }
        if (mer.getStatus() == 2) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "accountDisabled"));
        }
        if (merSaleRequest.getBmax() < merSaleRequest.getBmin()) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "maxMustBigger"));
        }
        BallPlayerMer edit = BallPlayerMer.builder()
                .minBalance(merSaleRequest.getBmin())
                .maxBalance(merSaleRequest.getBmax())
                .build();
        edit.setId(mer.getId());
        this.editonly(edit);
        return BaseResponse.SUCCESS;
    }

    @Override
    public SearchResponse<BallPlayerMer> searchSale(BallPlayerPayAccount queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerMer> response = new SearchResponse<>();
        Page<BallPlayerMer> page = new Page<>(pageNo, pageSize);
        Map<String, Object> query = new HashMap<>();
        if (!StringUtils.isBlank(queryParam.getPayName())) {
            query.put("pay_name", queryParam.getPayName());
        }
        if (!StringUtils.isBlank(queryParam.getMerName())) {
            query.put("mer_name", queryParam.getMerName());
        }
        if (!StringUtils.isBlank(queryParam.getBankName())) {
            query.put("bank_name", queryParam.getBankName());
        }

        if (queryParam.getMinBalance() != null) {
            query.put("min_balance", queryParam.getMinBalance());
        }
        if (queryParam.getMaxBalance() != null) {
            query.put("max_balance", queryParam.getMaxBalance());
        }
        if (queryParam.getMerId() != null) {
            query.put("mer_id", queryParam.getMerId());
        }
        if (queryParam.getPlayerId() != null) {
            query.put("player_id", queryParam.getPlayerId());
        }
        if (queryParam.getPayStatus() != null) {
            query.put("pay_status", 1);
        }
        if (queryParam.getSortColumn() != null) {
            query.put("sort", queryParam.getSortColumn());
        }
        BallFbConfig one = ballFbConfigService.findOne();
        // The configured minimum sale is scaled by PLAYER_MONEY_UNIT to match the stored long
        // amounts.
        query.put("minSale", one.getMinSale() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        IPage<BallPlayerMer> pages = mapper.pages(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * Creates a pending (status 1) recharge log with the scaled amount, gets a pay URL as JSON,
     * parses it into a map stored on the log, and returns that map. The log is inserted only after
     * a URL is obtained and parsed, so a failed request leaves no record. A parse error falls
     * through to rechargeUrlError.
     */
    private BaseResponse getUsdtPayUrl(BallPlayer currentUser, Double money, String orderId, BallPaymentManagement payType) {
        // 充值记录
        BallLoggerFbRecharge build = BallLoggerFbRecharge.builder()
                .playerId(currentUser.getId())
                .playerName(currentUser.getUsername())
                .superTree(currentUser.getSuperTree())
                .step(currentUser.getVipRank())
                .money(Double.valueOf(BigDecimalUtil.mul(money.doubleValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())).longValue())
                .orderNo(orderId)
                .status(1).build();
        build.setCreatedAt(System.currentTimeMillis());

        // 调用支付接口，获取结果
        if (someConfig.getApiSwitch() != null) {
            // 通过静态script脚本获取一个
            try {
                String scriptJson="{\"UrlAddress\": \"http://192.168.101.179:7777/static/pay/#/?Address=TEXAMPLEWALLETADDRESS000000000000&RechargeType=USDT&AccountOrders=2000.00&PlatformOrder=6271000011\"}";
               Map map = JsonUtil.fromJson(scriptJson,
                        Map.class);
               build.setPayUrl(map);
               BallLoggerFbRecharge insert = loggerFbRechargeService.insert(build);
               if (insert.getId() == null) {
                   return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
               }
               return BaseResponse.successWithData(map);
           } catch (IOException e) {
               e.printStackTrace();
           }
        } else {
            // The gateway receives the unscaled display amount as a float, the type's USDT
            // callback URL and the order id.
            String payUrl = playerPayService.requestPayUrl(payType,
                    PayParamDto.builder()
                    .accountOrders(Double.valueOf(money).floatValue())
                    .backUrl(payType.getUstdCallback())
                    .platformOrder(String.valueOf(orderId))
                    .username(currentUser.getUsername())
                    .rechargeType(PayParamDto.PAY_TYPE_USDT).build()
            );

            // A blank reply from the payment service is treated as failure before any parsing.
            if (StringUtils.isBlank(payUrl)) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
            }
            try {
                Map map = JsonUtil.fromJson(payUrl, Map.class);
                build.setPayUrl(map);

                BallLoggerFbRecharge insert = loggerFbRechargeService.insert(build);
                if (insert.getId() == null) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
                }
                return BaseResponse.successWithData(map);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }
}
