/*
 * Stores per-player daily totals of BallLoggerBack money and serves paged and summed views of
 * them. dayStatis pulls one day's rows from ballLoggerBackService.statisYestoday and writes them
 * in bulk through the mapper's insertMult. It then clears the Redis keys that weekStatis and
 * totalStatis use to cache their sums until the end of the day. search results are cached per
 * player and page, and insert turns a duplicate-key failure into false.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerBack;
import com.evredor.ball.bean.dao.BallLoggerBackYmd;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallLoggerBackYmdMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallLoggerBackYmdService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * <p> 服务实现类</p>
 *
 */
@Service
public class BallLoggerBackYmdServiceImpl extends ServiceImpl<BallLoggerBackYmdMapper, BallLoggerBackYmd> implements IBallLoggerBackYmdService {

    /**
     * Logs go to the logger named "API_LOG" rather than to a class-named one.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Autowired
    RedisUtil redisUtil;
    @Resource
    BallLoggerBackYmdMapper mapper;
    @Autowired
    IBallLoggerBackService ballLoggerBackService;
    @Autowired
    private IBallPlayerReportService ballPlayerReportService;
    @Autowired
    IBasePlayerService basePlayerService;

    @Override
    @Cacheable(value = "blbys",key = "#currentUser.id+'-'+#pageNo+'-'+#pageSize")
    public SearchResponse<BallLoggerBackYmd> search(BallPlayer currentUser, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerBackYmd> response = new SearchResponse<>();
        Page<BallLoggerBackYmd> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallLoggerBackYmd> query = new QueryWrapper<>();
        query.eq("player_id",currentUser.getId());
        query.orderByDesc("id");
        IPage<BallLoggerBackYmd> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BallLoggerBackYmd findByPlayerAndYmd(Long playerId,String ymd){
        QueryWrapper queryWrapper = new QueryWrapper();

        queryWrapper.eq("player_id",playerId);
        queryWrapper.eq("ymd",ymd);
        // The false flag makes getOne return the first match instead of throwing when several rows
        // share player and ymd.
        BallLoggerBackYmd one = getOne(queryWrapper, false);
        return one;
    }

    @Override
    public int insertMult(List<BallLoggerBackYmd> aims) {

        return mapper.insertMult(aims);
    }

    /**
     *
     * 按日汇总指定日期的返佣
     *
     */
    @Override
    public boolean dayStatis(String ymd){
        apiLog.info("开始返佣日汇总:{}",ymd);
        List<BallLoggerBack> ballLoggerBacks = ballLoggerBackService.statisYestoday(ymd);

        List<BallLoggerBackYmd> temp = new ArrayList<>();

        // An empty result, or a list whose first entry is null, ends the run with false and leaves
        // the cached sums alone.
        if (ballLoggerBacks==null || ballLoggerBacks.isEmpty() || ballLoggerBacks.get(0)==null){
            apiLog.info("返佣日汇总结束{}",ymd);
            return false;
        }


        for (BallLoggerBack item : ballLoggerBacks) {

            // Each summary row is stored with type 2 and the ymd carried by its source row.
            temp.add(BallLoggerBackYmd.builder()
                    .money(item.getMoney())
                    .playerId(item.getPlayerId())
                    .type(2)
                    .ymd(item.getYmd())
                    .build());

            //批量插入，先达到2000条再插
            if (temp.size()>2000){
                // The check is size > 2000, so full batches hold 2001 rows; e.g. 4500 rows go in
                // as 2001, 2001 and 498.
                int i = insertMult(temp);
                apiLog.info("返佣日汇总批量：{},{}",ymd,i);
                temp = new ArrayList<>();
            }
        }
        //插入剩余
        if (temp.size()>0){
            int i = insertMult(temp);
            apiLog.info("返佣日汇总批量：{},{}",ymd,i);
        }
        apiLog.info("返佣日汇总结束{}",ymd);

        // Clearing both sum caches makes the next weekStatis or totalStatis call recompute from
        // the new rows.
        clearStatisKey();
        return true;
    }

    @Override
    public long weekStatis(BallPlayer currPlayer, List<String> weekYmds) {

        // Sums are cached per player under "pcbw:" plus the id, and a cache hit is parsed back
        // from its string form.
        String key = "pcbw:"+currPlayer.getId();
        Object o = redisUtil.get(key);
        if (o!=null){
            return Long.parseLong(o.toString());
        }

        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id",currPlayer.getId());
        queryWrapper.in("ymd",weekYmds);
        // Only sum(money), aliased as money, is selected; when nothing matches, either a null
        // object or a null money comes back, and both are read as 0.
        queryWrapper.select("sum(money) money");
        BallLoggerBackYmd one = getOne(queryWrapper);
        if (one==null){
            // The TTL is the number of seconds left until TimeUtil.getDayEnd(), e.g. 3600 when
            // that is one hour away, so a cached sum lasts until then unless cleared.
            redisUtil.set(key,0, (TimeUtil.getDayEnd().getTime()-System.currentTimeMillis())/1000);
            return 0L;
        }
        long    total    = one.getMoney()==null?0:one.getMoney();


        redisUtil.set(key,total, (TimeUtil.getDayEnd().getTime()-System.currentTimeMillis())/1000);
        return total;
    }

    @Override
    public long totalStatis(Long id) {

        // Same caching and sum as weekStatis, but over all days, under "pcbt:" plus the player id.
        String key = "pcbt:"+id;
        Object o = redisUtil.get(key);
        if (o!=null){
            return Long.parseLong(o.toString());
        }
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id",id);
        queryWrapper.select("sum(money) money");
        BallLoggerBackYmd one = getOne(queryWrapper);
        if (one==null){
            redisUtil.set(key,0, (TimeUtil.getDayEnd().getTime()-System.currentTimeMillis())/1000);
            return 0L;
        }
        long    total    = one.getMoney()==null?0:one.getMoney();
        redisUtil.set(key,total, (TimeUtil.getDayEnd().getTime()-System.currentTimeMillis())/1000);
        return total;
    }

    @Override
    public void clearStatisKey() {
        redisUtil.delKeys("pcbt:*");
        redisUtil.delKeys("pcbw:*");

    }

    @Override
    public boolean insert(BallLoggerBackYmd byPlayerAndYmd) {

        try {
            boolean save = save(byPlayerAndYmd);
            return save;
        }catch (DuplicateKeyException ex){

        }
        return false;

    }

    @Override
    public boolean edit(BallLoggerBackYmd edit) {
        return updateById(edit);
    }
}
