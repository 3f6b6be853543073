package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallWithdrawManagement;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 提现管理 服务类
 * </p>
 */
public interface IBallWithdrawManagementService extends IService<BallWithdrawManagement> {

    /**
     * 提现方式列表搜索
     *
     * @param o
     * @param pageNum
     * @param pageSize
     * @return
     */
    SearchResponse<BallWithdrawManagement> search(BallWithdrawManagement o, Integer pageNum, Integer pageSize);

    /**
     * 新增提现方式
     *
     * @param o
     * @param file
     */
    void insert(BallWithdrawManagement o, MultipartFile file);

    /**
     * 提现方式编辑
     *
     * @param o
     * @param file
     * @return
     */
    Boolean edit(BallWithdrawManagement o, MultipartFile file);

    /**
     * 提现方式上下线
     *
     * @param o
     * @return
     */
    Boolean status(BallWithdrawManagement o);

    /**
     * 删除提现方式
     *
     * @param id
     * @return
     */
    Boolean delete(Long id);

    /**
     * 获取提现方式列表-玩家
     *
     * @return
     */
    List<BallWithdrawManagement> findAll();

    /**
     * 根据id查询提现方式
     *
     * @param id
     * @return
     */
    BallWithdrawManagement findById(Long id);

    /**
     * 根据类型返回提现方式
     *
     * @param i
     * @return
     */
    BallWithdrawManagement findByType(int i);
}
