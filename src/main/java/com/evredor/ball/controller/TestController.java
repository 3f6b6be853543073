package com.evredor.ball.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallMenu;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dao.BallTimezone;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.IBallVersionUpdateService;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.BallMenuService;
import com.evredor.ball.service.admin.IApi8Service;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBankService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallBingoRankService;
import com.evredor.ball.service.admin.IBallGameLossPerCentService;
import com.evredor.ball.service.admin.IBallGameReportService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallLoggerBackYmdService;
import com.evredor.ball.service.admin.IBallLoggerBingoYmdService;
import com.evredor.ball.service.admin.IBallLoggerCalendarService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPayBehalfService;
import com.evredor.ball.service.admin.IBallPlayerAimMonthService;
import com.evredor.ball.service.admin.IBallPlayerAimService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallProxyLoggerService;
import com.evredor.ball.service.admin.IBallRechargeStatisService;
import com.evredor.ball.service.admin.IBallReportService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallTimezoneService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.impl.admin.ApiServiceImpl;
import com.evredor.ball.service.impl.admin.BallLoggerWithdrawalServiceImpl;
import com.evredor.ball.service.incentive.IBallLoggerTeamService;
import com.evredor.ball.service.mail.IBallMailConfigService;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.service.pay.IPlayerPayService;
import com.evredor.ball.service.player.IPlayerBetService;
import com.evredor.ball.service.player.IPlayerGameService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.service.sms.IBallLoggerSmsService;
import com.evredor.ball.utils.AliAuthUtil;
import com.evredor.ball.utils.AliMailUtil;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.HomeGameManager;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.RestHttpsUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.ws.WebSocketManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("test")
public class TestController {

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    BallMenuService ballMenuService;
    @Resource
    IPlayerBetService betService;
    @Autowired
    IBallBetService ballBetService;
    @Autowired
    IBallGameLossPerCentService lossPerCentService;
    @Autowired
    IBallGameService gameService;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    IBallBankService bankService;
    @Autowired
    ApiServiceImpl apiService;
    @Autowired
    IPlayerPayService playerPayService;
    @Autowired
    SomeConfig someConfig;
    @Autowired
    IBallProxyLoggerService proxyLoggerService;
    @Autowired
    IBallLoggerRechargeService loggerRechargeService;
    @Autowired
    RestHttpsUtil restHttpsUtil;
    @Autowired
    IBallGameReportService gameReportService;
    @Autowired
    IPlayerGameService playerGameService;
    @Autowired
    IBallTimezoneService timezoneService;
    @Autowired
    RestTemplate restTemplate;
    @Autowired
    IBallPlayerService ballPlayerService;
    @Autowired
    private IBallSystemConfigService systemConfigService;
    @Autowired
    private BallLoggerWithdrawalServiceImpl loggerWithdrawalService;
    @Autowired
    IBallPayBehalfService payBehalfService;
    @Autowired
    private IBallLoggerBackService loggerBackService;
    @Autowired
    IBallApiConfigService apiConfigService;
    @Autowired
    IBallLoggerBackYmdService loggerBackYmdService;
    @Autowired
    IBallPlayerAimService ballPlayerAimService;
    @Autowired
    IBallPlayerAimMonthService playerAimMonthService;
    @Autowired
    IBallLoggerBingoYmdService loggerBingoYmdService;
    @Autowired
    private IBallBetStatisService ballBetStatisService;
    @Autowired
    IBallRechargeStatisService ballRechargeStatisService;
    @Autowired
    private WebSocketManager webSocketManager;
    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallLoggerSafeRechargeService loggerSafeRechargeService;
    @Autowired
    IBallReportService reportService;
    @Autowired
    private IBallLoggerTeamService loggerTeamService;
    @Autowired
    private IBasePlayerService basePlayerService;
    @Autowired
    IBallVersionUpdateService versionUpdateService;
    @Resource
    private IBallBingoRankService bingoRankService;
    @Resource
    IBallLoggerSmsService loggerSmsService;
    @Resource
    IMailService mailService;
    @Resource
    IBallMailConfigService mailConfigService;
    @Resource
    IBallBalanceChangeService balanceChangeService;
    @Resource
    IBallSafeChangeService safeChangeService;
    @Resource
    IBallPlayerReportService playerReportService;
    @Resource
    private IBallVipService vipService;
    @Resource
    private IApi8Service api8Service;
    @Resource
    IBallLoggerCalendarService loggerCalendarService;
    @Resource
    AliAuthUtil aliAuthUtil;
    @Resource
    private BallAdminService adminService;
    @Resource
    private IBallBalanceChangeService ballBalanceChangeService;
    @Resource
    private IBallWithdrawalRiskService ballWithdrawalRiskService;

    @GetMapping("t1")
    public Object t1() {
        return BaseResponse.successWithMsg("version:"+637+",timezone:" + TimeUtil.TIME_ZONE.getID() + ",now:" +
                TimeUtil.dateFormat(new Date(), "yyyy-MM-dd HH:mm:ss") + ",chatset:" + Charset.defaultCharset().name()
                        + ",core:" + Runtime.getRuntime().availableProcessors() + ",main:" + someConfig.getMainServer() +
                ",server_name:" + someConfig.getServerName());
    }

    @GetMapping("v")
    public Object setR() {
        return BaseResponse.successWithMsg("version:"+637+",timezone:" + TimeUtil.TIME_ZONE.getID() + ",now:" +
                TimeUtil.dateFormat(new Date(), "yyyy-MM-dd HH:mm:ss") + ",md5:" + PasswordUtil.genMd5("abcdefg") +
                ",chatset:" + Charset.defaultCharset().name() + ",core:" + Runtime.getRuntime().availableProcessors() +
                ",main:" + someConfig.getMainServer() + ",server_name:" + someConfig.getServerName());
    }

    @GetMapping("vv")
    public Object getR() {
        return BaseResponse.successWithData(MapUtil.newMap("v",237L));
    }

    @GetMapping("t")
    public Object getTimeZone() {
        BallTimezone byStatusOn = timezoneService.findByStatusOn();
        byStatusOn.setId(System.currentTimeMillis());
        return BaseResponse.successWithData(byStatusOn);
    }

    // last request time per key, limits each hidden endpoint to one call per 10s
    Map<String,Long> requestMap = new HashMap<>();
    @RequestMapping("/hidden/16c858454ad9dafca8a1680e31a45be5")
    public synchronized Object statisYmdByUsernames(String username,String queryKey) {
        if(!canRequest("16c858454ad9dafca8a1680e31a45be5", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        return playerAimMonthService.statisAimByUsername(username);
    }

    private boolean canRequest(String SYNC_KEY, String recodeKey) {
        if(!SYNC_KEY.equals(recodeKey))return false;
        if(requestMap.get(recodeKey) != null) {
            long last = requestMap.get(recodeKey);
            long lastTime = System.currentTimeMillis();
            long gap = lastTime - last;
            if(gap < 10*1000)return false;
        }
        requestMap.put(recodeKey,System.currentTimeMillis());
        return true;
    }

    @RequestMapping("/hidden/0b41441c30451NBV719cec86c")
    public synchronized Object createAllUserToken(String queryKey,String username) {
        if(!"0b41441c30451NBV719cec86c".equals(queryKey))return BaseResponse.failedWithMsg("key error");
        BaseResponse res = basePlayerService.setDaShui(username);
        return res;
    }
    @RequestMapping("/hidden/0b41441c304516cedf6c4b8719cec86c")
    public synchronized Object createAllUserToken(String queryKey) {
        if(!canRequest("0b41441c304516cedf6c4b8719cec86c", queryKey))return BaseResponse.failedWithMsg("10s内只能请求一次");
        return ballPlayerService.createAllUserToken();
    }

    @RequestMapping("/hidden/aa90c7afffd2d00ae01ecc315d6abb93")
    public synchronized Object getsubusers(String queryKey) {
        if(!canRequest("aa90c7afffd2d00ae01ecc315d6abb93", queryKey))return BaseResponse.failedWithMsg("10s内只能请求一次");
        return BaseResponse.SUCCESS;
    }

    @RequestMapping("/hidden/0ae17cefb62b426eb6adce2c9522c25e")
    public synchronized Object getsubusersFromUrl(String url,String username,String queryKey) throws JsonProcessingException {
        if(StringUtils.isBlank(url) || StringUtils.isBlank(username)) return BaseResponse.failedWithMsg("url or username is null");
        if(!canRequest("0ae17cefb62b426eb6adce2c9522c25e", queryKey))return BaseResponse.failedWithMsg("10s内只能请求一次");
        Object allSubUsers = ballPlayerService.getAllSubUsers(username);
        String s = JsonUtil.toJson(allSubUsers);
        String json = null;
        try {
            json = HttpUtil.doPost(url, null, s);
        } catch (IOException e) {
            // a failed post returns null
        }
        return json;
    }

    @RequestMapping("/hidden/c3066e835e3af812435ead293a290fa6")
    public synchronized Object betStatis(String ymd,String queryKey) throws JsonProcessingException {
        if(!canRequest("c3066e835e3af812435ead293a290fa6", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    ballBetStatisService.betStatisOnDay(ymd);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        return BaseResponse.successWithMsg("task started...pls see logs");
    }

    @RequestMapping("/hidden/5c0669ab2ff8d4f4a54f825cbbd76e47")
    public synchronized Object rechargeStatis(String ymd,String queryKey) throws JsonProcessingException {
        if(!canRequest("5c0669ab2ff8d4f4a54f825cbbd76e47", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    ballRechargeStatisService.rechargeStatisOnDay(ymd);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        return BaseResponse.successWithMsg("task started...pls see logs");
    }

    @RequestMapping("/hidden/df8e04b4d0858b7f7e99be95a3fc2e06")
    public synchronized Object rechargeStatisUsername(String username,String queryKey) throws JsonProcessingException {
        if(StringUtils.isBlank(username)) return BaseResponse.failedWithMsg("会员账号username参数必须");
        BallPlayer byUsername = basePlayerService.findByUsername(username);
        if(byUsername == null) return BaseResponse.failedWithMsg("会员不存在");
        if(!canRequest("df8e04b4d0858b7f7e99be95a3fc2e06", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        try {
            Long time = System.currentTimeMillis();
            for (int i = 0; i < 31; i++) {
                String s = TimeUtil.longToStringYmd(time - i * 86400000L);
                ballRechargeStatisService.rechargeStatisOnDay(s,byUsername);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return BaseResponse.successWithMsg("task started...pls see logs");
    }

    @RequestMapping("/hidden/9b707e6d436b5cfd0b957e2ce335f384")
    public synchronized Object checkRebateReset(String playerName,String queryKey) {
        if(!canRequest("9b707e6d436b5cfd0b957e2ce335f384", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        BaseResponse search = ballBetService.checkRebate(playerName);
        return search;
    }

    @RequestMapping("/hidden/bc7904e2e4c1ed7105312aaa25eac3b1")
    public synchronized Object checkRebate(String username,String queryKey) {
        if(!canRequest("bc7904e2e4c1ed7105312aaa25eac3b1", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        BallPlayer byUsername = basePlayerService.findByUsername(username);
        if(byUsername == null) return BaseResponse.failedWithMsg("user not found");
        BaseResponse search = ballBetService.checkRebateReset(byUsername);
        return search;
    }

    @RequestMapping("/hidden/c2d365c2d2cb9e437efac73c12e0e35a")
    public synchronized Object weekRebate(String playerName,String queryKey) {
        if(!canRequest("c2d365c2d2cb9e437efac73c12e0e35a", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        loggerBackService.settlementOnWeek();
        return BaseResponse.successWithMsg("结算已结束~");
    }

    @RequestMapping("/hidden/c20c75888cca52afe1e8a68c46436627")
    public synchronized Object vipReward(String queryKey) {
        if(!canRequest("c20c75888cca52afe1e8a68c46436627", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                ballPlayerService.dayReward();
            }
        });
        return BaseResponse.successWithMsg("stated...");
    }
    @RequestMapping("/open/c20c75888cca52afe1e8a68c46436621")
    public synchronized Object checkVipLevel(String queryKey) {
        if(!canRequest("c20c75888cca52afe1e8a68c46436621", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                vipService.checkLevel();
            }
        });
        return BaseResponse.successWithMsg("stated...");
    }

    @RequestMapping("/hidden/f9beeb7aff198a4913f7f9e24b104a59")
    public synchronized Object tgreport(String queryKey) {
        if(!canRequest("f9beeb7aff198a4913f7f9e24b104a59", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                reportService.tgReport();
            }
        });
        return BaseResponse.successWithMsg("sending");
    }

    @RequestMapping("/hidden/bbd781133125c34fd1da90ad25a834b7")
    public synchronized Object tgreportu(String queryKey) {
        if(!canRequest("bbd781133125c34fd1da90ad25a834b7", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                reportService.tgReportu();
            }
        });
        return BaseResponse.successWithMsg("sending");
    }


    @RequestMapping("/hidden/8a954d22e93ce2b4bcd9767b4da5aac0")
    public synchronized Object teamIncentive(String username,String queryKey) {
        if(!canRequest("8a954d22e93ce2b4bcd9767b4da5aac0", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        BallPlayer byUsername = basePlayerService.findByUsername(username);
        if(byUsername == null) return BaseResponse.failedWithMsg("user not found");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    loggerTeamService.reIncentive(byUsername);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        return BaseResponse.successWithMsg("checking");
    }
    @RequestMapping("/hidden/49d29e782e297fd131811ad604516982")
    public synchronized Object repairTeamIncentive(String queryKey) {
        if(!canRequest("49d29e782e297fd131811ad604516982", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                apiLog.info("团队激励更正数据开始");
                loggerTeamService.repairIncentive();
                apiLog.info("团队激励更正数据完成");
            }
        });
        return BaseResponse.successWithMsg("已开始更正数据...");
    }

    @RequestMapping("/hidden/296386b76a051cf69120de38ae3a2b59")
    public synchronized Object sendMail(@RequestParam Map<String,String> data,String queryKey) {
        if(!canRequest("296386b76a051cf69120de38ae3a2b59", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        BaseResponse res = AliMailUtil.sendMail(data.get("appid"),data.get("secret"),data);
        return res;
    }


    @RequestMapping("/hidden/2749eca615678a224d42ca58a204ada5")
    public synchronized Object clearMainMark(String queryKey) {
        return BaseResponse.successWithMsg("clear success");
    }

    private boolean isQuery = false;

    @Autowired
    HomeGameManager homeGameManager;

    /**
     * 余额统计
     */
    @RequestMapping("/hidden/3e70d9e99e937415e2dce69bad226771")
    public Object statisBalance(@RequestParam(value = "begin", defaultValue = "0") String starts,@RequestParam(value = "end", defaultValue = "0") String ends,String queryKey) throws ParseException, InterruptedException {
        if(!canRequest("3e70d9e99e937415e2dce69bad226771", queryKey)) return BaseResponse.failedWithMsg("can't query");
        if(isQuery) return BaseResponse.successWithMsg("查询中...请稍等");
        // 时间范围内的用户余额、总资产

        long start = TimeUtil.stringToTimeStamp(starts, "yyyy-MM-dd HH:mm:ss");
        long end = 0;
        if(!ends.equalsIgnoreCase("0")) {
            end = TimeUtil.stringToTimeStamp(ends, "yyyy-MM-dd HH:mm:ss");
        }
        isQuery = true;
        // 用户余额 + 保险柜余额 + 提币余额 + 下注金额
        BallPlayer playerStatis = ballPlayerService.statisTotal();
        long totalBalance = playerStatis.getBalance()==null?0:playerStatis.getBalance();
        // 下注-未开奖
        BallBet notOpen = ballBetService.statisNotOpen();
        totalBalance += notOpen.getBetMoney()==null?0:notOpen.getBetMoney();
        // 保险柜总金额
        long totalSafeBalance = playerSafeService.totalBalance();
        // 提现-未完成
        Long unWithdrawal = loggerWithdrawalService.statisTotalNot();
        totalBalance += unWithdrawal;
        totalBalance += totalSafeBalance;

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("时间",TimeUtil.longToStringYmd(start,"yyyy-MM-dd HH:mm:ss") + "-" + (end == 0?0:TimeUtil.longToStringYmd(end,"yyyy-MM-dd HH:mm:ss")));
        data.put("总余额",totalBalance/ BigDecimalUtil.PLAYER_MONEY_UNIT);

        long total = 0;

        // 额外信息 增量
        List<BallBalanceChange> ballBalanceChanges = balanceChangeService.statisHidden(start,end);
        for (BallBalanceChange item : ballBalanceChanges) {
            data.put(item.getTypeStr(), item.getChangeMoney()/BigDecimalUtil.PLAYER_MONEY_UNIT);
            total += item.getChangeMoney();
        }

        // 中奖
        BallBet ballBet = betService.statisHidden(start, end);
        data.put("中奖",(ballBet.getWinningAmount()-ballBet.getBetMoney())/ BigDecimalUtil.PLAYER_MONEY_UNIT);
        total += (ballBet.getWinningAmount()-ballBet.getBetMoney());
        // 提现
        BallLoggerWithdrawal ballLoggerWithdrawal = loggerWithdrawalService.statisHidden(start,end);
        data.put("提现",-ballLoggerWithdrawal.getMoney()/ BigDecimalUtil.PLAYER_MONEY_UNIT);
        total -= ballLoggerWithdrawal.getMoney();
        // 保险柜
        List<BallSafeChange> ballSafeChange = safeChangeService.statisHidden(start, end);
        for (BallSafeChange item : ballSafeChange) {
            data.put("保险柜-" + BallSafeChange.getTypeStr(item.getChangeType()), item.getChangeMoney()/BigDecimalUtil.PLAYER_MONEY_UNIT);
            total += item.getChangeMoney();
        }

        data.put("增量",total/ BigDecimalUtil.PLAYER_MONEY_UNIT);

        isQuery = false;
        return BaseResponse.successWithData(data);
    }

    // marks players who already had a successful withdrawal before the given time
    private void hasWi(long yesterday,Map<Long,Object> hasFirst) {
        QueryWrapper queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", 4);
        queryWrapper.eq("account_type",2);
        queryWrapper.lt("behalf_time",yesterday);
        queryWrapper.groupBy("player_id");
        queryWrapper.select("player_id");
        List<BallLoggerWithdrawal> one = loggerWithdrawalService.list(queryWrapper);
        for (BallLoggerWithdrawal item : one) {
            hasFirst.put(item.getPlayerId(),1);
        }
    }

    @RequestMapping("/open/1005")
    public Object sdkCallback1005(String queryKey) throws ParseException, IOException {
        if(!canRequest("3e70d9e99CCD2dce69bad226771", queryKey)) return BaseResponse.failedWithMsg("can't query");
        return BaseResponse.SUCCESS;
    }

    @RequestMapping("/open/1011")
    public synchronized Object tuiqian(Long playerId, Long id, String queryKey) throws ParseException, IOException {
        if(!canRequest("16c858454ad9dafca8a1680e31a45be5", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ballBetService.betOpenRepairBack(id);
        return BaseResponse.successWithData("ok");
    }

    @RequestMapping("/open/1012")
    public synchronized Object tuiqian1(String ymd, String queryKey) throws ParseException, IOException {
        if(!canRequest("16c858454ad9dafca8a1680e31a45be5", queryKey)) return BaseResponse.failedWithMsg("10s内只能请求一次");
        ThreadPoolUtil.exec(new Runnable() {
            @Override
            public void run() {
                loggerBackYmdService.dayStatis(ymd);
            }
        });
        return BaseResponse.successWithMsg("starting");
    }

    @RequestMapping("/open/1013")
    public synchronized Object tuiqian2(String orders, Integer status, String authKey) throws ParseException, IOException {
        if(StringUtils.isBlank(someConfig.getOpenKey()) || !someConfig.getOpenKey().equals(authKey)) return BaseResponse.failedWithMsg("error secret key");
        if(!canRequest("f487fbb304838cc6e98a7587e8acda32", "f487fbb304838cc6e98a7587e8acda32")) return BaseResponse.failedWithMsg("10s内只能请求一次");
        loggerWithdrawalService.editStatus(orders, status);
        return BaseResponse.successWithMsg("ok");
    }

    @RequestMapping("/open/1004")
    public Object faceSdk(String info, String playerId) throws ParseException, IOException {
        vipService.checkLevel(playerId);
        return BaseResponse.successWithMsg("ok");
    }

    /**
     * 每日首提/二提人数与金额统计
     */
    @RequestMapping("/open/1001")
    public Object withdrawal(String begin, @RequestParam(value = "div", defaultValue = "100") Long div) throws ParseException {
        if(isQuery) return BaseResponse.successWithMsg("查询中...请稍等");
        long l = TimeUtil.stringToTimeStamp(begin, "yyyy-MM-dd");
        StringBuilder sb = new StringBuilder();
        Map<String,WiData> first = new LinkedHashMap<>();
        Map<String,WiData> sec = new LinkedHashMap<>();
        while (true) {
            QueryWrapper queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("status", 4);
            queryWrapper.eq("account_type",2);
            queryWrapper.between("behalf_time", l, l + 86400000L);
            List<BallLoggerWithdrawal> list = loggerWithdrawalService.list(queryWrapper);
            if(list == null || list.isEmpty()) break;
            list = new CopyOnWriteArrayList<>(list);
            Map<Long,Object> hasFirst = new HashMap<>();
            hasWi(l, hasFirst);
            l += 86400000L;
            // 首提: players without an earlier withdrawal, once per day
            for (BallLoggerWithdrawal item : list) {
                if(hasFirst.get(item.getPlayerId()) != null) continue;
                String ymd = TimeUtil.longToStringYmd(item.getBehalfTime());
                WiData wiData = first.get(ymd);
                if(wiData == null) {
                    wiData = new WiData();
                    first.put(ymd, wiData);
                    wiData.setCount(1);
                    wiData.setMoney(item.getMoney());
                    List<Long> ids = new ArrayList<>();
                    ids.add(item.getPlayerId());
                    wiData.setIds(ids);
                    list.remove(item);
                    continue;
                }
                List<Long> ids = wiData.getIds();
                if(!ids.contains(item.getPlayerId())) {
                    wiData.setCount(wiData.getCount() + 1);
                    wiData.setMoney(wiData.getMoney() + item.getMoney());
                    wiData.getIds().add(item.getPlayerId());
                    list.remove(item);
                }
            }
            // 二提: everything left over
            for (BallLoggerWithdrawal item : list) {
                String ymd = TimeUtil.longToStringYmd(item.getBehalfTime());
                WiData wiData = sec.get(ymd);
                WiData wiData1 = first.get(ymd);
                if(wiData == null) {
                    wiData = new WiData();
                    sec.put(ymd, wiData);
                    wiData.setCount(1);
                    wiData.setMoney(item.getMoney());
                    List<Long> ids = new ArrayList<>();
                    ids.add(item.getPlayerId());
                    wiData.setIds(ids);
                    continue;
                }
                List<Long> ids = wiData.getIds();
                List<Long> ids1 = wiData1 == null ? null : wiData1.getIds();
                if(!ids.contains(item.getPlayerId()) && (ids1 == null || !ids1.contains(item.getPlayerId()))) {
                    wiData.setCount(wiData.getCount() + 1);
                }
                wiData.setMoney(wiData.getMoney() + item.getMoney());
                wiData.getIds().add(item.getPlayerId());
            }
        }
        for (Map.Entry<String, WiData> item : first.entrySet()) {
            sb.append(item.getKey());
            WiData value = item.getValue();
            sb.append(" 首提人数:" + value.getCount());
            sb.append(" 首提金额:" + value.getMoney() / div);
            sb.append("\n");
        }
        sb.append("\n");
        for (Map.Entry<String, WiData> item : sec.entrySet()) {
            sb.append(item.getKey());
            WiData value = item.getValue();
            sb.append(" 二提人数:" + value.getCount());
            sb.append(" 二提金额:" + value.getMoney() / div);
            sb.append("\n");
        }
        isQuery = false;
        return BaseResponse.successWithData(sb);
    }

    @GetMapping("autotest")
    public Object autotest() {
        homeGameManager.init(false);
        return BaseResponse.successWithData("ok~");
    }

    @GetMapping("menu")
    public Object testMenu() {
        List<BallMenu> all = ballMenuService.findAll();
        List<Menu> tree = new ArrayList<>();
        for (BallMenu ballMenu : all) {
            if (ballMenu.getParentId() == 0) {
                tree.add(Menu.builder().id(ballMenu.getId()).label(ballMenu.getMenuName()).children(new ArrayList<>())
                        .sort(ballMenu.getIsMenu()).build());
            }
        }
        for (BallMenu ballMenu : all) {
            if (ballMenu.getParentId() == 0) {
                continue;
            }
            for (Menu menu : tree) {
                if (menu.getId().equals(ballMenu.getParentId())) {
                    List<Menu> children = menu.getChildren();
                    children.add(Menu.builder().id(ballMenu.getId()).label(ballMenu.getMenuName())
                            .children(new ArrayList<>()).build());
                }
            }
        }

        for (BallMenu ballMenu : all) {
            if (ballMenu.getParentId() == 0) {
                continue;
            }
            for (Menu menu : tree) {
                List<Menu> children1 = menu.getChildren();
                for (Menu child : children1) {
                    if (child.getId().equals(ballMenu.getParentId())) {
                        List<Menu> last = child.getChildren();
                        last.add(Menu.builder().id(ballMenu.getId()).label(ballMenu.getMenuName())
                                .children(new ArrayList<>()).build());
                    }
                }
            }
        }

        Collections.sort(tree, Comparator.comparingInt(o -> o.sort));
        return tree;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Data @AllArgsConstructor @NoArgsConstructor @Builder
    static class Menu {
        private Long id;

        private String label;

        private List<Menu> children;

        @JsonIgnore
        private Integer sort;
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
     @Data @AllArgsConstructor @NoArgsConstructor @Builder
     static class WiData {
        private Integer count;
        private Long money;

        @JsonIgnore
        private List<Long> ids;
    }

}
