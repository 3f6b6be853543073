/*
 * Manages dialog notices for the H5 side, plus a global on/off flag stored in the system config.
 * oneForH5 returns the newest notice with status 1, or null data when the flag is 0, and its
 * result is cached under "ball_dialog_notice". Every write method here (insert, delete, edit,
 * status, globalSwitch) calls clearCache afterward, which deletes Redis keys starting with that
 * cache name.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallDialogNotice;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallDialogNoticeMapper;
import com.evredor.ball.service.admin.IBallDialogNoticeService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.RedisUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * 弹窗通知
 *
 */
@Service
public class BallDialogNoticeServiceImpl extends ServiceImpl<BallDialogNoticeMapper, BallDialogNotice> implements IBallDialogNoticeService {
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallSystemConfigService systemConfigService;

    @Override
    public SearchResponse<BallDialogNotice> search(BallDialogNotice queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallDialogNotice> response = new SearchResponse<>();
        Page<BallDialogNotice> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallDialogNotice> query = new QueryWrapper<>();

        // A null status lists all notices; the results have no explicit order.
        if(queryParam.getStatus()!=null) query.eq("status", queryParam.getStatus());

        IPage<BallDialogNotice> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    /**
     * The key is the constant 'one', so all callers share one cached response, including the
     * null-data response returned while the flag is off.
     */
    @Cacheable(value = "ball_dialog_notice",key = "'one'")
    @Override
    public BaseResponse oneForH5() {

        if (systemConfigService.getSystemConfig().getDialogNotice()==0){
            return BaseResponse.successWithData(null);
        }
        QueryWrapper<BallDialogNotice> queryWrapper = new QueryWrapper<>();
        // Sorting by id descending with limit 1 picks the most recently inserted enabled notice;
        // if none is enabled, the data is null.
        queryWrapper.orderByDesc("id");
        queryWrapper.eq("status", 1);
        queryWrapper.last("limit 1");
        return BaseResponse.successWithData(getOne(queryWrapper));
    }

    @Override
    public BallDialogNotice insert(BallDialogNotice slideshow) {
        // New notices always start enabled, stamped with the current time in milliseconds,
        // overriding whatever the caller set.
        slideshow.setStatus(1);
        slideshow.setCreatedAt(System.currentTimeMillis());
        save(slideshow);
        clearCache();
        return slideshow;
    }

    private void clearCache(){
        // The pattern covers every key beginning with the cache name, not just the 'one' entry.
        redisUtil.delKeys("ball_dialog_notice*");
    }

    @Override
    public BaseResponse delete(Long id) {
        boolean b = removeById(id);
        clearCache();
        return b? BaseResponse.successWithMsg("ok"): BaseResponse.failedWithMsg("fail");
    }

    @Override
    public BaseResponse edit(BallDialogNotice slideshow) {
        boolean b = updateById(slideshow);
        clearCache();
        return b? BaseResponse.successWithMsg("ok"): BaseResponse.failedWithMsg("fail");
    }

    @Override
    public BaseResponse status(BallDialogNotice notice) {
        // Only status and id are set, so under MyBatis-Plus's default skipping of null fields,
        // updateById changes just the status column.
        BallDialogNotice edit = BallDialogNotice.builder()
                .status(notice.getStatus())
                .build();

        edit.setId(notice.getId());
        boolean b = updateById(edit);
        clearCache();
        return b? BaseResponse.successWithMsg("ok"): BaseResponse.failedWithMsg("fail");
    }

    @Override
    public BaseResponse globalSwitch() {
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        // The flag flips from 0 to 1, and any other value, e.g. 1 or 2, becomes 0.
        Boolean b = systemConfigService.edit(BallSystemConfig.builder().id(systemConfig.getId()).dialogNotice(systemConfig.getDialogNotice()==0?1:0).build());
        clearCache();
        return b? BaseResponse.successWithMsg("ok"): BaseResponse.failedWithMsg("fail");
    }
}
