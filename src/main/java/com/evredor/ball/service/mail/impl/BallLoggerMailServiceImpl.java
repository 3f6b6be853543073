/*
 * Stores and lists mail-sending log rows through MyBatis-Plus: insert saves one row as given, and
 * search builds an optional-filter query, pages it, and copies the page figures into a
 * SearchResponse.
 */
package com.evredor.ball.service.mail.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerMail;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallLoggerMailMapper;
import com.evredor.ball.service.mail.IBallLoggerMailService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BallLoggerMailServiceImpl extends ServiceImpl<BallLoggerMailMapper, BallLoggerMail> implements IBallLoggerMailService {

    /**
     * Newest first; filters on player name, email, channel and status when given.
     */
    @Override
    public SearchResponse<BallLoggerMail> search(BallLoggerMail ulc, Integer pageNum, Integer pageSize) {
        SearchResponse<BallLoggerMail> response = new SearchResponse<>();
        Page<BallLoggerMail> page = new Page<>(pageNum, pageSize);
        // Blank strings and a null status add no condition, so an empty ulc pages through every
        // row; email and mail_name are matched exactly, not by pattern.
        QueryWrapper<BallLoggerMail> query = new QueryWrapper<>();
        if (!StringUtils.isBlank(ulc.getPlayerName())) {
            query.eq("player_name", ulc.getPlayerName());
        }
        if (!StringUtils.isBlank(ulc.getEmail())) {
            query.eq("email", ulc.getEmail());
        }
        if (!StringUtils.isBlank(ulc.getMailName())) {
            query.eq("mail_name", ulc.getMailName());
        }
        if (ulc.getStatus() != null) {
            query.eq("status", ulc.getStatus());
        }
        query.orderByDesc("id");
        // page runs a count and a select; totalPage follows from the total and pageSize, e.g. 45
        // rows at 20 per page give 3 pages.
        IPage<BallLoggerMail> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BallLoggerMail insert(BallLoggerMail loginLog) {
        // Returns the same object it was given, with no duplicate handling, so a failing save
        // throws to the caller.
        save(loginLog);
        return loginLog;
    }
}
