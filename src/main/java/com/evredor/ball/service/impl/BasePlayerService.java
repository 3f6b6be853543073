/*
 * Reads and writes player rows through the MyBatis-Plus base and keeps a JSON copy of each player
 * in Redis for CACHE_SECONDS. findById tries the copy first and fills it on a miss; every other
 * lookup goes to the database. editAndClearCache and setDaShui delete the copy after writing, so
 * the next findById reloads the row. Any other write leaves the copy in place until it expires.
 */
package com.evredor.ball.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.mapper.BallPlayerMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BasePlayerService extends ServiceImpl<BallPlayerMapper, BallPlayer> implements IBasePlayerService {

    /**
     * Seconds a player stays in Redis. Edits that bypass editAndClearCache leave the copy stale
     * for at most this long unless the caller drops it (PlayerServiceImpl.deletePlayerKeys).
     */
    private static final long CACHE_SECONDS = 3600L;

    @Resource
    RedisUtil redisUtil;

    /**
     * Redis key of the cached copy of a player.
     */
    public static String playerKey(Long id) {
        // For example, player 42 maps to ball_player:42. findById, editAndClearCache and setDaShui
        // must all build the key here so that they hit the same entry.
        return "ball_player:" + id;
    }

    @Override
    public BallPlayer findById(Long id) {
        if (id == null) {
            return null;
        }
        String key = playerKey(id);
        Object cached = redisUtil.get(key);
        // A copy that fails to parse as a BallPlayer is deleted, and the code falls through to the
        // database read, which rewrites the copy.
        if (cached != null) {
            try {
                return JsonUtil.fromJson(cached.toString(), BallPlayer.class);
            } catch (Exception e) {
                redisUtil.del(key);
            }
        }
        BallPlayer player = getById(id);
        // Only found players are cached, so every lookup of an unknown id reaches the database. A
        // failed Redis write is ignored and the row is still returned.
        if (player != null) {
            try {
                redisUtil.set(key, JsonUtil.toJson(player), CACHE_SECONDS);
            } catch (Exception ignored) {
            }
        }
        return player;
    }

    @Override
    public BallPlayer findByIdNoCache(Long id) {
        if (id == null) {
            return null;
        }
        return getById(id);
    }

    @Override
    public BallPlayer findByUsername(String username) {
        if (StringUtils.isBlank(username)) {
            return null;
        }
        return findOne("username", username);
    }

    @Override
    public BallPlayer findByUserId(Long userId) {
        if (userId == null) {
            return null;
        }
        return findOne("user_id", userId);
    }

    @Override
    public BallPlayer findByEmail(String email) {
        if (StringUtils.isBlank(email)) {
            return null;
        }
        return findOne("email", email);
    }

    /**
     * The order by id and limit 1 mean that duplicate values in the column return the oldest row,
     * instead of several rows reaching getOne.
     */
    private BallPlayer findOne(String column, Object value) {
        QueryWrapper<BallPlayer> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq(column, value);
        queryWrapper.orderByAsc("id");
        queryWrapper.last("limit 1");
        return getOne(queryWrapper);
    }

    @Override
    public boolean editAndClearCache(BallPlayer edit, BallPlayer old) {
        // Edit's own id and version win, and old only fills the gaps. For example, an edit with no
        // id and an old player with id 7 and version 3 updates row 7 only where version is still
        // 3.
        Long id = edit.getId() != null ? edit.getId() : old.getId();
        Long version = edit.getVersion() != null ? edit.getVersion() : old.getVersion();
        edit.setId(id);
        if (edit.getUpdatedAt() == null) {
            edit.setUpdatedAt(System.currentTimeMillis());
        }
        boolean updated;
        try {
            // Without a version there is no concurrency check, and the row is overwritten by id
            // alone.
            if (version == null) {
                edit.setVersion(null);
                updated = updateById(edit);
            } else {
                // The version condition is written here rather than left to an optimistic-lock
                // interceptor, so the check holds whether or not one is configured. The entity's
                // version is null during the call so such an interceptor leaves it alone.
                edit.setVersion(null);
                UpdateWrapper<BallPlayer> wrapper = new UpdateWrapper<>();
                wrapper.eq("id", id);
                wrapper.eq("version", version);
                wrapper.set("version", version + 1);
                updated = update(edit, wrapper);
                // On success edit ends up holding the version now in the row, for example 4 after
                // 3. When another writer moved the row first, it keeps the unchanged 3.
                edit.setVersion(updated ? version + 1 : version);
            }
        } finally {
            // This runs even when the update throws, so the cached copy never outlives a write
            // attempt.
            redisUtil.del(playerKey(id));
        }
        return updated;
    }

    @Override
    public BaseResponse setDaShui(String username) {
        BallPlayer player = findByUsername(username);
        if (player == null) {
            return BaseResponse.failedWithMsg("user not found");
        }
        // Only daShui and updatedAt are set, so the other columns keep their values, and this
        // write has no version check.
        BallPlayer edit = BallPlayer.builder().daShui(1).build();
        edit.setId(player.getId());
        edit.setUpdatedAt(System.currentTimeMillis());
        boolean updated = updateById(edit);
        redisUtil.del(playerKey(player.getId()));
        return updated ? BaseResponse.SUCCESS : BaseResponse.failedWithMsg("update failed");
    }
}
