/*
 * Keeps each player's safe-box balance, one row per player, and handles its recharges. Reads are
 * paged searches, a lazy per-player lookup that creates the row on first use, a platform-wide sum
 * and a paged listing of a proxy's downline. Balance and income changes go through edit(), which
 * retries the row update until it succeeds; the admin adjustment in changeMoney calls it and logs
 * the result as a BallSafeChange. A player recharge passes through rechargePre's checks, Redis
 * throttles and per-player counters, then goes to the gateway service matched to the payment's
 * callback path, with an order number prefixed per route. Admin repairs in repairPay write a
 * completed recharge record directly.
 */
package com.evredor.ball.service.safe;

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
import com.evredor.ball.bean.dao.BallPlayerSafe;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.api.PayParamDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.mapper.BallPlayerSafeMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.pay.IPlayerPayService;
import com.evredor.ball.service.pay.IPlayerPayService3;
import com.evredor.ball.service.pay.IPlayerPayServiceATP;
import com.evredor.ball.service.pay.IPlayerPayServiceAble;
import com.evredor.ball.service.pay.IPlayerPayServiceAdma;
import com.evredor.ball.service.pay.IPlayerPayServiceAfast;
import com.evredor.ball.service.pay.IPlayerPayServiceAk;
import com.evredor.ball.service.pay.IPlayerPayServiceAllPay;
import com.evredor.ball.service.pay.IPlayerPayServiceCHA;
import com.evredor.ball.service.pay.IPlayerPayServiceCQ;
import com.evredor.ball.service.pay.IPlayerPayServiceDp;
import com.evredor.ball.service.pay.IPlayerPayServiceDr;
import com.evredor.ball.service.pay.IPlayerPayServiceEG;
import com.evredor.ball.service.pay.IPlayerPayServiceFAST;
import com.evredor.ball.service.pay.IPlayerPayServiceGR;
import com.evredor.ball.service.pay.IPlayerPayServiceGTR;
import com.evredor.ball.service.pay.IPlayerPayServiceIN;
import com.evredor.ball.service.pay.IPlayerPayServiceIN2;
import com.evredor.ball.service.pay.IPlayerPayServiceInPay;
import com.evredor.ball.service.pay.IPlayerPayServiceJY;
import com.evredor.ball.service.pay.IPlayerPayServiceKaola;
import com.evredor.ball.service.pay.IPlayerPayServiceKb;
import com.evredor.ball.service.pay.IPlayerPayServiceLAME;
import com.evredor.ball.service.pay.IPlayerPayServiceMETA;
import com.evredor.ball.service.pay.IPlayerPayServiceMETAGG;
import com.evredor.ball.service.pay.IPlayerPayServiceMP;
import com.evredor.ball.service.pay.IPlayerPayServiceOK;
import com.evredor.ball.service.pay.IPlayerPayServiceOUS;
import com.evredor.ball.service.pay.IPlayerPayServiceOVS;
import com.evredor.ball.service.pay.IPlayerPayServiceOW;
import com.evredor.ball.service.pay.IPlayerPayServiceOne2;
import com.evredor.ball.service.pay.IPlayerPayServicePTM;
import com.evredor.ball.service.pay.IPlayerPayServiceSPD;
import com.evredor.ball.service.pay.IPlayerPayServiceSUN;
import com.evredor.ball.service.pay.IPlayerPayServiceT;
import com.evredor.ball.service.pay.IPlayerPayServiceTG;
import com.evredor.ball.service.pay.IPlayerPayServiceTN;
import com.evredor.ball.service.pay.IPlayerPayServiceTNZ;
import com.evredor.ball.service.pay.IPlayerPayServiceTd;
import com.evredor.ball.service.pay.IPlayerPayServiceTda;
import com.evredor.ball.service.pay.IPlayerPayServiceWEB;
import com.evredor.ball.service.pay.IPlayerPayServiceWOW;
import com.evredor.ball.service.pay.IPlayerPayServiceWakai;
import com.evredor.ball.service.pay.IPlayerPayServiceWowi;
import com.evredor.ball.service.pay.IPlayerPayServiceXD;
import com.evredor.ball.service.pay.IPlayerPayServiceYU;
import com.evredor.ball.service.pay.dza.IPlayerPayServiceJuhe;
import com.evredor.ball.service.pay.dza.IPlayerPayServiceWd;
import com.evredor.ball.service.pay.dza.IPlayerPayServiceXinfa;
import com.evredor.ball.service.pay.ida.IPlayerPayServiceJoy;
import com.evredor.ball.service.pay.ken.IPlayerPayServiceOT;
import com.evredor.ball.service.pay.ken.IPlayerPayServiceSIM;
import com.evredor.ball.service.pay.ken.now.IPlayerPayServiceNow;
import com.evredor.ball.service.pay.ken.pink.IPlayerPayServicePink;
import com.evredor.ball.service.pay.ken.rich.IPlayerPayServiceRich;
import com.evredor.ball.service.pay.ken.watch.IPlayerPayServiceWatch;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceLQ;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceTech;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceV8;
import com.evredor.ball.service.pay.vdn.IPlayerPayServiceVN;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TgNoticeUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The MyBatis-Plus ServiceImpl base supplies page, getOne, save, updateById and update against
 * BallPlayerSafeMapper, and every query here goes through them.
 */
@Service
public class BallPlayerSafeServiceImpl extends ServiceImpl<BallPlayerSafeMapper, BallPlayerSafe> implements IBallPlayerSafeService {

    /**
     * Holds the short click lock and the per-player recharge counters that rechargePre reads and
     * writes.
     */
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    private  IBasePlayerService basePlayerService;
    @Autowired
    private  IPlayerPayService playerPayService;
    @Autowired
    private  IBallPaymentManagementService paymentManagementService;
    @Autowired
    private IBallSystemConfigService systemConfigService;
    /**
     * Used here only for getDayOrderNo, the base of every recharge order number built in this
     * class.
     */
    @Autowired
    private IBallLoggerWithdrawalService loggerWithdrawalService;

    /**
     * Stores recharge records: the USDT route checks order-number uniqueness against it,
     * getUsdtPayUrl inserts pending records and repairPay inserts completed ones.
     */
    @Autowired IBallLoggerSafeRechargeService loggerSafeRechargeService;

    /**
     * Only getApiSwitch is read: when it is non-null, getUsdtPayUrl returns a fixed JSON pay
     * address instead of calling the gateway.
     */
    @Autowired
    SomeConfig someConfig;

    /**
     * Prepended only on the "/pay/callback/1" route, whose order numbers are checked for
     * duplicates before use.
     */
    public static final String ORDER_PREFIX = "USSA";

    @Autowired
    private IBallSafeChangeService safeChangeService;

    /**
     * This field and the gateway service fields down to playerPayServiceNow are each reached from
     * exactly one or more callback-path branches in rechargePre; several are shared by more than
     * one path.
     */
    @Resource
    private IPlayerPayServiceWakai playerPayServiceWakai;
    
    @Autowired
    private IPlayerPayServiceWowi playerPayServiceWowi;
    
    @Resource
    private IPlayerPayServiceAdma playerPayServiceAdma;

    @Resource
    private IPlayerPayServiceDp playerPayServiceDp;

    @Resource
    private IPlayerPayServiceKb playerPayServiceKb;

    @Resource
    private IPlayerPayServiceAk playerPayServiceAk;

    @Resource
    private IPlayerPayServiceTd playerPayServiceTd;

    @Resource
    private IPlayerPayServiceKaola playerPayServiceKaola;

    @Resource
    private IPlayerPayServiceJY playerPayServiceJy;

    @Resource
    private IPlayerPayServiceAfast playerPayServiceAfast;

    @Resource
    private IPlayerPayServiceTda playerPayServiceTda;

    @Resource
    private IPlayerPayServiceEG playerPayServiceEG;

    @Resource
    private IPlayerPayServiceOUS playerPayServiceOUS;

    @Resource
    private IPlayerPayServiceAllPay playerPayServiceAllPay;

    @Resource
    private IPlayerPayServiceGTR playerPayServiceGtr;

    /**
     * Sends admin notices after a manual balance change and after a repair recharge.
     */
    @Resource
    TgNoticeUtil tgNoticeUtil;

    @Resource
    private IPlayerPayServiceOW playerPayServiceOW;

    @Resource
    private IPlayerPayServiceDr playerPayServiceDr;

    @Resource
    private IPlayerPayServiceIN playerPayServiceIN;

    @Resource
    private IPlayerPayServiceLAME playerPayServiceLAME;

    @Resource
    private IPlayerPayServiceOVS playerPayServiceOVS;

    @Resource
    private IPlayerPayServiceSPD playerPayServiceSPD;

    @Resource
    private IPlayerPayServiceCHA playerPayServiceCHA;

    @Resource
    private IPlayerPayServiceInPay playerPayServiceInPay;

    @Resource
    private IPlayerPayServiceFAST playerPayServiceFAST;

    @Resource
    private IPlayerPayService3 playerPayServiceIn3;

    @Resource
    private IPlayerPayServiceWOW playerPayServiceWOW;

    @Resource
    private IPlayerPayServiceTNZ playerPayServiceTNZ;

    @Resource
    private IPlayerPayServiceMETA playerPayServiceMETA;

    @Resource
    private IPlayerPayServiceMETAGG playerPayServiceMETAGG;

    @Resource
    private IPlayerPayServiceWEB playerPayServiceWEB;

    @Resource
    private IPlayerPayServiceXD playerPayServiceXD;

    @Resource
    private IPlayerPayServiceMP playerPayServiceMP;

    @Resource
    private IPlayerPayServiceCQ playerPayServiceCQ;

    @Resource
    private IPlayerPayServiceOK playerPayServiceOkPay;

    @Resource
    private IPlayerPayServiceTG playerPayServiceTG;

    @Resource
    private IPlayerPayServiceSUN playerPayServiceSUN;

    @Resource
    private IPlayerPayServiceIN2 playerPayServiceIN2;

    @Resource
    private IPlayerPayServicePTM playerPayServicePTM;

    @Resource
    private IPlayerPayServiceYU playerPayServiceYU;

    @Resource
    private IPlayerPayServiceT playerPayServiceT;

    @Resource
    private IPlayerPayServiceATP playerPayServiceATP;

    @Resource
    private IPlayerPayServiceGR playerPayServiceGR;

    @Resource
    private IPlayerPayServiceTN playerPayServiceTN;

    @Resource
    private IPlayerPayServiceAble playerPayServiceAble;

    @Resource
    private IPlayerPayServiceVN playerPayServiceVN;

    @Resource
    private IPlayerPayServiceV8 playerPayServiceV8;

    @Resource
    private IPlayerPayServiceJoy playerPayServiceJoy;

    @Resource
    private IPlayerPayServiceXinfa playerPayServiceXingfa;

    @Resource
    private IPlayerPayServiceOne2 iPlayerPayServiceOne2;

    @Resource
    private IPlayerPayServiceSIM iPlayerPayServiceSim;

    @Resource
    private IPlayerPayServiceLQ playerPayServiceLQ;

    @Resource
    private IPlayerPayServiceOT playerPayServiceOT;

    @Resource
    private IPlayerPayServiceJuhe playerPayServiceJuhe;

    @Resource
    private IPlayerPayServiceTech playerPayServiceTech;

    @Resource
    private IPlayerPayServiceWatch playerPayServiceWatch;

    @Resource
    private IPlayerPayServiceRich playerPayServiceRich;

    @Resource
    private IPlayerPayServiceWd playerPayServiceWd;

    @Resource
    private IPlayerPayServicePink playerPayServicePink;

    @Resource
    private IPlayerPayServiceNow playerPayServiceNow;







    /**
     * Player name filtering resolves the name to an id first; the sign on sortColumn picks the
     * sort direction.
     */
    @Override
    public SearchResponse<BallPlayerSafe> search(BallPlayerSafe paramQuery,Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerSafe> response = new SearchResponse<>();
        Page<BallPlayerSafe> page=new Page<>(pageNo,pageSize);
        QueryWrapper<BallPlayerSafe> query = new QueryWrapper<>();
        // The table is filtered by player_id, so the name is looked up through basePlayerService
        // rather than matched as text.
        if(!StringUtils.isBlank(paramQuery.getPlayerName())){
            BallPlayer byUsername = basePlayerService.findByUsername(paramQuery.getPlayerName());
            if (byUsername!=null){
                query.eq("player_id",byUsername.getId());

            }else {
                // An unknown name still adds a filter, on player_id 0, so the search matches only
                // rows with that id instead of ignoring the name.
                query.eq("player_id",0);
            }
        }
        // 排序列名直接拼入SQL，只接受字母、数字和下划线
        if (!StringUtils.isBlank(paramQuery.getSortColumn()) && paramQuery.getSortColumn().substring(1).matches("\\w+")){
            // Char one is a direction sign and the rest the column: "+money" sorts money
            // descending, "-money" or any other first char sorts ascending. A one-char value
            // leaves an empty column name, fails the \w+ check and adds no ordering.
            if (paramQuery.getSortColumn().startsWith("+")){
                query.orderByDesc(paramQuery.getSortColumn().substring(1));
            }else {
                query.orderByAsc(paramQuery.getSortColumn().substring(1));
            }
        }
        // The page numbers and totals in the response come from the executed page, not from the
        // pageNo and pageSize passed in.
        IPage<BallPlayerSafe> pages = page(page,query);

        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * Builds a new row with step taken from the player's VIP rank and topName from the first
     * ancestor in superTree, then inserts it.
     */
    @Override
    public BallPlayerSafe init(BallPlayer ballPlayer) {

        BallPlayerSafe build = BallPlayerSafe.builder()
                .playerId(ballPlayer.getId()).playerName(ballPlayer.getUsername())
                .step(ballPlayer.getVipRank()).superTree(ballPlayer.getSuperTree())
                .build();
        String superTree = ballPlayer.getSuperTree();
        // "0" and "_" mark a player with no superior; any other value is read as
        // underscore-separated ids with a leading underscore.
        if (!superTree.equals("0") && !superTree.equals("_")){
            String[] split = superTree.split("_");
            // For "_12_34_" split gives ["", "12", "34"] (trailing empty strings are dropped), so
            // split[1] is 12, the first id listed.
            BallPlayer superPlayer = basePlayerService.findById(Long.parseLong(split[1]));
            build.setTopName(superPlayer.getUsername());
        }
        // Only createdAt is set here; money and the income totals are left to whatever the builder
        // and table give.
        build.setCreatedAt(System.currentTimeMillis());
        save(build);
        return build;
    }

    /**
     * Never returns null for an existing player: the row is created on first lookup.
     */
    @Override
    public BallPlayerSafe findByPlayerId(Long playerId) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", playerId);
        BallPlayerSafe one = (BallPlayerSafe) getOne(queryWrapper);
        // With no row yet, init inserts one for the player found by id and the method calls itself
        // once more to read it back; this depends on findById returning a player for that id.
        if (one == null) {
            init(basePlayerService.findById(playerId));
            one = findByPlayerId(playerId);
        }
        return one;
    }

    /**
     * Applies money, todayIncome, totalIncome and totalRecharge in bingoConfig as deltas added to
     * the stored values; only playerId and these deltas are read from it. Returns the written
     * entity, whose money is the new balance.
     */
    @Override
    public BallPlayerSafe edit(BallPlayerSafe bingoConfig) throws ToBalanceNotEnoughException {
        // findByPlayerId creates the row if it is missing, so the first edit for a player also
        // initialises the row.
        BallPlayerSafe db = findByPlayerId(bingoConfig.getPlayerId());
        BallPlayerSafe edit = BallPlayerSafe.builder()
                .build();
        // Each pass rebuilds the update from the latest read of the row, so a retry adds the delta
        // to the current value rather than to a stale one.
        while (true) {
            edit.setId(db.getId());
            edit.setUpdatedAt(System.currentTimeMillis());
            // The version from the read row goes into every attempt; id, updatedAt and version are
            // reset each pass because db may have been re-read.
            edit.setVersion(db.getVersion());
            if (bingoConfig.getMoney() != null) {
                // A delta that would take the balance below zero throws before any write: stored
                // 500 with delta -800 gives -300 and the exception; delta -500 gives 0 and is
                // allowed.
                long playerMoneyLongNumber = db.getMoney() + bingoConfig.getMoney();
                if (playerMoneyLongNumber < 0) {
                    throw new ToBalanceNotEnoughException();
                }
                edit.setMoney(db.getMoney() + bingoConfig.getMoney());
            }
            if(bingoConfig.getTodayIncome() != null) {
                edit.setTodayIncome(db.getTodayIncome()+bingoConfig.getTodayIncome());
            }
            if(bingoConfig.getTotalIncome()!=null){
                edit.setTotalIncome(db.getTotalIncome()+bingoConfig.getTotalIncome());
            }
            if(bingoConfig.getTotalRecharge()!=null){
                edit.setTotalRecharge(db.getTotalRecharge()+bingoConfig.getTotalRecharge());
            }
            // Null fields on edit are not included in the update, so deltas left null keep their
            // stored columns.
            boolean updated = updateById(edit);
            if (updated) break;
            // A false result means no row was updated; the row is read again and the loop repeats
            // until an update succeeds.
            db = findByPlayerId(bingoConfig.getPlayerId());
        }
        return edit;
    }

    /**
     * The UpdateWrapper has no condition, so today_income is set to 0 on every row in one
     * statement.
     */
    @Override
    public void dayStatisClear() {
        UpdateWrapper edit = new UpdateWrapper();
        edit.set("today_income", 0);
        update(edit);
    }




    /**
     * 玩家充值预处理
     */
    @Override
    public BaseResponse rechargePre(BallPlayer currentUser, Double money, Long payId) {

        // Checks run in order: payment exists, player not blacklisted, payment not on hold, amount
        // in range, no click within the lock window, count limit not reached. Only then is a
        // gateway called, and the counter grows only when the gateway answers code 200.
        BallPaymentManagement payType = paymentManagementService.findById(payId);
        if(payType==null ){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payTypeDisabled"));
        }

        // The blacklist is checked against the username, and it gives the same "payTypeDisabled"
        // reply as a missing payment.
        if (payType.inBlack(currentUser.getUsername())){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "payTypeDisabled"));
        }
        //玩家充值单号
        String orderId = loggerWithdrawalService.getDayOrderNo();

        // 检查该支付是否可用
        if( payType.getUnhold().intValue() == 1 ){
            // An empty hold message falls back to the text "invalid".
            return BaseResponse.failedWithData(107, StringUtils.isBlank(payType.getUnholdMessage()) ? "invalid" : payType.getUnholdMessage());
        }

        // 检查金额上下限
        if(!StringUtils.isBlank(payType.getMinMax())){
            // minMax is "min-max", for example "100-5000": 50 or 6000 is rejected, 100 and 5000
            // pass. Both bounds are inclusive and parsed as whole numbers.
            String[] split = payType.getMinMax().split("-");
            Long min = Long.parseLong(split[0]);
            Long max = Long.parseLong(split[1]);
            if (money < min || money > max) {
                return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("",  "payMoneyTooMinOrMax"));
            }
        }

        // 判断是否频繁点击请求
        String key = "player_pay_callback_req:" + currentUser.getId();
        //判断是否存在，不存在过期时间为-2，存在返回的是过期剩余时间>-1
        long expireSeconds = redisUtil.getExpire(key);
        // getExpire gives -2 for a missing key, -1 for a key with no expiry and the remaining
        // seconds otherwise, so any value from -1 up means a request is already in its lock
        // window.
        if (expireSeconds >= -1L) {
            //说明不是第一次，如果key没有过期时间(-1)那么设置过期时间3s
            if(expireSeconds == -1L){
                redisUtil.expire(key, 3);
            }
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("",  "payFrequently"));
        }
        // The increment closes the gap between the expiry check and the lock: if two requests both
        // passed the check, only the one that gets 1 goes on. The key then lives 5 s, so clicks in
        // that window are rejected.
        long redisKey = redisUtil.incr(key, 1);
        redisUtil.expire(key, 5);
        if (redisKey > 1) {
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("",  "payFrequently"));
        }

        // 检查充值请求次数上限
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        String key1 = "";
        Object o = null;
        // Only path "/pay/callback/1" uses the USDT counter and its reMaxu limit; every other path
        // shares one counter under reMax.
        if ("/pay/callback/1".equals(payType.getUstdCallbackPath())){
            // USDT
            key1 = "player_pay_minmax_2:" + currentUser.getId();
            if (systemConfig.getReMaxu() != null && systemConfig.getReMaxu() > 0) {
                o = redisUtil.get(key1);
                if(o != null){
                    int num = Integer.parseInt(o.toString());
                    if(num >= systemConfig.getReMaxu()){
                        // 超出上限
                        return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("",  "payFrequently"));
                    }
                }
            }
        }else{
            // 其他支付
            key1 = "player_pay_minmax_1:" + currentUser.getId();
            if (systemConfig.getReMax() != null && systemConfig.getReMax() > 0) {
                o = redisUtil.get(key1);
                if(o != null){
                    int num = Integer.parseInt(o.toString());
                    if(num >= systemConfig.getReMax()){
                        // 超出上限
                        return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("",  "payFrequently"));
                    }
                }
            }
        }

        // Stays null when no branch below matches the callback path, which is reported as
        // "payTypeNotUse".
        BaseResponse baseResponse=null;

        // payType below 96 selects from the long list of callback paths; 96 and above selects only
        // from paths 186 and 188.
        if (payType.getPayType()<96){
            if ("/pay/callback/1".equals(payType.getUstdCallbackPath())){

                // Only this route checks for duplicates: a number already used by a recharge
                // record is replaced with a fresh day number until an unused one is found.
                orderId= BallPlayerSafeServiceImpl.ORDER_PREFIX+orderId;

                while (loggerSafeRechargeService.findByOrderNo(orderId)!=null){
                    orderId=loggerWithdrawalService.getDayOrderNo();
                    orderId=BallPlayerSafeServiceImpl.ORDER_PREFIX+orderId;
                }

                baseResponse=getUsdtPayUrl(currentUser,money,orderId,payType);
            }else if ("/pay/callback/116".equals(payType.getUstdCallbackPath())){
                orderId="SAWA"+orderId;
                baseResponse= playerPayServiceWakai.getPayUrlSafe(currentUser, money, orderId, payType,0);
            }else if ("/pay/callback/78".equals(payType.getUstdCallbackPath())){
                orderId="SAWO"+ orderId;
                baseResponse=playerPayServiceWowi.getPayUrlAllWowSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/114".equals(payType.getUstdCallbackPath())){
                orderId="SAAD"+orderId;
                baseResponse = playerPayServiceAdma.getPayUrlSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/108".equals(payType.getUstdCallbackPath())){
                orderId="SADP"+orderId;
                baseResponse = playerPayServiceDp.getPayUrlSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/102".equals(payType.getUstdCallbackPath())){
                orderId="SAKB"+orderId;
                baseResponse = playerPayServiceKb.getPayUrlSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/100".equals(payType.getUstdCallbackPath())){
                orderId="SAAK"+orderId;
                baseResponse = playerPayServiceAk.getPayUrlSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/96".equals(payType.getUstdCallbackPath())){
                orderId="SATD"+orderId;
                baseResponse = playerPayServiceTd.getPayUrlSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/90".equals(payType.getUstdCallbackPath())){
                orderId="SAKL"+orderId;
                baseResponse = playerPayServiceKaola.getPayUrlSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/84".equals(payType.getUstdCallbackPath())){
                // EGP
                orderId="SAJY"+orderId;
                // The same service and the same "SAJY" prefix serve paths 84 and 68; only the
                // currency code passed differs, EGP here and IDR there.
                baseResponse = playerPayServiceJy.getPayUrlSafe(currentUser, money, orderId, payType, "EGP");
            }else if ("/pay/callback/82".equals(payType.getUstdCallbackPath())){
                orderId="SAFA"+orderId;
                baseResponse = playerPayServiceAfast.getPayUrlSafe(currentUser, money, orderId, payType,0);
            }else if ("/pay/callback/76".equals(payType.getUstdCallbackPath())){
                orderId="SAGD"+orderId;
                baseResponse=playerPayServiceTda.getPayUrlSafe(currentUser, money, orderId, payType);
            }else if ("/pay/callback/66".equals(payType.getUstdCallbackPath())){
                orderId="SAEG"+orderId;
                baseResponse = playerPayServiceEG.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/64".equals(payType.getUstdCallbackPath())){
                orderId="SAOS"+orderId;
                baseResponse = playerPayServiceOUS.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/60".equals(payType.getUstdCallbackPath())){
                orderId="SAAP"+orderId;
                baseResponse = playerPayServiceAllPay.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/58".equals(payType.getUstdCallbackPath())){
                orderId="SAGR"+orderId;
                baseResponse = playerPayServiceGtr.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/67".equals(payType.getUstdCallbackPath())){
                orderId="SAOW"+orderId;
                // Where a service gets a trailing integer, it is passed through unchanged, and the
                // same service can be reached from several paths with different values, as with
                // playerPayServiceAfast on paths 82, 142 and 150.
                baseResponse = playerPayServiceOW.getPayUrlSafe(currentUser, money, orderId, payType, 1);
            }else if ("/pay/callback/68".equals(payType.getUstdCallbackPath())){
                // IDR
                orderId="SAJY"+orderId;
                baseResponse = playerPayServiceJy.getPayUrlSafe(currentUser, money, orderId, payType, "IDR");
            }
            else if ("/pay/callback/132".equals(payType.getUstdCallbackPath())){
                orderId="SADR"+orderId;
                baseResponse = playerPayServiceDr.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/2".equals(payType.getUstdCallbackPath())){
                orderId="SAIN"+orderId;
                baseResponse = playerPayServiceIN.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/54".equals(payType.getUstdCallbackPath())){
                orderId="SALAME"+orderId;
                baseResponse = playerPayServiceLAME.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/52".equals(payType.getUstdCallbackPath())){
                orderId="SASV"+orderId;
                baseResponse = playerPayServiceOVS.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/50".equals(payType.getUstdCallbackPath())){
                orderId="SADP"+orderId;
                baseResponse = playerPayServiceSPD.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/4".equals(payType.getUstdCallbackPath())){
                orderId="SAHA"+orderId;
                baseResponse = playerPayServiceCHA.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/6".equals(payType.getUstdCallbackPath())){
                orderId="SATS"+orderId;
                baseResponse = playerPayServiceFAST.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/8".equals(payType.getUstdCallbackPath())){
                orderId="SANI"+orderId;
                baseResponse = playerPayServiceIn3.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/10".equals(payType.getUstdCallbackPath())){
                orderId="SAOW"+orderId;
                baseResponse = playerPayServiceWOW.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/12".equals(payType.getUstdCallbackPath())){
                orderId="SALA"+orderId;
                baseResponse = playerPayServiceAllPay.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/14".equals(payType.getUstdCallbackPath())){
                orderId="SANZ"+orderId;
                baseResponse = playerPayServiceTNZ.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/16".equals(payType.getUstdCallbackPath())){
                orderId="SATA"+orderId;
                baseResponse = playerPayServiceMETA.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/18".equals(payType.getUstdCallbackPath())){
                orderId="SAGG"+orderId;
                baseResponse = playerPayServiceMETAGG.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/20".equals(payType.getUstdCallbackPath())){
                orderId="SABE"+orderId;
                baseResponse = playerPayServiceWEB.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/22".equals(payType.getUstdCallbackPath())){
                orderId="SADX"+orderId;
                baseResponse = playerPayServiceXD.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/24".equals(payType.getUstdCallbackPath())){
                orderId="SAPM"+orderId;
                baseResponse = playerPayServiceMP.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/26".equals(payType.getUstdCallbackPath())){
                orderId="SAPC"+orderId;
                baseResponse = playerPayServiceCQ.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/28".equals(payType.getUstdCallbackPath())){
                orderId="SANN"+orderId;
                baseResponse = playerPayServiceInPay.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/30".equals(payType.getUstdCallbackPath())){
                orderId="SAKO"+orderId;
                baseResponse = playerPayServiceOkPay.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/32".equals(payType.getUstdCallbackPath())){
                orderId="SAGT"+orderId;
                baseResponse = playerPayServiceTG.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/34".equals(payType.getUstdCallbackPath())){
                orderId="SANU"+orderId;
                baseResponse = playerPayServiceSUN.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/36".equals(payType.getUstdCallbackPath())){
                orderId="SANK"+orderId;
                baseResponse = playerPayServiceIN2.getPayUrlSafe(currentUser, money, orderId, payType,0);
            }
            else if ("/pay/callback/38".equals(payType.getUstdCallbackPath())){
                orderId="SAMT"+orderId;
                baseResponse = playerPayServicePTM.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/40".equals(payType.getUstdCallbackPath())){
                orderId="SAUY"+orderId;
                baseResponse = playerPayServiceYU.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/42".equals(payType.getUstdCallbackPath())){
                orderId="SATT"+orderId;
                baseResponse = playerPayServiceT.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/44".equals(payType.getUstdCallbackPath())){
                orderId="SAPT"+orderId;
                baseResponse = playerPayServiceATP.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/46".equals(payType.getUstdCallbackPath())){
                orderId="SATG"+orderId;
                baseResponse = playerPayServiceGR.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/48".equals(payType.getUstdCallbackPath())){
                orderId="SANT"+orderId;
                baseResponse = playerPayServiceTN.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/134".equals(payType.getUstdCallbackPath())){
                orderId="SAAB"+orderId;
                baseResponse = playerPayServiceAble.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/140".equals(payType.getUstdCallbackPath())){
                orderId="SAVN"+orderId;
                baseResponse = playerPayServiceVN.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/142".equals(payType.getUstdCallbackPath())){
                orderId="SAAF"+orderId;
                baseResponse = playerPayServiceAfast.getPayUrlSafe(currentUser, money, orderId, payType, 1);
            }
            else if ("/pay/callback/144".equals(payType.getUstdCallbackPath())){
                orderId="SAVE"+orderId;
                baseResponse = playerPayServiceV8.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/146".equals(payType.getUstdCallbackPath())){
                orderId="SAJOY"+orderId;
                baseResponse = playerPayServiceJoy.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/148".equals(payType.getUstdCallbackPath())){
                orderId="SAXINFA"+orderId;
                baseResponse = playerPayServiceXingfa.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/150".equals(payType.getUstdCallbackPath())){
                orderId="KENFA"+orderId;
                baseResponse = playerPayServiceAfast.getPayUrlSafe(currentUser, money, orderId, payType,2);
            }
            else if ("/pay/callback/152".equals(payType.getUstdCallbackPath())){
                orderId="KENWK"+orderId;
                baseResponse = playerPayServiceWakai.getPayUrlSafe(currentUser, money, orderId, payType,2);
            }
            else if ("/pay/callback/156".equals(payType.getUstdCallbackPath())){
                orderId="SANPON"+orderId;
                baseResponse = iPlayerPayServiceOne2.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/158".equals(payType.getUstdCallbackPath())){
                orderId="SASIM"+orderId;
                baseResponse = iPlayerPayServiceSim.getPayUrlSafe(currentUser, money, orderId, payType, currentUser);
            }
            else if ("/pay/callback/160".equals(payType.getUstdCallbackPath())){
                orderId="SAUZAI"+orderId;
                baseResponse = playerPayServiceWakai.getPayUrlSafe(currentUser, money, orderId, payType, 3);
            }
            else if ("/pay/callback/162".equals(payType.getUstdCallbackPath())){
                orderId="SAVDLQ"+orderId;
                baseResponse = playerPayServiceLQ.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/164".equals(payType.getUstdCallbackPath())){
                orderId="SAKOT"+orderId;
                baseResponse = playerPayServiceOT.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/166".equals(payType.getUstdCallbackPath())){
                orderId="SAJUH"+orderId;
                baseResponse = playerPayServiceJuhe.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/168".equals(payType.getUstdCallbackPath())){
                orderId="SAVTH"+orderId;
                baseResponse = playerPayServiceTech.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/170".equals(payType.getUstdCallbackPath())){
                orderId="SADWD"+orderId;
                baseResponse = playerPayServiceWd.getPayUrlSafe(currentUser, money, orderId, payType,1);
            }
            else if ("/pay/callback/172".equals(payType.getUstdCallbackPath())){
                orderId="SAWCH"+orderId;
                baseResponse = playerPayServiceWatch.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/174".equals(payType.getUstdCallbackPath())){
                orderId="SAKH"+orderId;
                baseResponse = playerPayServiceRich.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/176".equals(payType.getUstdCallbackPath())){
                orderId="SAKWD"+orderId;
                baseResponse = playerPayServiceWd.getPayUrlSafe(currentUser, money, orderId, payType,2);
            }
            else if ("/pay/callback/178".equals(payType.getUstdCallbackPath())){
                orderId="SAKDZ"+orderId;
                baseResponse = playerPayServiceAllPay.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/180".equals(payType.getUstdCallbackPath())){
                orderId="SAIWK"+orderId;
                baseResponse = playerPayServiceWd.getPayUrlSafe(currentUser, money, orderId, payType,3);
            }
            else if ("/pay/callback/182".equals(payType.getUstdCallbackPath())){
                orderId="SAPK"+orderId;
                baseResponse = playerPayServicePink.getPayUrlSafe(currentUser, money, orderId, payType);
            }
            else if ("/pay/callback/184".equals(payType.getUstdCallbackPath())){
                orderId="SANOW"+orderId;
                baseResponse = playerPayServiceNow.getPayUrlSafe(currentUser, money, orderId, payType);
            }
        }else if (payType.getPayType()>=96){
            if ("/pay/callback/186".equals(payType.getUstdCallbackPath())){
                orderId="SAVOW"+orderId;
                baseResponse = playerPayServiceOW.getPayUrlSafe(currentUser, money, orderId, payType,2);
            }
            else if ("/pay/callback/188".equals(payType.getUstdCallbackPath())){
                orderId="SAURA"+orderId;
                baseResponse = playerPayServiceIN2.getPayUrlSafe(currentUser, money, orderId, payType,3);
            }
        }



        // Any reply other than code 200 goes back to the caller unchanged, and the recharge
        // counter is left as it was.
        if(baseResponse==null || !baseResponse.getCode().equals(200)){
            if (baseResponse ==null){
                return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("",  "payTypeNotUse"));
            }
            return  baseResponse;
        }

        // 记录次数
        if (o != null){
            int num = Integer.parseInt(o.toString());
            long expire = redisUtil.getExpire(key1);
            redisUtil.set(key1, ++num,expire);
        }else{
            // A new counter lives reTimeu minutes, or 60 minutes when reTimeu is 0 or less:
            // reTimeu 30 gives 1800 s, 0 gives 3600 s. This happens on both counters, and also
            // when no limit is set, so each success then writes the counter back to 1.
            redisUtil.set(key1,1,60L*(systemConfig.getReTimeu()<=0?60:systemConfig.getReTimeu()));
        }

        return  baseResponse;
    }

    /**
     * Admin adjustment of a safe balance. changeMoney is a positive amount, and step 2 or 4 turns
     * it into a deduction. The change goes through edit() and then a BallSafeChange row with
     * before and after balances.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_UNCOMMITTED)
    public BaseResponse changeMoney(BallPlayerSafe requestParam, BallAdmin currentUser, HttpServletRequest request) {

        // Zero is rejected along with null, since a zero change would still write a change record.
        if(requestParam.getChangeMoney()==null|| requestParam.getChangeMoney().doubleValue()==0){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e55"));
        }

        if (requestParam.getStep()==null){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e77"));
        }
        BallPlayerSafe playerSafe = findByPlayerId(requestParam.getPlayerId());

        // The decimal amount is scaled by PLAYER_MONEY_UNIT into the stored long units, and
        // longValue truncates any fraction toward zero.
        Long realMoney = Double.valueOf(BigDecimalUtil.mul(requestParam.getChangeMoney().doubleValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())).longValue();
        // Every step other than 2 and 4 adds the amount.
        if(requestParam.getStep()==2||requestParam.getStep()==4){
            realMoney=realMoney*-1;
        }

        // edit() reads only playerId and money from this object; it takes the row id and version
        // from the stored row, so the version and id set here do not reach the update.
        BallPlayerSafe edit = BallPlayerSafe.builder().version(playerSafe.getVersion())
                .money(realMoney)
                .playerId(playerSafe.getPlayerId())
                .build();
        edit.setId(requestParam.getId());

        try{
            // Throws ToBalanceNotEnoughException before writing anything when the deduction
            // exceeds the balance, so the catch below leaves nothing to undo.
            BallPlayerSafe edited = edit(edit);
            // The balance before is recovered from the edited balance: new balance 700 after a
            // change of -300 gives an initial balance of 700 + 300 = 1000.
            BallSafeChange save = BallSafeChange.builder()
                    .initMoney(edited.getMoney()+(realMoney*-1))
                    .changeMoney(realMoney)
                    .dnedMoney(edited.getMoney())
                    .createdAt(System.currentTimeMillis())
                    .changeType(requestParam.getStep())
                    .orderNo("--")
                    .playerId(playerSafe.getPlayerId())
                    .playerName(playerSafe.getPlayerName())
                    .step(playerSafe.getStep())
                    .superTree(playerSafe.getSuperTree())
                    .remark(currentUser.getUsername())
                    .build();
            safeChangeService.insert(save);
            tgNoticeUtil.addAdminList(request,"保险柜["+playerSafe.getPlayerName()+"]上/下分["+requestParam.getChangeMoney()+"]");
            // The row is read again so the response has the saved row in full, not the partial
            // entity edit() built.
            return BaseResponse.successWithData(findByPlayerId(requestParam.getPlayerId()));
        } catch (ToBalanceNotEnoughException e) {
            // Reached only when the deduction would take the balance below zero.
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e57"));
        }
    }

    @Override
    public Long totalBalance() {
        QueryWrapper queryWrapper = new QueryWrapper();
        // The sum is aliased "money" so that it maps onto the money field of the returned entity.
        queryWrapper.select("sum(money) money");
        BallPlayerSafe one = (BallPlayerSafe) getOne(queryWrapper);
        // With no entity returned the total is 0.
        return one==null?0:one.getMoney();
    }

    /**
     * Collects every safe row in the proxy's downline by reading 1000-row pages until a page comes
     * back empty.
     */
    @Override
    public List<BallPlayerSafe> searchProxy(BallProxyLogger queryParam, BallPlayer proxyUser) {
        QueryWrapper<BallPlayerSafe> query = new QueryWrapper();

        // With a level and proxyLine 0, depth is capped: step < vipRank + level + 1, so rank 2 and
        // level 1 allow steps up to 3.
        if (queryParam.getLevel()!=null && queryParam.getProxyLine()==0){
            query.lt("step",proxyUser.getVipRank()+queryParam.getLevel()+1);
        }
        // A downline member's superTree begins with the proxy's own superTree followed by the
        // proxy's id and an underscore; the underscore is escaped so LIKE matches it literally.
        query.likeRight("super_tree",proxyUser.getSuperTree()+proxyUser.getId()+"\\_");
        int pageNo=1;
        List<BallPlayerSafe> list = new ArrayList<>();
        // Paging stops only at the first empty page; the result holds all matching rows, which can
        // be a large list.
        while (true){
            IPage<BallPlayerSafe> page = page(new Page<BallPlayerSafe>(pageNo++,1000),query);
            if (page.getRecords().isEmpty()){
                break;
            }
            list.addAll(page.getRecords());
        }
        return list;
    }

    /**
     * Records a completed safe recharge for a player by an admin, priced through the payment of
     * type 1; no gateway is called.
     */
    @Override
    public BaseResponse repairPay(BallLoggerSafeRecharge param, BallAdmin currentUser, HttpServletRequest request) throws ParseException, IOException, ToBalanceNotEnoughException {
        BallPlayer player = basePlayerService.findById(param.getPlayerId());
        if (player==null){
            return BaseResponse.failedWithMsg("player not found~");
        }
        // Type 1 is the only payment that supplies the rate used to compute moneySys.
        BallPaymentManagement paymentManagement = paymentManagementService.findByType(1);
        if (paymentManagement==null){
            return BaseResponse.failedWithMsg("payment not found~");
        }
        // moneyParam is scaled into stored units and truncated, then multiplied by the payment's
        // rate and truncated again to give moneySys.
        Double moneySysd = BigDecimalUtil.mul(Double.valueOf(param.getMoneyParam()), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
        long money = moneySysd.longValue();
        Double moneyd = BigDecimalUtil.mul(money, Double.parseDouble(paymentManagement.getRate()));
        long moneySys = moneyd.longValue();

        // 充值记录
        BallLoggerSafeRecharge save = BallLoggerSafeRecharge.builder().playerId(player.getId())
                .playerName(player.getUsername()).superTree(player.getSuperTree())
                .step(player.getVipRank()).moneySys(moneySys)
                .status(2).money(money).moneyReal(money).orderNo(loggerWithdrawalService.getDayOrderNo())
                .payId(paymentManagement.getId())
                .build();
        save.setCreatedAt(System.currentTimeMillis());
        BallLoggerSafeRecharge insert = loggerSafeRechargeService.insert(save);
        // Only a record saved with a positive id goes on to editRe, which receives it with
        // moneyParam set.
        if (insert.getId()>0){
            insert.setMoneyParam(param.getMoneyParam());
            loggerSafeRechargeService.editRe(insert);

            // The admin notice is sent only for players whose account type is 2.
            if(player.getAccountType().intValue() == 2){
                // 充值通知
                tgNoticeUtil.addAdminList(request,"补充值"+"-保险柜["+player.getUsername()+"]");
            }

        }
        return BaseResponse.successWithMsg("success");
    }

    /**
     * Writes a status 1 recharge record holding the pay address JSON parsed into a Map, and
     * returns that Map to the player.
     */
    private BaseResponse getUsdtPayUrl(BallPlayer currentUser,Double money,String orderId,BallPaymentManagement payType){
        BallLoggerSafeRecharge build = BallLoggerSafeRecharge.builder()
                .playerId(currentUser.getId()).playerName(currentUser.getUsername())
                .superTree(currentUser.getSuperTree()).step(currentUser.getVipRank())
                .money(Double.valueOf(BigDecimalUtil.mul(money.doubleValue(), BigDecimalUtil.PLAYER_MONEY_UNIT.longValue())).longValue())
                .orderNo(orderId).status(1)
                .payId(payType.getId()).build();
        build.setCreatedAt(System.currentTimeMillis());

        // With the switch set, a fixed JSON string stands in for the gateway reply; without it,
        // the gateway is asked for the address.
        if(someConfig.getApiSwitch() != null) {
            try {
                String rechargeUrl = "{\"UrlAddress\": \"http://pay.example:7777/static/pay/#/?Address=TExampleWalletAddress00000000000&RechargeType=USDT&AccountOrders=2000.00&PlatformOrder=6271000011\"}";
                Map map = JsonUtil.fromJson(rechargeUrl, Map.class);
                build.setPayUrl(map);
                BallLoggerSafeRecharge insert = loggerSafeRechargeService.insert(build);
                if (insert.getId() == null) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
                }
                return BaseResponse.successWithData(map);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            // 商户后台 获取usdt付款地址
            String payUrl = playerPayService.requestPayUrl(payType, PayParamDto.builder()
                    .accountOrders(Double.valueOf(money).floatValue())
                    .backUrl(payType.getUstdCallback())
                    .platformOrder(String.valueOf(orderId))
                    .username(currentUser.getUsername())
                    .rechargeType(PayParamDto.PAY_TYPE_USDT)
                    .build());
            // A blank reply fails before any record is written.
            if (StringUtils.isBlank(payUrl)) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
            }
            try {
                // The record is written only after the reply parses as JSON, so a parse failure
                // leaves no pending record.
                Map map = JsonUtil.fromJson(payUrl, Map.class);
                build.setPayUrl(map);
                BallLoggerSafeRecharge insert = loggerSafeRechargeService.insert(build);
                if (insert.getId() == null) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
                }
                return BaseResponse.successWithData(map);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException in either branch, and given the same
        // "rechargeUrlError" reply as the other failures.
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
    }

}
