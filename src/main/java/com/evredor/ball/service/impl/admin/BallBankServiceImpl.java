package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallBank;
import com.evredor.ball.mapper.BallBankMapper;
import com.evredor.ball.service.admin.IBallBankService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Looks up banks by area and name.
 */
@Service
public class BallBankServiceImpl extends ServiceImpl<BallBankMapper, BallBank> implements IBallBankService {

    @Override
    public List<BallBank> findByName(Long areaId, String bankName) {
        if (StringUtils.isBlank(bankName)) {
            // A blank name returns a new empty list without querying.
            return new ArrayList<>();
        }
        QueryWrapper<BallBank> query = new QueryWrapper<>();
        query.eq("area_id", areaId);
        // The name is trimmed and must match exactly; the id order gives the same result order on
        // every call.
        query.eq("bank_name", bankName.trim());
        query.orderByAsc("id");
        return list(query);
    }
}
