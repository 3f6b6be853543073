/*
 * Admin service for the high-value player list kept in its own table. search pages that table with
 * optional exact-match filters. searchInsert rebuilds the list from player accounts whose
 * cumulative top-up meets a threshold. del writes a highMark value to both the player row and the
 * list row with the same id.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerHigh;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallPlayerHighMapper;
import com.evredor.ball.mapper.BallPlayerMapper;
import com.evredor.ball.service.admin.IBallPlayerHighService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.utils.BigDecimalUtil;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerHighServiceImpl extends ServiceImpl<BallPlayerHighMapper, BallPlayerHigh>
        implements IBallPlayerHighService {

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    private BasePlayerService basePlayerService;

    @Resource
    BallPlayerHighMapper mapper;
    @Resource
    BallPlayerMapper playerMapper;

    @Override
    public SearchResponse<BallPlayerHigh> search(BallPlayerHigh paramQuery, Integer pageNo, Integer pageSize) {

        SearchResponse<BallPlayerHigh> response = new SearchResponse<>();
        Page<BallPlayerHigh> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallPlayerHigh> query = new QueryWrapper<>();
        // Each filter is added only when set, so an empty query pages the whole table.
        if (!StringUtils.isBlank(paramQuery.getUsername())) {
            query.eq("username", paramQuery.getUsername());
        }
        if (paramQuery.getStatus() != null) {
            query.eq("status", paramQuery.getStatus());
        }
        if (paramQuery.getHighMark() != null) {
            query.eq("high_mark", paramQuery.getHighMark());
        }
        IPage<BallPlayerHigh> pages = this.page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());

        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BaseResponse searchInsert(BallPlayerHigh query) {

        QueryWrapper queryWrapper = new QueryWrapper();
        // Only accounts with account_type 2 are considered.
        queryWrapper.eq("account_type", 2);

        // The threshold is given in whole units and scaled by PLAYER_MONEY_UNIT to the stored
        // amount.
        queryWrapper.ge("cumulative_top_up", query.getCumulativeTopUp() * BigDecimalUtil.PLAYER_MONEY_UNIT);
        List<BallPlayer> list = playerMapper.selectList(queryWrapper);

        if (null != list && !list.isEmpty()) {
            // The table is cleared only when matches exist and is then refilled with all of them;
            // with no matches the old list stays and a failure response is returned.
            mapper.clear(); // 找到了

            this.inserts(list);
            return BaseResponse.SUCCESS;
        }
        return BaseResponse.failedWithMsg("no player found");
    }

    @Override
    public BaseResponse inserts(List<BallPlayer> ballPlayer) {
        // Bulk insert through the mapper statement; the response is success whatever the mapper
        // does short of throwing.
        mapper.inserts(ballPlayer);
        return BaseResponse.SUCCESS;
    }

    @Override
    public BaseResponse del(Long id, int i) {

        // The player row is marked first, then the list row, using the same id as key in both
        // tables, with highMark the only field set on each update entity. Update counts are not
        // checked.
        BallPlayer edit = BallPlayer.builder().highMark(i).build();
        edit.setId(id);
        playerMapper.updateById(edit);

        // 逻辑删除，标记highMark 为传递过来的值
        BallPlayerHigh edit1 = BallPlayerHigh.builder().highMark(i).build();
        edit1.setId(id);
        mapper.updateById(edit1);

        return BaseResponse.SUCCESS;
    }
}
