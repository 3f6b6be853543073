/*
 * Sends one-time verification codes by email, checks them, and also sends plain notification mail.
 * A code request passes several gates in order: the address, the hold switch, the daily count, any
 * code already cached, and an optional remote validity check. It then goes to the provider chosen
 * by apiType. A successful send caches the code in Redis under keys built from the player id and
 * bumps that id's daily counter. checkCode, clearCode and emailChangePwd read and consume those
 * keys. When someConfig.getApiSwitch() is non-null, no real mail is sent and the code is handed
 * back in the response.
 */
package com.evredor.ball.service.mail.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.bean.dao.BallLoggerMail;
import com.evredor.ball.bean.dao.BallMailConfig;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerInvalidMail;
import com.evredor.ball.bean.dto.api.PayParamBackDto;
import com.evredor.ball.bean.dto.req.player.PlayerChangePwdMailRequest;
import com.evredor.ball.bean.dto.req.player.PlayerEmailChangePwdRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.admin.PlayerSmsCodeDTO;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.mail.IBallLoggerMailService;
import com.evredor.ball.service.mail.IBallMailConfigService;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.service.player.IBallPlayerInvalidMailService;
import com.evredor.ball.utils.AliMailUtil;
import com.evredor.ball.utils.HttpUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisKeyManager;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.VerifyCodeUtils;
import com.evredor.ball.utils.mail.TxSampleMail;
import com.evredor.ball.utils.mail.TxSendMailReq;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailServiceImpl implements IMailService {
    /**
     * A named logger rather than one tied to this class, so these lines go wherever the "API_LOG"
     * logger is configured to write.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");
    @Autowired
    SomeConfig someConfig;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallLoggerMailService loggerMailService;
    @Autowired
    IBallMailConfigService mailConfigService;
    @Autowired
    private IBasePlayerService basePlayerService;
    @Autowired
    private IBallPlayerService ballPlayerService;
    @Autowired
    private RedisKeyManager redisKeyManager;
    @Autowired
    AuthPlayerService authService;
    @Resource
    IBallPlayerInvalidMailService invalidMailService;

    @Override
    public BaseResponse sendMail(BallPlayer player) {
        if (StringUtils.isBlank(player.getEmail())) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "emailNotExists"));
        }
        BallMailConfig mailConfig = mailConfigService.getApiConfig();
        if (mailConfig.getUnhold() == 1) {
            return BaseResponse.failedWithMsg(107,
                    StringUtils.isBlank(mailConfig.getUnholdMessage()) ? "invalid" : mailConfig.getUnholdMessage());
        }

        // 验证码是否超过最大次数
        String maxSmsKey = "player_mail_code_count:" + player.getId();
        // This counter is incremented only after a real send succeeds (in sendMail1/sendMail2), so
        // failed attempts do not use up the daily allowance.
        Object o = redisUtil.get(maxSmsKey);
        if (smsIsMax(o, mailConfig)) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "maxDaySms"));
        }

        // 验证码
        String key = "ball_player_mail_code:" + player.getId();
        // A cached code means one was sent within the last interval, so nothing new is mailed and
        // hasSend 1 tells the caller to reuse it. In test mode the cached code itself is returned
        // as well.
        Object cacheCode = redisUtil.get(key);
        if (cacheCode != null) {
            if (someConfig.getApiSwitch() != null) {
                Map<String, Object> data = MapUtil.newMap("code", cacheCode);
                data.put("hasSend", 1);
                return BaseResponse.successWithData(data);
            }
            return BaseResponse.successWithData(MapUtil.newMap("hasSend", 1));
        }
        //此邮箱是否有效
        if (mailConfig.getValidEmail() == 1 && !StringUtils.isBlank(mailConfig.getValidUrl())
                && !StringUtils.isBlank(mailConfig.getSecretKey())) {
            // An address already recorded as invalid is rejected here without calling the remote
            // checker again.
            BallPlayerInvalidMail byEmail = invalidMailService.findByEmail(player.getEmail());
            if (byEmail != null) {
                return BaseResponse.failedWithData(103,
                        ResponseMessageUtil.responseMessage("", "emailInvalid"));
            }
            // validMail sets code 0 only for a definite invalid verdict. Storing the address here
            // makes later requests stop at findByEmail.
            PayParamBackDto b = validMail(mailConfig, player.getEmail());
            if (b.getCode() == 0) {
                BallPlayerInvalidMail save = BallPlayerInvalidMail.builder().email(player.getEmail())
                        .playerId(player.getId()).playerName(player.getUsername()).res(b.getMsg()).build();
                save.setCreatedAt(System.currentTimeMillis());
                invalidMailService.insert(save);
                return BaseResponse.failedWithData(103,
                        ResponseMessageUtil.responseMessage("", "emailInvalid"));
            }
        }
        // cacheCode is always null at this point, because a non-null value returned above, so both
        // senders generate a fresh code. Any apiType other than 1 or 2 gets the same 107 answer as
        // the hold switch.
        if (mailConfig.getApiType() == 1) {
            return sendMail1(key, player, mailConfig, cacheCode);
        } else if (mailConfig.getApiType() == 2) {
            return sendMail2(key, player, mailConfig, cacheCode);
        } else {
            return BaseResponse.failedWithMsg(107,
                    StringUtils.isBlank(mailConfig.getUnholdMessage()) ? "invalid" : mailConfig.getUnholdMessage());
        }
    }

    @Override
    public BaseResponse sendMail(String mail,String username) {
        BallPlayer player =BallPlayer.builder().email(mail).username(username).build();
        player.setId((long)mail.hashCode());
        return sendMail(player);
    }

    /**
     * MessageFormat fills {0} in the configured text with the code. For example, "Your code is
     * {0}" with code "ab12" gives "Your code is ab12". Single quotes in the template must be
     * doubled, or MessageFormat treats them as quoting.
     */
    private BaseResponse sendMail2(String key, BallPlayer player, BallMailConfig mailConfig, Object cacheCode) {
        String code = null;
        if (cacheCode != null) {
            code = cacheCode.toString();
        } else {
            code = VerifyCodeUtils.generateVerifyCode(4);
        }
        String format = MessageFormat.format(mailConfig.getText(), code);
        // Test mode still caches the code, so checkCode works, and returns it in the message. No
        // mail is sent and no log row is written.
        if (someConfig.getApiSwitch() != null) {
            //增加次数
            redisUtil.incr("player_phone_sms_count:" + player.getId(), 1);

            apiLog.info("发送tx邮件{},{},{}", player.getEmail(), code, format);
            // 验证码缓存
            redisCache(key, player, mailConfig, code);
            return BaseResponse.successWithMsg(code);
        }
        int sendSucc = 0;
        String errMsg = "";
        TxSendMailReq req = TxSendMailReq.builder().content(format)
                .host(mailConfig.getTxHost()).port(mailConfig.getTxPort())
                .sender(mailConfig.getTxSender()).subject(mailConfig.getTxSubject())
                .toMail(player.getEmail())
                .senderName(mailConfig.getTxSenderName()).sendPwd(mailConfig.getTxSendPwd())
                .build();
        try {
            TxSampleMail.sendMail(req);
            sendSucc = 1;
        } catch (UnsupportedEncodingException | MessagingException e) {
            // The exception text is turned back into bytes as ISO-8859-1 and read as UTF-8, so
            // text that was decoded as Latin-1 shows up in the log as readable UTF-8.
            errMsg = new String(e.getMessage().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        // A log row is written for both success and failure, with status 1 or 0. If the request
        // cannot be turned into JSON, the row is skipped silently.
        try {
            loggerMailService.insert(BallLoggerMail.builder()
                    .createdAt(System.currentTimeMillis()).email(player.getEmail())
                    .playerName(player.getUsername())
                    .request(JsonUtil.toJson(req)).response(errMsg)
                    .mailName("tx").status(sendSucc).build());
        } catch (JsonProcessingException e) {
        }
        // The counter and the cache change only after a successful send, so a failed send leaves
        // no code that checkCode would accept.
        if (sendSucc == 1) {
            //增加次数
            redisUtil.incr("player_mail_code_count:" + player.getId(), 1);

            // 验证码缓存
            redisCache(key, player, mailConfig, code);
            return BaseResponse.successWithData(MapUtil.newMap("hasSend", 0));
        }
        return BaseResponse.failedWithMsg(107,
                StringUtils.isBlank(mailConfig.getUnholdMessage()) ? "invalid" : mailConfig.getUnholdMessage());
    }

    /**
     * Same flow as sendMail2, but the mail goes through AliMailUtil with the settings packed into
     * a string map, and success is judged by the returned response code.
     */
    private BaseResponse sendMail1(String key, BallPlayer player, BallMailConfig mailConfig, Object cacheCode) {
        String code = null;
        if (cacheCode != null) {
            code = cacheCode.toString();
        } else {
            code = VerifyCodeUtils.generateVerifyCode(4);
        }
        String format = MessageFormat.format(mailConfig.getText(), code);
        if (someConfig.getApiSwitch() != null) {
            //增加次数
            redisUtil.incr("player_phone_sms_count:" + player.getId(), 1);

            apiLog.info("发送ali邮件{},{},{}", player.getEmail(), code, format);
            // 验证码缓存
            redisCache(key, player, mailConfig, code);
            return BaseResponse.successWithMsg(code);
        }
        BaseResponse result = null;
        int sendSucc = 0;

        Map<String, String> data = new HashMap<>();
        try {
            data.put("regionId", mailConfig.getRegionId());
            data.put("endPoint", mailConfig.getEndPoint());
            data.put("accountName", mailConfig.getAccountName());
            data.put("toAddr", player.getEmail());
            data.put("subject", mailConfig.getSubject());
            data.put("text", format);

            apiLog.info("发送ali邮件{},{},{},{}", player.getEmail(), code, format, data);
            // Any exception from the call, including a null result being read below, is caught,
            // and the request falls through to the 107 failure.
            result = AliMailUtil.sendMail(mailConfig.getAppid(), mailConfig.getSecret(), data);
            apiLog.info("ali邮件响应{}:{}:{}:{}", player.getEmail(), code, format, result);
            // sendSucc is set before the return, and the finally block still runs after it, so the
            // log row records status 1 for this path.
            if (result.getCode().equals(200)) {
                //增加次数
                redisUtil.incr("player_mail_code_count:" + player.getId(), 1);
                sendSucc = 1;
                // 验证码缓存
                redisCache(key, player, mailConfig, code);
                return BaseResponse.successWithData(MapUtil.newMap("hasSend", 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                loggerMailService.insert(BallLoggerMail.builder()
                        .createdAt(System.currentTimeMillis()).email(player.getEmail())
                        .playerName(player.getUsername())
                        .request(JsonUtil.toJson(data)).response(result != null ? result.getMsg() : null)
                        .mailName("ali").status(sendSucc).build());
            } catch (JsonProcessingException e) {
            }
        }

        return BaseResponse.failedWithMsg(107,
                StringUtils.isBlank(mailConfig.getUnholdMessage()) ? "invalid" : mailConfig.getUnholdMessage());
    }


    /**
     * All three keys get the same lifetime. The first expression reduces exactly in long
     * arithmetic: 60*1000*m/1000 = 60*m, so minInterval 2 gives 120, matching the other two. The
     * code key is what checkCode compares against. The ":to" key ties the code to the address it
     * went to. The list key feeds mailList.
     */
    private void redisCache(String key, BallPlayer player, BallMailConfig mailConfig, String code) {
        redisUtil.set(key, code, 60 * 1000L * mailConfig.getMinInterval() / 1000);
        redisUtil.set(key + ":to", player.getEmail(), 60L * mailConfig.getMinInterval());

        redisUtil.set("ball_player_mail_code_List:" + player.getId(),
                PlayerSmsCodeDTO.builder().code(code).
                        sendTime(System.currentTimeMillis()).
                        username(player.getUsername()).phone(player.getEmail())
                        .build().toString(),
                60L * mailConfig.getMinInterval());

    }

    @Override
    public List<String> mailList() {
        // Returns the stored DTO strings for every player whose list key has not yet expired, in
        // the order redisUtil.keys gives them.
        List<String> keys = redisUtil.keys("ball_player_mail_code_List:*");
        List<String> list = new ArrayList<>();
        for (String key : keys) {
            Object o = redisUtil.get(key);
            list.add(o.toString());
        }
        return list;
    }

    @Override
    public BaseResponse checkCode(BallPlayer player, String code) {
        String key = "ball_player_mail_code:" + player.getId();
        Object cacheCode = redisUtil.get(key);
        if (cacheCode == null) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "phoneCodeTimeout"));
        }

        if (!cacheCode.equals(code)) {
            // five wrong tries drop the code, so a new one has to be sent
            String wrongKey = key + ":wrong:" + cacheCode;
            long wrong = redisUtil.incr(wrongKey, 1);
            redisUtil.expire(wrongKey, redisUtil.getExpire(key));
            if (wrong >= 5) {
                redisUtil.del(key);
            }
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "phoneCodeError"));
        }
        // the code proves only the address it was sent to
        if (!StringUtils.isBlank(player.getEmail()) && !player.getEmail().equals(redisUtil.get(key + ":to"))) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "phoneCodeError"));
        }

        return BaseResponse.SUCCESS;
    }

    @Override
    public void clearCode(BallPlayer player) {
        // With useOnce other than 1, a verified code stays usable until it expires. Only the code
        // and list keys are deleted; the ":to" and wrong-count keys are left to expire on their
        // own.
        BallMailConfig apiConfig = mailConfigService.getApiConfig();
        if (apiConfig.getUseOnce() == 1) {
            String key = "ball_player_mail_code:" + player.getId();
            String key2 = "ball_player_mail_code_List:" + player.getId();
            redisUtil.del(key);
            redisUtil.del(key2);
        }

    }

    @Override
    public BaseResponse sendMailNotLogin(PlayerChangePwdMailRequest bindPhoneCodeRequest) {

        BallPlayer ballPlayer = basePlayerService.findByUsername(bindPhoneCodeRequest.getUsername());
        if (ballPlayer == null) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "usernameNotExist"));
        }

        if (!bindPhoneCodeRequest.getEmail().equals(ballPlayer.getEmail())) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "emailNotMatchPhone"));
        }
        BaseResponse response = sendMail(ballPlayer);
        return response;
    }

    @Override
    public BaseResponse emailChangePwd(PlayerEmailChangePwdRequest phoneChangePwdRequest) {
        if (!phoneChangePwdRequest.getNewPwd().equals(phoneChangePwdRequest.getTwicePwd())) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "confirmedError"));
        }

        BallPlayer ballPlayer = basePlayerService.findByUsername(phoneChangePwdRequest.getUsername());
        if (ballPlayer == null) {
            return BaseResponse.failedWithData(103,
                    ResponseMessageUtil.responseMessage("", "emailChangePwdError"));
        }

        BaseResponse response = checkCode(ballPlayer, phoneChangePwdRequest.getCode());
        if (!response.getCode().equals(200)) {
            return response;
        }

        // The update object carries only the id and the new hash from PasswordUtil.genPasswordMd5.
        BallPlayer edit = BallPlayer.builder().password(PasswordUtil.genPasswordMd5(phoneChangePwdRequest.getNewPwd())).build();
        edit.setId(ballPlayer.getId());
        boolean b = ballPlayerService.editOnly(edit);
        // Player cache keys are cleaned up through the shared helper, which is also given whether
        // the update succeeded.
        PlayerServiceImpl.deletePlayerKeys(ballPlayer, b, redisKeyManager);
        if (b) {
            // After a successful change, the stored auth is cleared, the code key is registered
            // with redisKeyManager, and the code is removed when useOnce is on.
            authService.clearAuth(ballPlayer);

            redisKeyManager.addKey("ball_player_mail_code:" + ballPlayer.getId());
            clearCode(ballPlayer);
        }

        return b ? BaseResponse.SUCCESS
                : BaseResponse.failedWithData(103,
                ResponseMessageUtil.responseMessage("", "emailChangePwdError"));
    }

    @Override
    public PayParamBackDto validMail(BallMailConfig config, String email) {
        PayParamBackDto res = new PayParamBackDto();
        res.setCode(1);
        if (someConfig.getApiSwitch() != null) {
            return res;
        }
        try {
            String s = HttpUtil.doGet(config.getValidUrl()+"?email=" + URLEncoder.encode(String.valueOf(email), "UTF-8") + "&api_key=" +
                    config.getSecretKey() + "&ip_address=", null);
            res.setMsg(s);
            apiLog.info("email valid:{}", s);
            Map data = JsonUtil.fromJson(s, Map.class);
            if (data.get("status") != null) {
                Object status = data.get("status");
                if ("invalid".equals(status) || "do_not_mail".equals(status)) {
                    res.setCode(0);
                }
            }
        } catch (Exception e) {
            res.setMsg(e.getMessage());
        }
        return res;
    }

    @Override
    public void sendMail(BallPlayer player, String text) {
        BallMailConfig mailConfig = mailConfigService.getApiConfig();
        if (mailConfig.getUnhold() == 1) {
            return;
        }
        if (someConfig.getApiSwitch() != null) {
            return;
        }
        //此邮箱是否有效
        if (mailConfig.getValidEmail() == 1 && !StringUtils.isBlank(mailConfig.getValidUrl())
                && !StringUtils.isBlank(mailConfig.getSecretKey())) {
            BallPlayerInvalidMail byEmail = invalidMailService.findByEmail(player.getEmail());
            if (byEmail != null) {
                return;
            }
            PayParamBackDto b = validMail(mailConfig, player.getEmail());
            if (b.getCode() == 0) {
                BallPlayerInvalidMail save = BallPlayerInvalidMail.builder().email(player.getEmail())
                        .playerId(player.getId()).playerName(player.getUsername()).res(b.getMsg()).build();
                save.setCreatedAt(System.currentTimeMillis());
                invalidMailService.insert(save);
                return;
            }
        }

        if (mailConfig.getApiType() == 1) {
            sendMail1Text(text, player, mailConfig);
        } else if (mailConfig.getApiType() == 2) {
            sendMail2Text(text, player, mailConfig);
        }
    }

    /**
     * The real-send part of sendMail2 with the caller's text as the body. A failure shows only in
     * the log row's status and response.
     */
    private void sendMail2Text(String text, BallPlayer player, BallMailConfig mailConfig) {
        int sendSucc = 0;
        String errMsg = "";
        TxSendMailReq req = TxSendMailReq.builder().content(text)
                .host(mailConfig.getTxHost()).port(mailConfig.getTxPort())
                .sender(mailConfig.getTxSender()).subject(mailConfig.getTxSubject())
                .toMail(player.getEmail())
                .senderName(mailConfig.getTxSenderName()).sendPwd(mailConfig.getTxSendPwd())
                .build();
        try {
            TxSampleMail.sendMail(req);
            sendSucc = 1;
        } catch (UnsupportedEncodingException | MessagingException e) {
            errMsg = new String(e.getMessage().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        try {
            loggerMailService.insert(BallLoggerMail.builder()
                    .createdAt(System.currentTimeMillis()).email(player.getEmail())
                    .playerName(player.getUsername())
                    .request(JsonUtil.toJson(req)).response(errMsg)
                    .mailName("tx").status(sendSucc).build());
        } catch (JsonProcessingException e) {
        }
    }

    /**
     * The provider response is only written to the API log and the mail log; nothing here inspects
     * its code.
     */
    private void sendMail1Text(String text, BallPlayer player, BallMailConfig mailConfig) {
        BaseResponse result = null;
        int sendSucc = 0;
        Map<String, String> data = new HashMap<>();
        try {
            data.put("regionId", mailConfig.getRegionId());
            data.put("endPoint", mailConfig.getEndPoint());
            data.put("accountName", mailConfig.getAccountName());
            data.put("toAddr", player.getEmail());
            data.put("subject", mailConfig.getSubject());
            data.put("text", text);
            apiLog.info("下单:发送ali邮件{},{}", player.getEmail(), data);

            result = AliMailUtil.sendMail(mailConfig.getAppid(), mailConfig.getSecret(), data);
            apiLog.info("下单:ali邮件响应{}:{}", player.getEmail(), result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                loggerMailService.insert(BallLoggerMail.builder()
                        .createdAt(System.currentTimeMillis()).email(player.getEmail())
                        .playerName(player.getUsername())
                        .request(JsonUtil.toJson(data)).response(result != null ? result.getMsg() : null)
                        .mailName("ali").status(sendSucc).build());
            } catch (JsonProcessingException e) {
            }
        }
    }

    /**
     * No counter yet (null) means no sends today, so this returns false. Otherwise the stored
     * value is parsed as an int, and the limit is reached once it equals dayMax. For example, with
     * dayMax 5, a stored "5" blocks the request and "4" allows it.
     */
    private boolean smsIsMax(Object o, BallMailConfig mailConfig) {
        if (o != null) {
            int i = Integer.parseInt(o.toString());
            if (i >= mailConfig.getDayMax()) {
                return true;
            }
        }
        return false;
    }
}
