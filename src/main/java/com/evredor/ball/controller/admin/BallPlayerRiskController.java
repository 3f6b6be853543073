/*
 * Admin endpoints for risky-withdrawal records: paged search, a per-record secure check,
 * spreadsheet export, editing of review flags, manual adding, and reading the abnormal-withdrawal
 * rule list from system config. The search, export and add handlers restrict an admin whose role
 * id is not 1 and whose playerName is not "all" to the player named by playerName. Search and
 * export do this by setting topId on the query, falling back to 0 when no player matches. Add
 * instead refuses with an error and passes the found player to the service.
 */
package com.evredor.ball.controller.admin;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.bean.dto.model.AbnormalWiConfigDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.PoiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 风险提款
 *
 */
@RestController
@RequestMapping("/ball/player/risk")
@MainOper("风险会员管理")
public class BallPlayerRiskController {

    @Resource
    IBallWithdrawalRiskService withdrawalRiskService;

    @Resource
    private IBallSystemConfigService systemConfigService;

    @Resource
    private BallAdminService adminService;

    @Resource
    IBasePlayerService basePlayerService;

    @Resource
    private PoiUtil poiUtil;

    /**
     * 风险会员查询
     *
     * @return
     */
    @PostMapping(value = "")
    public Object index(BallWithdrawalRisk query,
                        @RequestParam(defaultValue = "1") Integer pageNo,
                        @RequestParam(defaultValue = "20") Integer pageSize,
                        HttpServletRequest request) {

        BallAdmin admin = adminService.getCurrentUser(request.getHeader("token"));
        // Role 1 and the playerName value "all" both skip the restriction. For example, an admin
        // with role 3 and playerName "agent7" gets topId set to agent7's player id, while a blank
        // or unknown name gets topId 0.
        if (admin.getRoleId() != 1 && !"all".equals(admin.getPlayerName())) {
            if (StringUtils.isNotBlank(admin.getPlayerName())) {
                BallPlayer player = basePlayerService.findByUsername(admin.getPlayerName());
                if (player != null) {
                    query.setTopId(player.getId());
                } else {
                    // An unknown name still gets a topId, so no restricted admin reaches the
                    // search with topId left as the client sent it.
                    query.setTopId(0l);
                }
            } else {
                query.setTopId(0l);
            }
        }

        // For restricted admins the query reaches the service with topId overwritten, replacing
        // any topId bound from the request.
        SearchResponse<BallWithdrawalRisk> search = withdrawalRiskService.search(query, pageNo, pageSize);

        return BaseResponse.successWithData(search);
    }

    /**
     * This is the same path as the paged search but uses GET; it passes the bound record to the
     * service's secure call and returns that response directly.
     */
    @GetMapping(value = "")
    public Object index(BallWithdrawalRisk query) {
        BaseResponse search = withdrawalRiskService.secure(query);
        return search;
    }

    /**
     * 导出
     *
     * @return
     */
    @PutMapping(value = "")
    public Object export(BallWithdrawalRisk query, HttpServletRequest request) {
        BallAdmin admin = adminService.getCurrentUser(request.getHeader("token"));
        // The scoping repeats index exactly, so the export applies the same topId the search
        // would.
        if (admin.getRoleId() != 1 && !"all".equals(admin.getPlayerName())) {
            if (StringUtils.isNotBlank(admin.getPlayerName())) {
                BallPlayer player = basePlayerService.findByUsername(admin.getPlayerName());
                if (player != null) {
                    query.setTopId(player.getId());
                } else {
                    query.setTopId(0l);
                }
            } else {
                query.setTopId(0l);
            }
        }
        // The export helper builds the response itself, and its result is returned unwrapped.
        BaseResponse res = poiUtil.exportRisk(query);
        return res;
    }

    @GetMapping(value = "edit")
    public Object getConfig() {
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        AbnormalWiConfigDto abnormalWiConfig = null;
        // list starts empty, so if fromJson throws IOException the trace is printed and an empty
        // array is still returned as success.
        List<AbnormalWiConfigDto.AbnormalItem> list = new ArrayList<>();
        try {
            abnormalWiConfig = JsonUtil.fromJson(systemConfig.getAbnormalWiConfig(), AbnormalWiConfigDto.class);
            list = abnormalWiConfig.getList2();
            // The client receives list2 in reverse of its stored order; for example, stored [a, b,
            // c] is returned as [c, b, a].
            Collections.reverse(list);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return BaseResponse.successWithData(list);
    }


    @PostMapping(value = "edit")
    public Object indexEdit(@RequestBody BallWithdrawalRisk withdrawalRisk) {

        // Only the id, others, the six secure flags and faceId are copied into a fresh object, so
        // no other field in the body is passed to edit.
        BallWithdrawalRisk edit = BallWithdrawalRisk.builder().id(withdrawalRisk.getId())
                .others(withdrawalRisk.getOthers())
                .secure1(withdrawalRisk.getSecure1())
                .secure2(withdrawalRisk.getSecure2())
                .secure3(withdrawalRisk.getSecure3())
                .secure4(withdrawalRisk.getSecure4())
                .secure5(withdrawalRisk.getSecure5())
                .secure6(withdrawalRisk.getSecure6())
                .faceId(withdrawalRisk.getFaceId())
                .build();

        // A secure6 of 0 sets the face image, video and video-read fields to empty strings, so
        // edit receives them as empty values rather than leaving them unset.
        if (withdrawalRisk.getSecure6() == 0) {
            edit.setFaceImg2("");
            edit.setFaceVideo("");
            edit.setFaceVideoRead("");
        }
        // In the same way, a secure2 of 0 empties the identity images.
        if (withdrawalRisk.getSecure2() == 0) {
            edit.setIdentityImgs("");
        }

        // The handler does not read the edit result and answers SUCCESS once edit returns.
        withdrawalRiskService.edit(edit);
        return BaseResponse.SUCCESS;
    }

    @PostMapping(value = "add")
    public Object indexAdd(@RequestBody BallWithdrawalRisk withdrawalRisk, HttpServletRequest request) {
        BallAdmin admin = adminService.getCurrentUser(request.getHeader("token"));
        BallPlayer player = null;
        // For restricted admins, a blank playerName or one with no matching player fails with "get
        // user error" before anything is inserted.
        if (admin.getRoleId() != 1 && !"all".equals(admin.getPlayerName())) {
            if (StringUtils.isBlank(admin.getPlayerName())) {
                return BaseResponse.failedWithMsg("get user error");
            }
            player = basePlayerService.findByUsername(admin.getPlayerName());
            if (player == null) {
                return BaseResponse.failedWithMsg("get user error");
            }
        }

        // player stays null for role 1 or "all" admins, so insertAdmin receives null for them and
        // the looked-up player for everyone else.
        return withdrawalRiskService.insertAdmin(withdrawalRisk, player);
    }

}
