package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallVirtualCurrency;
import com.evredor.ball.bean.dto.req.player.VirtualCurrencyDelRequest;
import com.evredor.ball.bean.dto.req.player.VirtualCurrencyEditRequest;
import com.evredor.ball.bean.dto.req.player.VirtualCurrencyRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 虚拟币 服务类
 * </p>
 */
public interface IBallVirtualCurrencyService extends IService<BallVirtualCurrency> {

    /**
     * 根据playerId查询该玩家新增的币种类型
     *
     * @param playerId
     * @return
     */
    List<BallVirtualCurrency> findByPlayerId(Long playerId);

    /**
     * 根据playerId查询该玩家新增的币种最后一个
     *
     * @param playerId
     * @return
     */
    BallVirtualCurrency findByPlayerIdOne(Long playerId);

    /**
     * 新增虚拟币类型
     *
     * @param player
     * @param s
     * @return
     */
    BaseResponse insert(BallPlayer player, VirtualCurrencyRequest s);

    /**
     * 编辑虚拟币类型
     *
     * @param player
     * @param e
     * @return
     */
    BaseResponse edit(BallPlayer player, VirtualCurrencyEditRequest e);

    /**
     * 根据id查询虚拟币类型值
     *
     * @param id
     * @return
     */
    BallVirtualCurrency findById(Long id);

    /**
     * 删除虚拟币类型
     *
     * @param player
     * @param d
     * @return
     */
    BaseResponse del(BallPlayer player, VirtualCurrencyDelRequest d);

    /**
     * 查询管理端-虚拟币列表
     *
     * @param o
     * @param pageNum
     * @param pageSize
     * @return
     */
    SearchResponse<BallVirtualCurrency> search(BallVirtualCurrency o, Integer pageNum, Integer pageSize);

    /**
     * 新增编辑虚拟币类型
     *
     * @param o
     * @return
     */
    BaseResponse edit(BallVirtualCurrency o);

    /**
     * 新增或者修改虚拟币信息
     *
     * @param o
     * @param player
     * @return
     */
    BaseResponse editPlayer(BallVirtualCurrency o, BallPlayer player);

    /**
     * 改变虚拟币状态
     *
     * @param o
     */
    Boolean status(BallVirtualCurrency o);

    /**
     * 是否存在币种和地址
     *
     * @param o
     * @return
     */
    Boolean check(BallVirtualCurrency o);

    /**
     * 标记已读和未读，删除
     *
     * @param id
     * @param a
     * @return
     */
    BaseResponse removeMark(Long id, BallAdmin a);

}
