/*
 * Stores and searches the log of sent SMS messages through the MyBatis-Plus base service. search
 * turns the filled fields of a sample record into equality filters and pages the result by
 * descending id. insert saves a record, and findByUsername picks the row with the highest id for a
 * phone.
 */
package com.evredor.ball.service.sms.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallLoggerSms;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallLoggerSmsMapper;
import com.evredor.ball.service.sms.IBallLoggerSmsService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BallLoggerSmsServiceImpl extends ServiceImpl<BallLoggerSmsMapper, BallLoggerSms> implements IBallLoggerSmsService {

    /**
     * Newest first; filters on player name, phone, channel and status when given.
     */
    @Override
    public SearchResponse<BallLoggerSms> search(BallLoggerSms record, Integer pageNum, Integer pageSize) {
        SearchResponse<BallLoggerSms> response = new SearchResponse<>();
        // pageNum and pageSize pass straight to MyBatis-Plus paging, which also fills the totals
        // copied into the response below.
        Page<BallLoggerSms> page = new Page<>(pageNum, pageSize);
        QueryWrapper<BallLoggerSms> query = new QueryWrapper<>();
        // Blank text fields are skipped, so an unfilled search box matches every row instead of
        // filtering on an empty value.
        if (!StringUtils.isBlank(record.getPlayerName())) {
            query.eq("player_name", record.getPlayerName());
        }
        if (!StringUtils.isBlank(record.getPhone())) {
            query.eq("phone", record.getPhone());
        }
        if (!StringUtils.isBlank(record.getSmsName())) {
            query.eq("sms_name", record.getSmsName());
        }
        // Status is tested only for null, so a status of 0 still filters.
        if (record.getStatus() != null) {
            query.eq("status", record.getStatus());
        }
        query.orderByDesc("id");
        IPage<BallLoggerSms> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BallLoggerSms insert(BallLoggerSms loggerSms) {
        save(loggerSms);
        // Returns the same instance that was passed to save.
        return loggerSms;
    }

    /**
     * The newest record sent to this phone, or null.
     */
    @Override
    public BallLoggerSms findByUsername(String phone) {
        // last appends "limit 1" to the SQL so only one row comes back; without it getOne throws
        // when a phone has several records.
        return getOne(new QueryWrapper<BallLoggerSms>().eq("phone", phone).orderByDesc("id").last("limit 1"));
    }
}
