package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallWallet;
import com.evredor.ball.bean.dto.req.player.SimCurrencyDelRequest;
import com.evredor.ball.bean.dto.req.player.WalletRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;

/**
 * <p>
 * 钱包地址 服务类
 * </p>
 */
public interface IBallWalletService extends IService<BallWallet> {

    /**
     * 根据playerId和type查询该玩家新增的钱包
     *
     * @param playerId
     * @param type
     * @return
     */
    BallWallet findByPlayerId(Long playerId, String type);

    /**
     * 根据type和address查询钱包
     *
     * @param type
     * @param address
     * @return
     */
    BallWallet findByTypeAndAddr(String type, String address);

    /**
     * 根据playerId查询该玩家新增的钱包
     *
     * @param playerId
     * @return
     */
    List<BallWallet> findByPlayerId(Long playerId);

    /**
     * 新增钱包
     *
     * @param player
     * @param s
     * @return
     */
    BaseResponse insert(BallPlayer player, WalletRequest s);

    /**
     * 编辑钱包
     *
     * @param player
     * @param e
     * @return
     */
    BaseResponse edit(BallPlayer player, WalletRequest e);

    /**
     * 根据id查询钱包值
     *
     * @param id
     * @return
     */
    BallWallet findById(Long id);

    /**
     * 删除钱包
     *
     * @param player
     * @param d
     * @return
     */
    BaseResponse del(BallPlayer player, SimCurrencyDelRequest d);

    /**
     * 查询管理端-钱包列表
     *
     * @param o
     * @param pageNum
     * @param pageSize
     * @return
     */
    SearchResponse<BallWallet> search(BallWallet o, Integer pageNum, Integer pageSize);

    /**
     * 新增或者修改钱包信息
     *
     * @param o
     * @return
     */
    BaseResponse edit(BallWallet o);

    /**
     * 改变钱包状态
     *
     * @param o
     */
    Boolean status(BallWallet o);

    /**
     * 是否存在币种和地址
     *
     * @param o
     * @return
     */
    Boolean check(BallWallet o);

    /**
     * 查询所有钱包类型
     *
     * @return
     */
    List<String> getWalletTypes();

    /**
     * 标记已读和未读，删除
     *
     * @param id
     * @param a
     * @return
     */
    BaseResponse removeMark(Long id, BallAdmin a);
}
