/*
 * Saves game loss-percentage rows in one batch after stamping their times.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallGameLossPerCent;
import com.evredor.ball.mapper.BallGameLossPerCentMapper;
import com.evredor.ball.service.admin.IBallGameLossPerCentService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BallGameLossPerCentServiceImpl extends ServiceImpl<BallGameLossPerCentMapper, BallGameLossPerCent>
        implements IBallGameLossPerCentService {

    @Override
    public boolean batchInsert(List<BallGameLossPerCent> list) {
        // Null or empty input returns false without touching the database.
        if (list == null || list.isEmpty()) {
            return false;
        }
        // All rows without a creation time share this one timestamp. updatedAt is always set equal
        // to createdAt, overwriting any value it had.
        long now = System.currentTimeMillis();
        for (BallGameLossPerCent item : list) {
            if (item.getCreatedAt() == null) {
                item.setCreatedAt(now);
            }
            item.setUpdatedAt(item.getCreatedAt());
        }
        return saveBatch(list);
    }
}
