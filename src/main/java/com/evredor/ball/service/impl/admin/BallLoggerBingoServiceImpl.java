/*
 * Runs the player-facing lucky draw and its bookkeeping. lotteryDraw checks the request with
 * isInvalid and a daily cap from dayCount, deducts the stake in a retry loop, asks the config
 * service for a prize, logs the draw, credits the prize and records the win in a Redis sorted set
 * and two summary tables. lotteryDrawPre builds the pre-draw screen from the same JSON odds config
 * that isInvalid parses, and lotteryRank reads back the top of the sorted set. The statistics
 * methods add up the draw log over a time range for the daily job in the companion service, while
 * addBingoRank and addBingoRankAuto write rank entries directly.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dao.BallBingoRank;
import com.evredor.ball.bean.dao.BallLoggerBingo;
import com.evredor.ball.bean.dao.BallLoggerBingoPlayer;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.model.BingoConfigDto;
import com.evredor.ball.bean.dto.model.BingoConfigMainDto;
import com.evredor.ball.bean.dto.model.BingoItemDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.contant.ColumnsContant;
import com.evredor.ball.mapper.BallLoggerBingoMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBingoConfigService;
import com.evredor.ball.service.admin.IBallBingoRankService;
import com.evredor.ball.service.admin.IBallLoggerBingoPlayerService;
import com.evredor.ball.service.admin.IBallLoggerBingoService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 抽奖记录 服务实现类
 * </p>
 *
 */
@Service
public class BallLoggerBingoServiceImpl extends ServiceImpl<BallLoggerBingoMapper, BallLoggerBingo> implements IBallLoggerBingoService {

    @Resource
    BallLoggerBingoMapper mapper;

    @Autowired
    IBallBingoConfigService bingoConfigService;

    @Autowired
    IBasePlayerService basePlayerService;

    @Autowired
    IBallBalanceChangeService ballBalanceChangeService;

    @Autowired
    RedisUtil redisUtil;

    @Autowired
    IBallLoggerBingoPlayerService ballLoggerBingoPlayerService;
    @Autowired
    IBallBingoRankService ballBingoRankService;

    @Override
    public SearchResponse<BallLoggerBingo> search(BallLoggerBingo queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerBingo> response = new SearchResponse<>();
        // Pages draw records newest first by id and copies the MyBatis-Plus page metadata into the
        // response.
        Page<BallLoggerBingo> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerBingo> query = new QueryWrapper<>();
        query.orderByDesc("id");
        IPage<BallLoggerBingo> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BallLoggerBingo insert(BallLoggerBingo loggerBet) {
        // save fills the generated id into the passed entity, and lotteryDraw relies on that id
        // when it checks the returned record.
        this.save(loggerBet);
        return loggerBet;
    }

    @Override
    public int dayCount(long playerId) {
        // Counts the player's draws since the start of today. The count is aliased to id so it
        // maps onto the entity's id field, and getOne with false does not throw if more than one
        // row comes back.
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id",playerId);
        queryWrapper.ge(ColumnsContant.CREATED_AT,TimeUtil.getDayBegin().getTime());
        queryWrapper.select("count(id) id");
        BallLoggerBingo one=this.getOne(queryWrapper,false);
        if(one==null)
            return 0;
        return one.getId().intValue();
    }

    @Override
    @Transactional
    public BaseResponse lotteryDraw(BallPlayer ballPlayer, Integer model, Integer money) {
        // Only accounts of type 2 may draw; every other type gets code 103 with the
        // testerCatnotDraw message.
        if (ballPlayer.getAccountType() != 2) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "testerCatnotDraw"));
        }
        //2，判断是否可以抽
        BallBingoConfig one = bingoConfigService.findOne();
        // Rejects a model that differs from the configured one, a closed draw, or a stake not
        // listed in the odds config.
        boolean invalid = isInvalid(model, money, one);
        if (invalid) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "unLotteryDraw"));
        }
        // Re-reads the player without cache so the balance and version checked below are current,
        // rather than those of the caller's object.
        ballPlayer = basePlayerService.findByIdNoCache(ballPlayer.getId());
        //3,扣除抽奖金额
        long realMoney = money * BigDecimalUtil.PLAYER_MONEY_UNIT;
        if (ballPlayer.getBalance() < realMoney) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "balanceNotEnough"));
        }
        int dayCount=dayCount(ballPlayer.getId());
        // A null dayMax means no daily cap. With dayMax 3, a player who has already drawn 3 times
        // today is refused, and the msg of the first message entry is replaced by the configured
        // dayMaxMsg.
        if (one.getDayMax()!=null&&dayCount>=one.getDayMax())
        {
            List<Map<String, Object>> dayDrawMaxList =   ResponseMessageUtil.responseMessage("", "dayDrawMax");
            Map<String, Object> dayDrawMaxItem=  dayDrawMaxList.get(0);
            dayDrawMaxItem.put("msg",one.getDayMaxMsg());
            return BaseResponse.failedWithData(103,dayDrawMaxList);
        }
        while (true) {
            // Each pass builds the reduced balance from the latest read, together with that read's
            // version. If editAndClearCache reports false, the else branch re-reads the player and
            // retries while the fresh balance still covers the stake; otherwise it returns
            // balanceNotEnough.
            BallPlayer edit = BallPlayer.builder().balance(ballPlayer.getBalance() - realMoney).version(ballPlayer.getVersion()).build();
            edit.setId(ballPlayer.getId());
            boolean edited = basePlayerService.editAndClearCache(edit, ballPlayer);
            if (edited) {
                // Logs the deduction with change type 29, the balance before and after, and a
                // negative change equal to the stake. The prize is then drawn for this model and
                // stake, and the draw is logged with stake and prize both scaled by
                // PLAYER_MONEY_UNIT and the player's VIP rank as step.
                ballBalanceChangeService.insert(BallBalanceChange.builder().playerId(ballPlayer.getId())
                        .userId(ballPlayer.getUserId()).accountType(ballPlayer.getAccountType())
                        .balanceChangeType(29).createdAt(System.currentTimeMillis())
                        .dnedMoney(ballPlayer.getBalance() - realMoney).initMoney(ballPlayer.getBalance())
                        .changeMoney(-realMoney)
                        .username(ballPlayer.getUsername())
                        .superTree(ballPlayer.getSuperTree())
                        .createdAt(System.currentTimeMillis()).build());

                //5,生成号码,匹配奖励
                BingoItemDto lotteryPool = bingoConfigService.getLotteryPool(model, money);
                //6,中奖记录
                BallLoggerBingo insertedLogger = insert(BallLoggerBingo.builder().bingoMoney(lotteryPool.getBingoMoney() * BigDecimalUtil.PLAYER_MONEY_UNIT)
                        .money(lotteryPool.getMoney() * BigDecimalUtil.PLAYER_MONEY_UNIT)
                        .createdAt(System.currentTimeMillis())
                        .model(model)
                        .playerId(ballPlayer.getId())
                        .playerName(ballPlayer.getUsername())
                        .superTree(ballPlayer.getSuperTree())
                        .step(ballPlayer.getVipRank()).build());
                // Re-reads the player after the deduction so the prize is added to the reduced
                // balance and its new version.
                ballPlayer = basePlayerService.findById(ballPlayer.getId());
                //7,中奖用户加额度,记录
                if (insertedLogger.getId() > 0) {
                    // The credit loop mirrors the deduction loop but has no exit on failure: it
                    // re-reads and retries until the update succeeds.
                    long bingoMoney = lotteryPool.getBingoMoney() * BigDecimalUtil.PLAYER_MONEY_UNIT;
                    while (true) {
                        BallPlayer editWin = BallPlayer.builder().balance(ballPlayer.getBalance() + bingoMoney).version(ballPlayer.getVersion()).build();
                        editWin.setId(ballPlayer.getId());
                        boolean editedWin = basePlayerService.editAndClearCache(editWin, ballPlayer);
                        if (editedWin) {
                            // Logs the credit with change type 30 and a positive change equal to
                            // the prize. A prize of zero still produces a credit and a log entry.
                            ballBalanceChangeService.insert(BallBalanceChange.builder().playerId(ballPlayer.getId())
                                    .userId(ballPlayer.getUserId()).accountType(ballPlayer.getAccountType())
                                    .balanceChangeType(30).createdAt(System.currentTimeMillis())
                                    .dnedMoney(ballPlayer.getBalance() + bingoMoney).initMoney(ballPlayer.getBalance())
                                    .changeMoney(bingoMoney)
                                    .username(ballPlayer.getUsername())
                                    .superTree(ballPlayer.getSuperTree())
                                    .createdAt(System.currentTimeMillis()).build());
                            // Adds the username to player_bingo_rank with this prize as the score,
                            // the same set that lotteryRank reads.
                            bingoRank(ballPlayer,bingoMoney);
                            BallLoggerBingoPlayer save=    BallLoggerBingoPlayer.builder().playerId(ballPlayer.getId())
                                    .playerName(ballPlayer.getUsername())
                                    .superTree(ballPlayer.getSuperTree())
                                    .step(ballPlayer.getVipRank()).version(1L).build();
                            // Model 0 puts the stake, a count of 1 and the prize in the first set
                            // of fields, and model 1 puts them in the second. For any other model,
                            // neither set nor the model is filled before insertOrUpdate.
                            if (model==0)
                            {    save.setMoney1(realMoney);
                                save.setBingoCount1(1);
                                save.setBingoMoney1(bingoMoney);
                                save.setModel(0);

                            }  else if(model==1)
                            {
                                save.setMoney2(realMoney);
                                save.setBingoCount2(1);
                                save.setBingoMoney2(bingoMoney);
                                save.setModel(1);
                            }
                            ballLoggerBingoPlayerService.insertOrUpdate(save);
                            ballBingoRankService.insertOrUpdate(BallBingoRank.builder()
                                    .playerName(ballPlayer.getUsername())
                                    .version(1L)
                                    .score(bingoMoney).build());
                            // The client receives only the index of the drawn pool item.
                            Map<String, Object> data = MapUtil.newMap("index", lotteryPool.getIndex());
                            return BaseResponse.successWithData(data);
                        } else {
                            ballPlayer = basePlayerService.findByIdNoCache(ballPlayer.getId());
                        }
                    }
                } else {
                    throw new RuntimeException();
                }
            } else {
                ballPlayer = basePlayerService.findByIdNoCache(ballPlayer.getId());
                if (ballPlayer.getBalance() >= realMoney) {
                    continue;
                } else {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "balanceNotEnough"));
                }
            }
        }
    }

    @Override
    public void addBingoRankAuto(String playerName,Long score) {
         // Writes a rank entry with the score exactly as given, not scaled by PLAYER_MONEY_UNIT,
         // to Redis and to the rank table with utype 0.
         bingoRankTest(playerName,score);
        ballBingoRankService.insertOrUpdateTest(BallBingoRank.builder()
                .playerName(playerName)
                .version(1L)
                .score(score).utype(0).build());
    }


    /**
     * Uses the username as the member and the prize as the score in player_bingo_rank.
     */
    private   void  bingoRank(BallPlayer ballPlayer, long bingoMoney)
    {
        redisUtil.zsetAdd("player_bingo_rank",ballPlayer.getUsername(),bingoMoney);
    }


    /**
     * Removes the username from player_bingo_rank before adding it again with the given score.
     */
    private   void  bingoRankTest(String username, long bingoMoney)
    {
        redisUtil.zsetRemove("player_bingo_rank",username);
        redisUtil.zsetAdd("player_bingo_rank",username,bingoMoney);
    }
    /**
     * Builds the data shown before a draw: the balance from the passed player object, the
     * configured model, switch and symbol, a random lucky value between 50 and 95, and the prize
     * lists per stake.
     */
    @Override
    public BaseResponse lotteryDrawPre(BallPlayer ballPlayer) {
        //1,余额 2,模式，3，随机幸运值 4,开关
        BallBingoConfig one = bingoConfigService.findOne();
        Map<String, Object> bmap = new HashMap<>();
        bmap.put("model", one.getModel());
        bmap.put("balance", ballPlayer.getBalance());
        bmap.put("lucky", TimeUtil.getRandomNum(50, 95));
        bmap.put("switch", one.getShowh5());
        bmap.put("symbol", one.getSymbol());
        //8,最近xxx抽中xxx
        List<Map<String, Object>> currBingoList = new ArrayList<>();
        //6，可选金额及对应中奖
        List<Map<String, Object>> mapList = new ArrayList<>();
        //老模式
        if (one.getModel() == 0) {
            // Old mode reads a single stake from oddsConfig0. bouns joins the prize amounts with
            // commas, so prizes 5, 10 and 50 give "5,10,50".
            Map<String, Object> data = new HashMap<>();
            String bouns = "";
            try {
                BingoConfigMainDto bingoConfigMainDto = JsonUtil.fromJson(one.getOddsConfig0(), BingoConfigMainDto.class);
                data.put("pay", bingoConfigMainDto.getBet());
                //奖池
                int begin = 0;
                List<BingoConfigDto> bconfs = bingoConfigMainDto.getData();

                // Only the first five prize entries also add a row to bingoPlayers, so a table
                // with three entries yields three rows and one with eight yields five.
                for (BingoConfigDto item : bconfs) {
                    bouns = bouns + item.getBingoMoney();
                    bouns = bouns + ",";
                    //8,正在抽中5个
                    if (begin++ < 5) {
                        //中奖里选择
                        Integer bingoMoney;
                        while (true) {
                            // Keeps picking the prize entry at the index from
                            // TimeUtil.getRandomPer until one is at least the stake, so the table
                            // needs at least one such prize for this loop to end.
                            bingoMoney = bconfs.get(TimeUtil.getRandomPer()).getBingoMoney();
                            if (bingoMoney >= bingoConfigMainDto.getBet()) {
                                break;
                            }
                        }
                        // The displayed name is two random letters, three asterisks and two more
                        // random letters, lowercased, and is not taken from any player.
                        String name = UUIDUtil.getRandomUsernameNoNum(2) + "***" + UUIDUtil.getRandomUsernameNoNum(2);
                        Map<String, Object> map = MapUtil.newMap("playerName", name.toLowerCase());
                        map.put("money", bingoMoney);
                        currBingoList.add(map);
                    }
                }
                // Drops the trailing comma left by the join.
                bouns = bouns.substring(0, bouns.length() - 1);
            } catch (IOException e) {
                // If the config fails to parse, the whole response becomes the unLotteryDraw
                // failure.
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "unLotteryDraw"));
            }
            data.put("bouns", bouns);
            mapList.add(data);
            bmap.put("bingoPlayers", currBingoList);
            bmap.put("draw", mapList);
        } else {
            //新加模式
            try {
                // New mode reads a list of stake levels from oddsConfig1, and builds no
                // bingoPlayers list.
                List<BingoConfigMainDto> list = JsonUtil.fromJsonToList(one.getOddsConfig1(), BingoConfigMainDto.class);

                //先排序
                Collections.sort(list, new Comparator<BingoConfigMainDto>() {
                    @Override
                    public int compare(BingoConfigMainDto o1, BingoConfigMainDto o2) {
                        // Sorts the stake levels by bet in ascending order, so the draw list runs
                        // from the smallest stake to the largest.
                        int res = o1.getBet() - o2.getBet();
                        return res > 0 ? 1 : (res < 0 ? -1 : 0);
                    }
                });
                for (BingoConfigMainDto bingoConfigMainDto : list) {
                    Map<String, Object> data = new HashMap<>();
                    String bouns = "";
                    data.put("pay", bingoConfigMainDto.getBet());
                    for (BingoConfigDto item : bingoConfigMainDto.getData()) {

                        bouns = bouns + item.getBingoMoney();
                        bouns = bouns + ",";
                    }
                    bouns = bouns.substring(0, bouns.length() - 1);
                    data.put("bouns", bouns);
                    mapList.add(data);
                }
                bmap.put("draw", mapList);
            } catch (IOException e) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "unLotteryDraw"));
            }
        }


        return BaseResponse.successWithData(bmap);
    }

    @Override
    public BaseResponse lotteryRank() {
        // Reads the top 20 entries of player_bingo_rank and masks each name to its first two and
        // last two characters, so alice99 becomes al***99.
        Set<DefaultTypedTuple> set = redisUtil.zsetTop("player_bingo_rank",20);
        List<Map<String, Object>> dataMap = new ArrayList<>();
        for (DefaultTypedTuple item : set) {
            String key = item.getValue().toString();
            String maskedName = key.substring(0, 2) + "***" + key.substring(key.length() - 2, key.length());
            Map map = MapUtil.newMap("value", maskedName);
            map.put("score", item.getScore());
            dataMap.add(map);
        }
        return BaseResponse.successWithData(dataMap);
    }

    @Override
    public boolean isInvalid(Integer model, Integer money, BallBingoConfig one) {
        // The requested model must equal the configured model, and open must be non-zero, before
        // any stake is checked.
        if (!model.equals(one.getModel())) return true;
        if (one.getOpen() == 0) return true;

        // Model 1 accepts a stake equal to any listed bet, so a stake of 20 against bets 10 and 50
        // returns true. Model 0 needs the single configured bet, and a parse failure counts as
        // invalid in both cases.
        if (model == 1) {
            //判断是否合法，新加的模式
            try {
                String odds_config1 = one.getOddsConfig1();
                List<BingoConfigMainDto> confings = JsonUtil.fromJsonToList(odds_config1, BingoConfigMainDto.class);
                for (BingoConfigMainDto item : confings) {
                    if (item.getBet().equals(money)) {
                        return false;
                    }
                }
            } catch (IOException e) {
                return true;
            }

            return true;
        }
        //老模式
        try {
            BingoConfigMainDto bingoConfigMainDto = JsonUtil.fromJson(one.getOddsConfig0(), BingoConfigMainDto.class);
            if (!bingoConfigMainDto.getBet().equals(money)) {
                return true;
            }
        } catch (IOException e) {
            return true;
        }
        return false;
    }

    @Override
    public BallLoggerBingo statisYestoday() {
        QueryWrapper queryWrapper = new QueryWrapper();
        // Adds up yesterday's draws, aliasing the two sums and the distinct player count into the
        // money, bingo_money and player_id fields so they map onto BallLoggerBingo.
        queryWrapper.select("sum(money) money,sum(bingo_money) bingo_money,count(distinct player_id) player_id");
        queryWrapper.between("created_at", TimeUtil.getBeginDayOfYesterday().getTime(), TimeUtil.getEndDayOfYesterday().getTime());
        queryWrapper.orderByDesc("id");
        return this.getOne(queryWrapper);
    }

    @Override
    public BallLoggerBingo statisDay(String ymd) throws ParseException {
        long start = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        // ymd is parsed as yyyy-MM-dd, and 86400000 ms is one day, so the range runs from that
        // midnight to the next; between includes both ends.
        long end = start + 86400000L;
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.select("sum(money) money,sum(bingo_money) bingo_money,count(distinct player_id) player_id");
        queryWrapper.between("created_at", start, end);
        queryWrapper.orderByDesc("id");
        return this.getOne(queryWrapper);
    }

    @Override
    public BaseResponse addBingoRank(String username, Long bingoMoney) {
        // Looks the player up by username, and an unknown name returns code 103 with message e44.
        BallPlayer byUsername = basePlayerService.findByUsername(username);
        if (byUsername == null) return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e44"));
        // Unlike addBingoRankAuto, this scales the amount by PLAYER_MONEY_UNIT, matching the units
        // lotteryDraw writes.
        long realMoney = bingoMoney * BigDecimalUtil.PLAYER_MONEY_UNIT;
        bingoRankTest(byUsername.getUsername(),realMoney);
        ballBingoRankService.insertOrUpdateTest(BallBingoRank.builder()
                .playerName(byUsername.getUsername())
                .version(1L)
                .score(realMoney).utype(0).build());
        return BaseResponse.successWithMsg("ok");
    }


}
