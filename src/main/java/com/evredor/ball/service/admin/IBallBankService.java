package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallBank;

import java.util.List;

/**
 * <p>
 * 银行 服务类
 * </p>
 */
public interface IBallBankService extends IService<BallBank> {

    /**
     * Banks of the area whose name equals the given one (the name as entered on a card); empty
     * when the area has no such bank.
     */
    List<BallBank> findByName(Long areaId, String bankName);
}
