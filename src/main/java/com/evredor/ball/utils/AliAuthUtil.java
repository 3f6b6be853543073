/*
 * Runs the Alibaba Cloud international document-and-face verification flow, with init and check as
 * its two halves. init starts a KYC_GLOBAL transaction, stores the bizId, player id and token in
 * Redis under the returned transaction id with a 3600 expiry, and hands the H5 URL back to the
 * front end. check is driven by the provider callback. It needs the matching Redis entry, so init
 * must come first and the callback must arrive before that entry expires. It then queries the
 * result with the same bizId, saves the face and ID images under static.file, and passes them with
 * the extracted ID number to the withdrawal risk service.
 */
package com.evredor.ball.utils;

import com.aliyun.cloudauth_intl20220809.Client;
import com.aliyun.cloudauth_intl20220809.models.CheckResultRequest;
import com.aliyun.cloudauth_intl20220809.models.CheckResultResponse;
import com.aliyun.cloudauth_intl20220809.models.CheckResultResponseBody;
import com.aliyun.cloudauth_intl20220809.models.InitializeRequest;
import com.aliyun.cloudauth_intl20220809.models.InitializeResponse;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.bean.dto.api.ali.AliFaceSdk;
import com.evredor.ball.bean.dto.cb.AliKycCb;
import com.evredor.ball.bean.dto.req.player.RiskSecure3Request;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AliAuthUtil {
    /**
     * Writes to the shared logger named API_LOG, not to a class-named logger, so these entries
     * land with the other API traffic.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    RedisUtil redisUtil;
    @Resource
    IBallPlayerService ballPlayerService;

    @Resource
    IBasePlayerService basePlayerService;

    @Resource
    IBallWithdrawalRiskService withdrawalRiskService;

    @Value("${static.file}")
    private String staticFile;

    @Resource
    IBallSystemConfigService systemConfigService;

    public BaseResponse init(RiskSecure3Request riskSecure3Request, Long playerId, String token) throws Exception {
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        // Reads the key id, key secret, document type and callback URL from a JSON field of the
        // system config on every call, so config edits apply to the next verification without a
        // restart.
        AliFaceSdk aliFaceSdk = JsonUtil.fromJson(systemConfig.getAliFaceSdk(), AliFaceSdk.class);
        com.aliyun.teaopenapi.models.Config config = new com.aliyun.teaopenapi.models.Config();
        config.setAccessKeyId(aliFaceSdk.getAliKycKeyId());
        config.setAccessKeySecret(aliFaceSdk.getAliKycKeySecret());
        config.setEndpoint("cloudauth-intl.cn-hongkong.aliyuncs.com");
        config.setRegionId("cn-hongkong");
        //构造client
        Client client = new Client(config);
        // These three entries are what check later reads back from Redis; the keys bizId, playerId
        // and token must stay in step with the reads there.
        Map<String, String> data = new HashMap<>();
        //请保证merchantBizId在商户系统中的唯一性
        String bizId = UUIDUtil.getUUID();
        data.put("bizId", bizId);
        data.put("playerId", playerId.toString());
        data.put("token", token);
        InitializeRequest request = new InitializeRequest();
        request.setProductCode("KYC_GLOBAL");
        request.setMerchantBizId(bizId);
        //用户的uid在商户系统中的唯一标识
        request.setMerchantUserId(playerId.toString());
        //请保证该参数在商户系统端的有效性
        request.setMetaInfo(riskSecure3Request.getInfo());
        //证件类型，其中包括: 护照(P), 驾照国际版(D), 身份证(I)
        request.setDocType(aliFaceSdk.getAliKycDocType());
        //手动拍摄证件
        request.setDocScanMode("manual");
        //赋值returnUrl
        request.setReturnUrl(riskSecure3Request.getReturnUrl());
        // DOC_FACE asks the provider to verify both the identity document and a live face capture
        // in one transaction.
        request.setProductFlow("DOC_FACE");
        request.setCallbackUrl(aliFaceSdk.getAliKycCallback());
        //在设置回调token之前记录日志，避免token写入日志
        apiLog.info("ali face request:{}", JsonUtil.toJson(request));
        request.setCallbackToken(token);
        InitializeResponse response = client.initialize(request);
        Integer statusCode = response.getStatusCode();
        // Only an HTTP 200 proceeds; any other status falls through to the same 103 docFaceFail
        // response used for parse failures.
        if (statusCode == 200) {
            // Catches a missing body or result, so a malformed 200 response becomes the 103
            // failure instead of an exception to the caller.
            try {
                String code = response.getBody().getCode();
                String transactionId = response.getBody().getResult().getTransactionId();
                String transactionUrl = response.getBody().getResult().getTransactionUrl();
                apiLog.info("ali face:{}|{}|{}", code, transactionId, transactionUrl);
                //保存transactionId到redis，用于请求认证结果和匹配callback
                redisUtil.set("player_doc_face:" + transactionId, JsonUtil.toJson(data), 3600L);
                //将url传回给前端，用于跳转H5认证
                return BaseResponse.successWithData(MapUtil.newMap("url", transactionUrl));
            } catch (Exception e) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "docFaceFail"));
            }
        }
        return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "docFaceFail"));
    }

    public void check(AliKycCb aliKycCb) throws Exception {
        apiLog.info("doc face callback:{}", aliKycCb);
        //判断缓存是否存在
        Object o = redisUtil.get("player_doc_face:" + aliKycCb.getTransactionId());
        // Unknown or expired transaction ids end here silently, so a callback with no matching
        // init never reaches the provider or the risk record.
        if (o == null) {
            return;
        }

        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        AliFaceSdk aliFaceSdk = JsonUtil.fromJson(systemConfig.getAliFaceSdk(), AliFaceSdk.class);
        Map<String, String> data = JsonUtil.fromJson(o.toString(), Map.class);
        com.aliyun.teaopenapi.models.Config config = new com.aliyun.teaopenapi.models.Config();
        config.setAccessKeyId(aliFaceSdk.getAliKycKeyId());
        config.setAccessKeySecret(aliFaceSdk.getAliKycKeySecret());
        config.setEndpoint("cloudauth-intl.cn-hongkong.aliyuncs.com");
        config.setRegionId("cn-hongkong");
        //构造client
        Client client = new Client(config);
        //初始化CheckRequest
        CheckResultRequest request = new CheckResultRequest();
        //加上请求的bizID，其为唯一的请求标识(不要base64编码)
        request.setMerchantBizId(data.get("bizId"));
        request.setTransactionId(aliKycCb.getTransactionId());
        //记录传图片
        request.setIsReturnImage("Y");
        //发起请求
        CheckResultResponse response = client.checkResult(request);
        // Any failure while reading the result, saving images or updating the risk record is
        // printed and swallowed, so the callback never throws from this point; a passed value
        // other than Y changes nothing.
        try {
            CheckResultResponseBody body = response.getBody();
            CheckResultResponseBody.CheckResultResponseBodyResult result = body.getResult();
            String passed = result.getPassed();
            if ("Y".equals(passed)) {
                apiLog.info("doc face result:{},{}", result.getExtFaceInfo(), result.getExtIdInfo());
                String extFaceInfo = result.getExtFaceInfo();
                Map mapFace = JsonUtil.fromJson(extFaceInfo, Map.class);
                // The Base64 images come from the faceImg key of the face info and the idImage key
                // of the ID info; the two saved names are joined with a comma before being handed
                // to secure3.
                String faceImg = ImageUtil.saveBase64Img(mapFace.get("faceImg").toString(), staticFile);
                String extIdInfo = result.getExtIdInfo();
                Map mapId = JsonUtil.fromJson(extIdInfo, Map.class);

                String idImg = ImageUtil.saveBase64Img(mapId.get("idImage").toString(), staticFile);

                String idNumber = this.getFaceId(mapId);

                // The player id stored by init is used as the key for the withdrawal risk lookup.
                BallWithdrawalRisk withdrawalRisk = withdrawalRiskService.findById(Long.parseLong(data.get("playerId")));
                withdrawalRiskService.secure3(withdrawalRisk, faceImg + "," + idImg, idNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 获取证件号
     */
    private String getFaceId(Map mapId) {
        // Defaults to an empty string and returns it when ocrIdInfo is absent, idNumber is absent,
        // or the cast fails, so the result is never null.
        String idNumber = "";
        try {
            Map mapIdInfo = (Map) mapId.get("ocrIdInfo");
            if (mapIdInfo != null) {
                idNumber = mapIdInfo.get("idNumber") == null ? "" : String.valueOf(mapIdInfo.get("idNumber"));
            }
        } catch (Exception e) {
        }
        return idNumber;
    }
}
