/*
 * Serves paged searches over per-player win statistics and keeps one running-total row per player.
 * insertOrUpdate hands its work to a thread pool. There it tries to save a new row, and on failure
 * merges the amounts into the existing row through findByPlayer and version-checked updateById
 * retries. The model value chooses which of two sets of money, count and win-money columns gets
 * the amounts.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerBingoPlayer;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallLoggerBingoPlayerMapper;
import com.evredor.ball.service.admin.IBallLoggerBingoPlayerService;
import com.evredor.ball.utils.ThreadPoolUtil;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BallLoggerBingoPlayerServiceImpl extends ServiceImpl<BallLoggerBingoPlayerMapper, BallLoggerBingoPlayer> implements IBallLoggerBingoPlayerService {

    @Resource
    BallLoggerBingoPlayerMapper mapper;

    @Autowired
    BallLoggerBingoServiceImpl loggerBingoService;

    /**
     * The player name filter is an exact match and is skipped when blank. The page numbers and
     * totals are copied straight from the MyBatis-Plus page result.
     */
    @Override
    public SearchResponse<BallLoggerBingoPlayer> search(BallLoggerBingoPlayer queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallLoggerBingoPlayer> response = new SearchResponse<BallLoggerBingoPlayer>();
        Page<BallLoggerBingoPlayer> page = new Page<BallLoggerBingoPlayer>(pageNo, pageSize);

        QueryWrapper<BallLoggerBingoPlayer> query = new QueryWrapper<BallLoggerBingoPlayer>();
        if(!StringUtils.isBlank(queryParam.getPlayerName())) {
            query.eq("player_name", queryParam.getPlayerName());
        }
        // The sort column goes into SQL unescaped, so only plain identifiers are accepted
        if(!StringUtils.isBlank(queryParam.getSortColumn())
                && queryParam.getSortColumn().substring(1).matches("[A-Za-z0-9_]+")) {
            // The first character of the sort column is only a direction marker. "+money1" sorts
            // money1 descending, and any other prefix sorts ascending. A one-character value
            // leaves an empty name that fails the pattern, so no ordering is added.
            if(queryParam.getSortColumn().startsWith("+")) {
                query.orderByDesc(queryParam.getSortColumn().substring(1));
            } else {
                query.orderByAsc(queryParam.getSortColumn().substring(1));
            }
        }
        IPage<BallLoggerBingoPlayer> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * The call returns before the write happens. Exceptions and completion are not visible to the
     * caller.
     */
    @Override
    public void insertOrUpdate(BallLoggerBingoPlayer loggerBingoPlayer) {
        ThreadPoolUtil.execSaki(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failed save is treated as "row already exists for this player".
                    save(loggerBingoPlayer);
                } catch (Exception e) {
                    // Row already exists: accumulate into it, retrying on optimistic-lock conflicts
                    boolean b = false;
                    do {
                        BallLoggerBingoPlayer byPlayer = findByPlayer(loggerBingoPlayer.getPlayerId());
                        // The edit holds only the id, the version and the changed fields. Its
                        // other columns stay null, which MyBatis-Plus's default field strategy
                        // leaves out of the update.
                        BallLoggerBingoPlayer edit = BallLoggerBingoPlayer
                                .builder()
                                .id(byPlayer.getId())
                                .version(byPlayer.getVersion())
                                .build();
                        // Each call adds one to the count. Example: stored money1 100, bingoMoney1
                        // 30, count 2, plus incoming money1 50 and bingoMoney1 20, gives 150, 50
                        // and 3. Model values other than 0 and 1 change none of these columns.
                        if(loggerBingoPlayer.getModel() == 0) {
                            edit.setMoney1(loggerBingoPlayer.getMoney1() + byPlayer.getMoney1());
                            edit.setBingoCount1(byPlayer.getBingoCount1()  + 1);
                            edit.setBingoMoney1(loggerBingoPlayer.getBingoMoney1() + byPlayer.getBingoMoney1());

                        } else if(loggerBingoPlayer.getModel() == 1) {
                            edit.setMoney2(loggerBingoPlayer.getMoney2() + byPlayer.getMoney2());
                            edit.setBingoCount2(byPlayer.getBingoCount2()  + 1);
                            edit.setBingoMoney2(loggerBingoPlayer.getBingoMoney2() + byPlayer.getBingoMoney2());
                        }
                        // A false result, such as when no row matched, sends the loop back to
                        // re-read the row and recompute the sums.
                        b = updateById(edit);
                    } while(!b);
                }
            }
        });
    }

    /**
     * getOne expects at most one row per player_id.
     */
    @Override
    public BallLoggerBingoPlayer findByPlayer(Long playerId) {
        QueryWrapper<BallLoggerBingoPlayer> query = new QueryWrapper<BallLoggerBingoPlayer>();
        query.eq("player_id", playerId);
        return getOne(query);
    }

}
