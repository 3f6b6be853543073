/*
 * Reads payment channel rows. findByType picks the single top-sorted channel of a type. findByAll
 * loads the enabled channels in sort order and keeps those that offeredIn allows for the player's
 * login country.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.mapper.BallPaymentManagementMapper;
import com.evredor.ball.service.admin.IBallPaymentManagementService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BallPaymentManagementServiceImpl extends ServiceImpl<BallPaymentManagementMapper, BallPaymentManagement> implements IBallPaymentManagementService {

    @Override
    public BallPaymentManagement findById(Long id) {
        if (id == null) {
            return null;
        }
        return getById(id);
    }

    @Override
    public BallPaymentManagement findByType(Integer payType) {
        QueryWrapper<BallPaymentManagement> query = new QueryWrapper<>();
        query.eq("pay_type", payType);
        // The highest sort comes first and id breaks ties. Together with "limit 1" and
        // getOne(query, false), no match yields null.
        query.orderByDesc("sort").orderByAsc("id");
        query.last("limit 1");
        return getOne(query, false);
    }

    @Override
    public List<BallPaymentManagement> findByAll(BallPlayer player) {
        QueryWrapper<BallPaymentManagement> query = new QueryWrapper<>();
        // Only status 1 rows are loaded; the country filter runs in Java afterwards and keeps the
        // sort order.
        query.eq("status", 1);
        query.orderByDesc("sort").orderByAsc("id");
        List<BallPaymentManagement> list = list(query);
        // A null player gives a null country, which leaves only channels with a blank country
        // list.
        String country = player == null ? null : player.getLoginContry();
        List<BallPaymentManagement> res = new ArrayList<>();
        for (BallPaymentManagement item : list) {
            if (offeredIn(item, country)) {
                res.add(item);
            }
        }
        return res;
    }

    private static boolean offeredIn(BallPaymentManagement item, String country) {
        // A blank country list means the channel is offered everywhere.
        if (StringUtils.isBlank(item.getCountry())) {
            return true;
        }
        if (StringUtils.isBlank(country)) {
            return false;
        }
        // Entries are trimmed and compared case-insensitively, so a list "EG, sa" matches a player
        // country "SA".
        for (String name : item.getCountry().split(",")) {
            if (country.trim().equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }
}
