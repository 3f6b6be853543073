/*
 * Issues and checks player login tokens kept in Redis under two key families, token to player id
 * and player id to current token. buildToken first clears the player's previous pair through
 * clearAuth, so only the newest login resolves. getUserFromToken accepts a token only when both
 * directions agree, loads the player and renews both expiries. checkAuth turns that result into a
 * status code.
 */
package com.evredor.ball.service.impl.player;

import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.utils.RedisUtil;

import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Player tokens live in Redis in both directions: token to player id, and player id to the
 * player's current token. A new token replaces the player's previous one, so only the last login
 * stays valid. Both keys expire after TOKEN_SECONDS without use.
 */
@Service
public class AuthPlayerServiceImpl implements AuthPlayerService {

    /**
     * 7 × 24 × 3600 = 604800 seconds, reset on each successful lookup.
     */
    private static final long TOKEN_SECONDS = 7L * 24 * 3600;
    private static final String TOKEN_KEY = "player_token:";
    private static final String PLAYER_TOKEN_KEY = "player_token_id:";

    @Resource
    RedisUtil redisUtil;

    @Resource
    IBasePlayerService basePlayerService;

    @Override
    public String buildToken(BallPlayer user) {
        clearAuth(user);
        // A random UUID without hyphens: 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        // Both keys get the same lifetime, so neither direction outlives the other unless one is
        // renewed alone.
        redisUtil.set(TOKEN_KEY + token, String.valueOf(user.getId()), TOKEN_SECONDS);
        redisUtil.set(PLAYER_TOKEN_KEY + user.getId(), token, TOKEN_SECONDS);
        return token;
    }

    /**
     * 0 when the token belongs to an enabled player. The url is not checked: every player may call
     * every player endpoint.
     */
    @Override
    public int checkAuth(String token, String url) {
        BallPlayer player = getUserFromToken(token);
        if (player == null) {
            return TOKEN_INVALID;
        }
        // Status 2 marks a disabled player; a null status counts as enabled.
        if (player.getStatus() != null && player.getStatus() == 2) {
            return PLAYER_INVALID;
        }
        return 0;
    }

    /**
     * Null when the token is blank, unknown, expired or replaced by a newer login. A token that
     * resolves has its expiry renewed.
     */
    @Override
    public BallPlayer getUserFromToken(String token) {
        if (StringUtils.isBlank(token)) {
            return null;
        }
        Object playerId = redisUtil.get(TOKEN_KEY + token);
        if (playerId == null) {
            return null;
        }
        // The reverse key rejects a token that is still stored but no longer the player's current
        // one, for example if a second login's clearAuth failed to remove it.
        Object current = redisUtil.get(PLAYER_TOKEN_KEY + playerId);
        if (current == null || !token.equals(current.toString())) {
            return null;
        }
        BallPlayer player;
        try {
            // A stored id that is not a number is treated as an unknown token.
            player = basePlayerService.findById(Long.valueOf(playerId.toString()));
        } catch (NumberFormatException e) {
            return null;
        }
        // Expiry is only renewed when the player row still exists.
        if (player != null) {
            redisUtil.expire(TOKEN_KEY + token, TOKEN_SECONDS);
            redisUtil.expire(PLAYER_TOKEN_KEY + playerId, TOKEN_SECONDS);
        }
        return player;
    }

    @Override
    public void clearAuth(BallPlayer user) {
        // Removes the current token's forward key, then the player's reverse key; without a stored
        // token, only the reverse key is deleted.
        Object token = redisUtil.get(PLAYER_TOKEN_KEY + user.getId());
        if (token != null) {
            redisUtil.del(TOKEN_KEY + token);
        }
        redisUtil.del(PLAYER_TOKEN_KEY + user.getId());
    }

    /**
     * Nothing to clear: the player is resolved from Redis on every call and no per-thread copy is
     * kept.
     */
    @Override
    public void clearCurrentUser() {
    }
}
