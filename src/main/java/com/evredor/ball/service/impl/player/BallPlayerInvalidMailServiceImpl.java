/*
 * Keeps email addresses marked invalid, as a MyBatis-Plus service over BallPlayerInvalidMail.
 * findByEmail is the lookup other code makes before using an address. insert records a new entry,
 * search pages the entries for the back office, and del removes one so the address is no longer
 * matched.
 */
package com.evredor.ball.service.impl.player;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayerInvalidMail;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallPlayerInvalidMailMapper;
import com.evredor.ball.service.player.IBallPlayerInvalidMailService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerInvalidMailServiceImpl extends ServiceImpl<BallPlayerInvalidMailMapper, BallPlayerInvalidMail>
        implements IBallPlayerInvalidMailService {

    @Override
    public BallPlayerInvalidMail findByEmail(String email) {
        return getOne(new QueryWrapper<BallPlayerInvalidMail>().eq("email", email).last("limit 1"));
    }

    @Override
    public void insert(BallPlayerInvalidMail model) {
        save(model);
    }

    /**
     * Newest first; filters on email and player name when given.
     */
    @Override
    public SearchResponse<BallPlayerInvalidMail> search(BallPlayerInvalidMail queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallPlayerInvalidMail> response = new SearchResponse<>();
        // pageNo and pageSize go straight to MyBatis-Plus, which applies the limit through its
        // pagination setup.
        Page<BallPlayerInvalidMail> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallPlayerInvalidMail> query = new QueryWrapper<>();
        if (!StringUtils.isBlank(queryParam.getEmail())) {
            query.eq("email", queryParam.getEmail());
        }
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            query.eq("player_name", queryParam.getPlayerName());
        }
        query.orderByDesc("id");
        IPage<BallPlayerInvalidMail> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * Removing the row lets the address be validated and used again.
     */
    @Override
    public BaseResponse del(Long id) {
        // A null id fails without touching the database; an id with no row also reports fail.
        boolean b = id != null && removeById(id);
        return b ? BaseResponse.successWithMsg("ok") : BaseResponse.failedWithMsg("fail");
    }
}
