/*
 * Declares the service contract for withdrawal risk records. Extending MyBatis-Plus IService
 * brings in the generic save, query and update operations on BallWithdrawalRisk. Besides paged
 * search, lookup, insert and edit, it declares the withdrawalRisk, secure and insert variants,
 * which answer with a BaseResponse, an int or nothing. A pair of methods saves and reads a
 * BallWithdrawalPhone for a player.
 */
package com.evredor.ball.service.admin;

import com.baomidou.mybatisplus.extension.service.IService;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallWithdrawalPhone;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.bean.dto.req.player.RiskSecure2Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure4Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure5Request;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;

import java.util.List;
import java.util.Map;

public interface IBallWithdrawalRiskService extends IService<BallWithdrawalRisk> {
    SearchResponse<BallWithdrawalRisk> search(BallWithdrawalRisk queryParam, Integer pageNo, Integer pageSize);

    /**
     * Takes the same filter and paging arguments as search but yields a bare List, so callers get
     * no page number or totals.
     */
    List<BallWithdrawalRisk> search2(BallWithdrawalRisk queryParam, Integer pageNo, Integer pageSize);

    BallWithdrawalRisk findById(Long id);

    BallWithdrawalRisk insert(BallWithdrawalRisk agent);

    Boolean edit(BallWithdrawalRisk agent);

    void withdrawalRisk(Long withdrawalId, String remark);

    /**
     * Unlike withdrawalRisk, this variant takes the player and a String-keyed map and gives back
     * an int.
     */
    int withdrawalRisk2(BallPlayer player, Map<String, Object> oldMap);

    //返回需要显示的地址
    BaseResponse secure1(BallPlayer player, String operate);

    BaseResponse secure2(BallWithdrawalRisk queryParam, RiskSecure2Request riskSecure2Request);

    BaseResponse secure3(BallWithdrawalRisk queryParam, String phone, String code);

    BaseResponse secure4(BallWithdrawalRisk queryParam, RiskSecure4Request riskSecure4Request);

    BaseResponse secure5(BallPlayer player);

    BaseResponse secure6(BallWithdrawalRisk queryParam, RiskSecure5Request riskSecure5Request);

    BaseResponse secure(BallWithdrawalRisk queryParam);

    BaseResponse insertAdmin(BallWithdrawalRisk queryParam, BallPlayer player);

    BaseResponse insertProxy(Long id, Integer type);

    void secure3ing(Long id, Integer isNew);

    //设置playerId，假设为修改，reqId是否获取短信的ID，safe是否用户点击更换手机号
    BallWithdrawalPhone withdrawalPhoneSave(Long playerId, String phone, boolean reqId, boolean safe);

    /**
     * Here reqId is a String used for the lookup, whereas withdrawalPhoneSave takes reqId as a
     * boolean flag.
     */
    BallWithdrawalPhone getWithdrawalPhone(Long playerId, String reqId);

    BaseResponse withdrawalPhoneToSafe(Long id, String code);

    void version550();
}
