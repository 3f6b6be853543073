package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallLoggerWatch;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 实时注单检测查询记录表 服务类
 * </p>
 */
public interface IBallLoggerWatchService extends IService<BallLoggerWatch> {

    /**
     * 搜索实时注单监测结果
     * @param admin         登陆管理员
     * @param loggerWatch   搜索条件
     * @param page          起始页数
     * @param size          每页显示数量
     */
    SearchResponse<BallLoggerWatch> search(BallAdmin admin, BallLoggerWatch loggerWatch, Integer page, Integer size);

    /**
     * Takes the whole list in one call. The result is an int, not the stored records.
     */
    int insertBatch(List<BallLoggerWatch> watchList);

    /**
     * 筛选后的监测执行入库
     */
    void statisTask();

    /**
     * 取消任务
     * @param admin 操作管理员
     * @param id    实时任务id
     */
    BaseResponse cancelTask(BallAdmin admin, long id);
}
