/*
 * Stores one row per day of draw totals taken from the draw log. A midnight cron job writes
 * yesterday's stake sum, prize sum and distinct player count from statisYestoday. An on-demand
 * method does the same for a given date on a background thread, and updates that date's row when
 * the save fails.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerBingo;
import com.evredor.ball.bean.dao.BallLoggerBingoYmd;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallLoggerBingoYmdMapper;
import com.evredor.ball.service.admin.IBallLoggerBingoYmdService;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 抽奖日统计 服务实现类
 * </p>
 *
 */
@Service
public class BallLoggerBingoYmdServiceImpl extends ServiceImpl<BallLoggerBingoYmdMapper, BallLoggerBingoYmd> implements IBallLoggerBingoYmdService {

    @Resource
    BallLoggerBingoYmdMapper mapper;

    @Autowired
    BallLoggerBingoServiceImpl loggerBingoService;
    
    @Override
    public SearchResponse<BallLoggerBingoYmd> search(BallLoggerBingoYmd queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerBingoYmd> response = new SearchResponse<>();
        Page<BallLoggerBingoYmd> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerBingoYmd> query = new QueryWrapper<>();
        // Pages daily rows newest first by id.
        query.orderByDesc("id");
        IPage<BallLoggerBingoYmd> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    @Scheduled(cron = "0 0 0 * * ?")
    public void statisDay() {
        // Days with no aggregate or a zero stake sum get no row. Otherwise the distinct player
        // count from the aggregate becomes bingoCount.
        BallLoggerBingo statis = loggerBingoService.statisYestoday();
        if (statis == null ||statis.getMoney() == null ||statis.getMoney() == 0) {
            return;
        }
        // ymd is yesterday's date, rendered from its start-of-day time.
        this.save(BallLoggerBingoYmd.builder().ymd(TimeUtil.longToStringYmd(TimeUtil.getBeginDayOfYesterday().getTime()))
                .money(statis.getMoney())
                .bingoMoney(statis.getBingoMoney())
                .bingoCount(statis.getPlayerId().intValue()).build());
    }

    @Override
    public BaseResponse statisDay(String ymd) {
        // Runs the aggregation on the thread pool and returns at once, so the caller gets only the
        // in-progress message and never the totals.
        ThreadPoolUtil.execSaki(new Runnable() {
            @Override
            public void run() {
                BallLoggerBingoYmd save=null;
                try {
                    // A date not in yyyy-MM-dd form ends in the ParseException branch, and nothing
                    // is saved.
                    BallLoggerBingo statis = loggerBingoService.statisDay(ymd);
                    save = BallLoggerBingoYmd.builder().ymd(ymd)
                            .money(statis.getMoney())
                            .bingoMoney(statis.getBingoMoney())
                            .bingoCount(statis.getPlayerId().intValue()).build();
                    save(save);
                } catch (ParseException e) {
                } catch (Exception e) {
                    // the day already has a row, so update it instead
                    QueryWrapper queryWrapper = new QueryWrapper();
                    // Finds the existing row by ymd and overwrites it by id with the freshly
                    // computed totals.
                    queryWrapper.eq("ymd", ymd);
                    BallLoggerBingoYmd one = getOne(queryWrapper);
                    save.setId(one.getId());
                    updateById(save);
                }
            }
        });

        return BaseResponse.successWithMsg("统计中,请稍候查看...");
    }
}
