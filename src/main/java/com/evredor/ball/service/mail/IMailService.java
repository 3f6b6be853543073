/*
 * Sends verification mails to players or addresses, checks and clears codes, supports password
 * change by mail without login, lists addresses and validates a mail setting with a code.
 */
package com.evredor.ball.service.mail;

import com.evredor.ball.bean.dao.BallMailConfig;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.api.PayParamBackDto;
import com.evredor.ball.bean.dto.req.player.PlayerChangePwdMailRequest;
import com.evredor.ball.bean.dto.req.player.PlayerEmailChangePwdRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import java.util.List;

public interface IMailService {

    /**
     * Overloaded three ways: by player, by address and type, and by player with a given random
     * value.
     */
    BaseResponse sendMail(BallPlayer player);


    BaseResponse sendMail(String to, String type);

    List<String> mailList();

    BaseResponse checkCode(BallPlayer player, String code);

    void clearCode(BallPlayer player);

    /***
     * 发送邮箱验证码
     * @param changePwdRequest
     * @return
     */
    BaseResponse sendMailNotLogin(PlayerChangePwdMailRequest changePwdRequest);

    /***
     * 通过邮箱修改密码
     * @param request
     * @return
     */
    BaseResponse emailChangePwd(PlayerEmailChangePwdRequest request);

    PayParamBackDto validMail(BallMailConfig payConfig, String code);

    void sendMail(BallPlayer player, String random);
}
