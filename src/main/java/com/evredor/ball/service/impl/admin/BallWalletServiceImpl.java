/*
 * Manages players' withdrawal wallet addresses for the player side and the back office. insert and
 * edit(player, request) enforce the one-wallet-per-type and one-owner-per-address rules through
 * findByPlayerId and findByTypeAndAddr before writing. del removes a wallet only for its owner.
 * The admin methods search, edit(BallWallet), status and removeMark work on any row, and check is
 * the duplicate test the admin edit relies on. Partial updates build objects with only the changed
 * fields set, so other columns are left as stored.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallWallet;
import com.evredor.ball.bean.dto.req.player.SimCurrencyDelRequest;
import com.evredor.ball.bean.dto.req.player.WalletRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallWalletMapper;
import com.evredor.ball.service.admin.IBallWalletService;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Players keep one wallet address per type, and an address (per type) belongs to one wallet only.
 * A wallet a player adds or changes is marked unread (mark 1) until the back office reads it.
 */
@Service
public class BallWalletServiceImpl extends ServiceImpl<BallWalletMapper, BallWallet> implements IBallWalletService {

    @Override
    public BallWallet findByPlayerId(Long playerId, String type) {
        QueryWrapper<BallWallet> query = new QueryWrapper<>();
        query.eq("player_id", playerId);
        query.eq("type", type);
        query.orderByDesc("id");
        query.last("limit 1");
        return getOne(query, false);
    }

    @Override
    public BallWallet findByTypeAndAddr(String type, String address) {
        QueryWrapper<BallWallet> query = new QueryWrapper<>();
        query.eq("type", type);
        query.eq("address", address);
        query.last("limit 1");
        return getOne(query, false);
    }

    @Override
    public List<BallWallet> findByPlayerId(Long playerId) {
        QueryWrapper<BallWallet> query = new QueryWrapper<>();
        query.eq("player_id", playerId);
        query.orderByDesc("id");
        return list(query);
    }

    @Override
    public BaseResponse insert(BallPlayer player, WalletRequest s) {
        String address = StringUtils.trim(s.getAddress());
        if (StringUtils.isBlank(s.getType()) || StringUtils.isBlank(address)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("address", "addressIsEmpty"));
        }
        if (findByPlayerId(player.getId(), s.getType()) != null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("type", "walletExist"));
        }
        if (findByTypeAndAddr(s.getType(), address) != null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("address", "addressExist"));
        }
        long now = System.currentTimeMillis();
        // New player wallets start enabled (status 1) and unread (mark 1) so the back office sees
        // them.
        BallWallet wallet = BallWallet.builder()
                .playerId(player.getId())
                .playerName(player.getUsername())
                .type(s.getType())
                .address(address)
                .status(1)
                .mark(1)
                .build();
        wallet.setCreatedAt(now);
        wallet.setUpdatedAt(now);
        save(wallet);
        return BaseResponse.successWithData(wallet);
    }

    @Override
    public BaseResponse edit(BallPlayer player, WalletRequest e) {
        // A missing id, an unknown id or another player's wallet all give the same walletNotExist
        // answer, so ownership is not revealed.
        BallWallet db = e.getId() == null ? null : getById(e.getId());
        if (db == null || !db.getPlayerId().equals(player.getId())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("id", "walletNotExist"));
        }
        // Blank request fields keep the stored values, so a request may change only the type or
        // only the address.
        String type = StringUtils.isBlank(e.getType()) ? db.getType() : e.getType();
        String address = StringUtils.isBlank(e.getAddress()) ? db.getAddress() : e.getAddress().trim();
        // The conflict checks skip the wallet being edited, so saving it unchanged passes both.
        BallWallet held = findByPlayerId(player.getId(), type);
        if (held != null && !held.getId().equals(db.getId())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("type", "walletExist"));
        }
        BallWallet same = findByTypeAndAddr(type, address);
        if (same != null && !same.getId().equals(db.getId())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("address", "addressExist"));
        }
        // Any successful player edit marks the wallet unread again.
        BallWallet edit = BallWallet.builder().type(type).address(address).mark(1).build();
        edit.setId(db.getId());
        edit.setUpdatedAt(System.currentTimeMillis());
        updateById(edit);
        return BaseResponse.SUCCESS;
    }

    @Override
    public BallWallet findById(Long id) {
        if (id == null) {
            return null;
        }
        return getById(id);
    }

    @Override
    public BaseResponse del(BallPlayer player, SimCurrencyDelRequest d) {
        BallWallet db = d.getId() == null ? null : getById(d.getId());
        if (db == null || !db.getPlayerId().equals(player.getId())) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("id", "walletNotExist"));
        }
        removeById(db.getId());
        return BaseResponse.SUCCESS;
    }

    @Override
    public SearchResponse<BallWallet> search(BallWallet o, Integer pageNum, Integer pageSize) {
        QueryWrapper<BallWallet> query = new QueryWrapper<>();
        if (o.getPlayerId() != null) {
            query.eq("player_id", o.getPlayerId());
        }
        if (!StringUtils.isBlank(o.getPlayerName())) {
            query.eq("player_name", o.getPlayerName());
        }
        if (!StringUtils.isBlank(o.getType())) {
            query.eq("type", o.getType());
        }
        if (!StringUtils.isBlank(o.getAddress())) {
            query.eq("address", o.getAddress());
        }
        if (o.getStatus() != null) {
            query.eq("status", o.getStatus());
        }
        if (o.getMark() != null) {
            query.eq("mark", o.getMark());
        }
        query.orderByDesc("id");
        IPage<BallWallet> pages = page(new Page<>(pageNum, pageSize), query);
        SearchResponse<BallWallet> response = new SearchResponse<>();
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public BaseResponse edit(BallWallet o) {
        if (check(o)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("address", "addressExist"));
        }
        long now = System.currentTimeMillis();
        o.setUpdatedAt(now);
        if (o.getId() == null) {
            o.setCreatedAt(now);
            if (o.getStatus() == null) {
                o.setStatus(1);
            }
            if (o.getMark() == null) {
                o.setMark(0);
            }
            save(o);
        } else {
            updateById(o);
        }
        return BaseResponse.SUCCESS;
    }

    @Override
    public Boolean status(BallWallet o) {
        BallWallet edit = BallWallet.builder().status(o.getStatus()).build();
        edit.setId(o.getId());
        edit.setUpdatedAt(System.currentTimeMillis());
        return updateById(edit);
    }

    /**
     * True when another wallet already holds this type and address.
     */
    @Override
    public Boolean check(BallWallet o) {
        // Blank type or address reports no conflict, so the caller goes on to save.
        if (StringUtils.isBlank(o.getType()) || StringUtils.isBlank(o.getAddress())) {
            return false;
        }
        QueryWrapper<BallWallet> query = new QueryWrapper<>();
        query.eq("type", o.getType());
        query.eq("address", o.getAddress());
        // The row's own id is excluded, so an update that keeps its address is not seen as a
        // duplicate.
        if (o.getId() != null) {
            query.ne("id", o.getId());
        }
        return count(query) > 0;
    }

    @Override
    public List<String> getWalletTypes() {
        QueryWrapper<BallWallet> query = new QueryWrapper<>();
        // listObjs returns the first selected column of each row, here every distinct type; null
        // types are dropped.
        query.select("distinct type");
        query.orderByAsc("type");
        List<String> types = new ArrayList<>();
        for (Object item : listObjs(query)) {
            if (item != null) {
                types.add(item.toString());
            }
        }
        return types;
    }

    /**
     * Flips the row between unread (1) and read (0) and records the admin who did it.
     */
    @Override
    public BaseResponse removeMark(Long id, BallAdmin a) {
        // Example: mark 1 becomes 0, while 0 or null becomes 1. With a null admin, operUser is
        // left null.
        BallWallet db = id == null ? null : getById(id);
        if (db == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("id", "walletNotExist"));
        }
        BallWallet edit = BallWallet.builder()
                .mark(Integer.valueOf(1).equals(db.getMark()) ? 0 : 1)
                .operUser(a == null ? null : a.getUsername())
                .build();
        edit.setId(id);
        edit.setUpdatedAt(System.currentTimeMillis());
        updateById(edit);
        return BaseResponse.SUCCESS;
    }
}
