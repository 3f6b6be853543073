package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallAdminConfig;
import com.evredor.ball.mapper.BallAdminConfigMapper;
import com.evredor.ball.mapper.BallAdminMapper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.utils.RedisUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads admins. A request token resolves to an admin id stored in Redis, and that id then loads
 * the admin row. Admins can also be found by player name, proxy admins listed, and an admin's
 * config row fetched.
 */
@Service
public class BallAdminServiceImpl extends ServiceImpl<BallAdminMapper, BallAdmin> implements BallAdminService {
    /**
     * An admin's login keeps the admin id in Redis under this prefix and the token.
     */
    public static final String ADMIN_TOKEN_KEY = "admin_token:";

    @Autowired
    RedisUtil redisUtil;
    @Autowired
    BallAdminConfigMapper adminConfigMapper;

    @Override
    public BallAdmin getCurrentUser(String token) {
        if (StringUtils.isBlank(token)) {
            return null;
        }
        // The stored id is turned into text and then a Long, so a non-numeric value would throw
        // NumberFormatException.
        Object adminId = redisUtil.get(ADMIN_TOKEN_KEY + token);
        // A token missing from Redis, such as one that has expired or was never issued, gives
        // null, as does an id whose row is gone.
        return adminId == null ? null : getById(Long.valueOf(adminId.toString()));
    }

    @Override
    public BallAdmin getCurrentUser(HttpServletRequest request) {
        // The token is read from the request header named "token".
        return getCurrentUser(request.getHeader("token"));
    }

    @Override
    public BallAdmin findByPlayer(String playerName) {
        List<BallAdmin> admins = findByPlayername(playerName);
        // With several matches the first row the database returns is used; the query sets no
        // order.
        return admins.isEmpty() ? null : admins.get(0);
    }

    @Override
    public List<BallAdmin> findByPlayername(String playerName) {
        return list(new QueryWrapper<BallAdmin>().eq("player_name", playerName));
    }

    @Override
    public List<BallAdmin> findProxy() {
        // Proxies are all admins whose role_id is not 1 and that have a non-empty player name.
        return list(new QueryWrapper<BallAdmin>().ne("role_id", 1).isNotNull("player_name").ne("player_name", ""));
    }

    @Override
    public BallAdminConfig getAdminConfig(BallAdmin admin) {
        // limit 1 keeps selectOne from throwing when an admin has more than one config row; admin
        // must be non-null.
        return adminConfigMapper.selectOne(new QueryWrapper<BallAdminConfig>().eq("admin_id", admin.getId()).last("limit 1"));
    }
}
