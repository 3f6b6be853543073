/*
 * Scores each player's withdrawal risk and then drives the verification steps a flagged player
 * must pass before withdrawing. withdrawalRisk checks the enabled rules of the abnormal-withdrawal
 * config against the player's totals and the request IP. It writes any triggered scores into one
 * risk row keyed by player_id, and when that row is first created it posts a Telegram notice in
 * the background. withdrawalRisk2 maps the stored score onto the highest enabled verification
 * level and reports which step is still open, while the secure methods take the player's evidence
 * or an approval and set the matching secureN flag. Uploads are stored under a playerRisk/ folder
 * below the staticFile root, and a separate table tracks the phone numbers each player has
 * withdrawn to.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallApiConfig;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallTimezone;
import com.evredor.ball.bean.dao.BallWithdrawalPhone;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.bean.dto.model.AbnormalWiConfigDto;
import com.evredor.ball.bean.dto.req.player.RiskSecure2Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure4Request;
import com.evredor.ball.bean.dto.req.player.RiskSecure5Request;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.BallWithdrawalPhoneMapper;
import com.evredor.ball.mapper.BallWithdrawalRiskMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IApiService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallTimezoneService;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.service.sms.ISmsService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.ImageUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.utils.UUIDUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BallWithdrawalRiskServiceImpl extends ServiceImpl<BallWithdrawalRiskMapper, BallWithdrawalRisk> implements IBallWithdrawalRiskService {

    @Autowired
    RedisUtil redisUtil;

    @Resource
    BallWithdrawalRiskMapper mapper;
    @Resource
    IBallSystemConfigService systemConfigService;
    @Resource
    IBallTimezoneService ballTimezoneService;
    @Resource
    IBallLoggerWithdrawalService loggerWithdrawalService;
    @Resource
    IBallPlayerService ballPlayerService;
    @Resource
    IBasePlayerService basePlayerService;
    @Resource
    private ISmsService smsService;
    @Resource
    private IMailService mailService;
    /**
     * Root for saved uploads: uploadFile keeps only the part after its first colon as a
     * file-system path, while ImageUtil.saveBase64Img receives the whole value.
     */
    @Value("${static.file}")
    private String staticFile;
    @Resource
    BallWithdrawalPhoneMapper withdrawalPhoneMapper;
    @Resource
    BallAdminService ballAdminService;
    @Resource
    private IApiService apiService;
    @Resource
    IBallApiConfigService ballApiConfigService;


    @Override
    public SearchResponse<BallWithdrawalRisk> search(BallWithdrawalRisk queryParam, Integer pageNo, Integer pageSize) {
        SearchResponse<BallWithdrawalRisk> response = new SearchResponse<>();

        // A filter is added only for a non-null or non-blank field, so an empty query object
        // returns every row, newest id first.
        Page<BallWithdrawalRisk> page = new Page<>(pageNo, pageSize);
        QueryWrapper<BallWithdrawalRisk> query = new QueryWrapper<>();
        if (queryParam.getTopId() != null) {
            query.eq("top_id", queryParam.getTopId());
        }

        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            query.eq("player_name", queryParam.getPlayerName());
        }
        if (!StringUtils.isBlank(queryParam.getFaceId())) {
            query.eq("face_id", queryParam.getFaceId());
        }

        query.orderByDesc("id");

        // page() fills in the totals as well as the records, and all of them are copied onto the
        // response.
        IPage<BallWithdrawalRisk> pages = page(page, query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public List<BallWithdrawalRisk> search2(BallWithdrawalRisk queryParam, Integer pageNo, Integer pageSize) {
        // Keys are column names handed to the mapper's page statement; unlike search, there is no
        // face_id filter.
        Map<String, Object> query = new HashMap<>();
        if (queryParam.getTopId() != null) {
            query.put("top_id", queryParam.getTopId());
        }

        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            query.put("player_name", queryParam.getPlayerName());
        }
        List<BallWithdrawalRisk> pages = mapper.page(query);
        return pages;
    }

    @Override
    public BallWithdrawalRisk findById(Long id) {
        // The id argument is a player id, not the risk row's primary key; every caller in this
        // class passes a player id, and a null result means the player has no risk row yet.
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", id);
        return (BallWithdrawalRisk) getOne(queryWrapper);
    }

    @Override
    public BallWithdrawalRisk insert(BallWithdrawalRisk withdrawalRisk) {
        // Any exception from save is caught and dropped, so callers get the same object back
        // whether or not the row was written.
        try {
            save(withdrawalRisk);
        } catch (Exception e) {
        }
        return withdrawalRisk;
    }

    @Override
    public Boolean edit(BallWithdrawalRisk withdrawalRisk) {
        // Updates by primary key, so the argument must carry the risk row's id, not the player id.
        boolean b = updateById(withdrawalRisk);
        return b;
    }


    // 提现风险判断
    @Override
    public void withdrawalRisk(Long playerId, String ip) {
        // Evaluates the enabled checks at fixed config list positions 0, 1, 2, 3, 5 and 6, and
        // each triggered check puts its configured score in its own column. Any exception,
        // including a missing player, unparsable config or a list shorter than seven entries, is
        // caught and printed, so the withdrawal flow never sees it and no risk row is written.
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        try {
            BallPlayer ballPlayer = basePlayerService.findById(playerId);
            AbnormalWiConfigDto abnormalWiConfig = JsonUtil.fromJson(systemConfig.getAbnormalWiConfig(), AbnormalWiConfigDto.class);
            List<AbnormalWiConfigDto.AbnormalItem> list = abnormalWiConfig.getList();
            boolean hasChange = false;
            AbnormalWiConfigDto.AbnormalItem abnormalItem = list.get(0);
            // Only the columns of triggered checks are set on this object; the others stay null.
            BallWithdrawalRisk save = BallWithdrawalRisk.builder()
                    .playerId(ballPlayer.getId())
                    .playerName(ballPlayer.getUsername())
                    .topId(ballPlayer.getTopId())
                    .build();
            //1.不是我的账号
            if (abnormalItem.getCheck() == 1) {
                // Triggers when the request IP string does not contain the name of the timezone
                // returned by findByStatusOn.
                BallTimezone byStatusOn = ballTimezoneService.findByStatusOn();
                if (!ip.contains(byStatusOn.getName())) {
                    save.setNotMy(abnormalItem.getScore());
                    hasChange = true;
                }
            }
            //2.同IP注册
            abnormalItem = list.get(1);
            if (abnormalItem.getCheck() == 1) {
                // Triggers when the count reported for this IP reaches the configured threshold,
                // for example a threshold of 3 and a count of 3.
                int count = loggerWithdrawalService.countSaveIp(ip);
                if (count >= abnormalItem.getData()) {
                    save.setNotMyCount(abnormalItem.getScore());
                    hasChange = true;
                }
            }
            //3.充提比例
            abnormalItem = list.get(2);
            if (abnormalItem.getCheck() == 1) {
                // With positive top-ups, the ratio of withdrawn to topped-up is compared with the
                // threshold: top-up 1000, withdrawn 3000 and threshold 2 give 3.0, which triggers.
                // Without positive top-ups, any withdrawn total above the top-up total triggers
                // instead, and no division by zero happens.
                if (ballPlayer.getCumulativeTopUp() > 0) {
                    double div = BigDecimalUtil.div(ballPlayer.getCumulativeReflect(), ballPlayer.getCumulativeTopUp());
                    if (div >= abnormalItem.getData()) {
                        save.setWiRe(abnormalItem.getScore());
                        hasChange = true;
                    }
                } else if (ballPlayer.getCumulativeReflect() > ballPlayer.getCumulativeTopUp()) {
                    save.setWiRe(abnormalItem.getScore());
                    hasChange = true;
                }
            }
            //4.提现方式
            abnormalItem = list.get(3);
            if (abnormalItem.getCheck() == 1) {
                // Compares the count from statisPlayerCount for this player with the threshold.
                int count = loggerWithdrawalService.statisPlayerCount(ballPlayer.getId());
                if (count >= abnormalItem.getData()) {
                    save.setWiMax(abnormalItem.getScore());
                    hasChange = true;
                }
            }
            //5.最大充值
            abnormalItem = list.get(5);
            if (abnormalItem.getCheck() == 1) {
                // Integer division by PLAYER_MONEY_UNIT truncates before the result is compared
                // with the whole-number threshold.
                long maxTopUp = ballPlayer.getMaxTopUp() / BigDecimalUtil.PLAYER_MONEY_UNIT;
                if (maxTopUp >= abnormalItem.getData()) {
                    save.setReBig(abnormalItem.getScore());
                    hasChange = true;
                }
            }
            //6.最大提现
            abnormalItem = list.get(6);
            if (abnormalItem.getCheck() == 1) {
                // Same rule as the maximum top-up check, applied to the largest withdrawal; the
                // local variable name is reused.
                long maxTopUp = ballPlayer.getMaxReflect() / BigDecimalUtil.PLAYER_MONEY_UNIT;
                if (maxTopUp >= abnormalItem.getData()) {
                    save.setWiBig(abnormalItem.getScore());
                    hasChange = true;
                }
            }

            // Nothing is written when no check triggered, so an existing row is left untouched and
            // a player with no flags gets no row.
            if (hasChange) {
                // An existing row is updated through its own primary key; the Telegram notice goes
                // out only when the row is first created.
                BallWithdrawalRisk byId = findById(ballPlayer.getId());
                if (byId == null) {
                    insert(save);
                    sendRiskPlayerToTg(ballPlayer, systemConfig, save);
                } else {
                    save.setId(byId.getId());
                    edit(save);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs through ThreadPoolUtil.execSaki, so the caller does not wait for the admin lookup or
     * the Telegram call; systemConfig and item are captured as passed.
     */
    private void sendRiskPlayerToTg(BallPlayer player, BallSystemConfig systemConfig, BallWithdrawalRisk item) {
        ThreadPoolUtil.execSaki(()->{
            AbnormalWiConfigDto abnormalWiConfig = null;
            List<AbnormalWiConfigDto.AbnormalItem> list = new ArrayList<>();
            try {
                // If parsing fails, the list stays empty, the loop below finds nothing, and the
                // notice is sent with an empty level name.
                abnormalWiConfig = JsonUtil.fromJson(systemConfig.getAbnormalWiConfig(), AbnormalWiConfigDto.class);
                list = abnormalWiConfig.getList2();
                // Reversing puts the highest level first, so the first enabled level whose
                // threshold is met is the strictest one reached.
                Collections.reverse(list);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Labels follow the original list2 order; configs[5 - j] maps reversed index j back to
            // that order, which relies on list2 having six entries.
            String[] configs = {"手机验证码","身份证件","人脸验证","人脸验证(自制)","水电账单验证","whatsapp人工回访"};
            // Adds up every risk column through objToInt, including win and others, which
            // withdrawalRisk itself never sets.
            int score = (BigDecimalUtil.objToInt(item.getNotMy())+
                    BigDecimalUtil.objToInt(item.getNotMyCount())+
                    BigDecimalUtil.objToInt(item.getWiRe())+
                    BigDecimalUtil.objToInt(item.getWiMax())+
                    BigDecimalUtil.objToInt(item.getWin()) +
                    BigDecimalUtil.objToInt(item.getReBig())+
                    BigDecimalUtil.objToInt(item.getWiBig())+
                    BigDecimalUtil.objToInt(item.getOthers()));
            int j=0;
            String riskStr = "";
            // With thresholds 10 to 60 in list2, reversed to 60, 50, 40, 30, 20, 10, and all
            // enabled, a sum of 35 stops at j = 3 and picks configs[2], the face verification
            // label.
            for (AbnormalWiConfigDto.AbnormalItem itemc : list) {
                if (itemc.getCheck() == 1 && score >= itemc.getScore()) {
                    riskStr = configs[5-j];
                    break;
                }
                j++;
            }
            // The player's topUsername is used to look up an admin; when that admin has a Telegram
            // name, it is mentioned at the start of the message.
            BallAdmin byPlayer = ballAdminService.findByPlayer(player.getTopUsername());
            String message = null;
            if (byPlayer != null && !StringUtils.isBlank(byPlayer.getTgName())) {
                message = MessageFormat.format("@{0} {1}提现进入【{2}】风控", byPlayer.getTgName(), player.getUsername(),
                        riskStr);
            } else {
                message = MessageFormat.format("{0}提现进入【{1}】风控", player.getUsername(),
                        riskStr);
            }
            // The token and chat are read from the API config when the notice is sent.
            BallApiConfig apiConfig = ballApiConfigService.getApiConfig();
            apiService.tgNotice(message,apiConfig.getTodoWiToken(),apiConfig.getTodoWiChat());
        });

    }

    //进入提现验证
    @Override
    public int withdrawalRisk2(BallPlayer player, Map<String, Object> mapItem) {
        // Returns 0 when the player has no risk row, has already passed the required step, or an
        // exception occurs; otherwise it returns the level number the client must complete, and
        // mapItem receives extra fields for some levels.
        BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
        BallWithdrawalRisk withdrawalRisk = findById(player.getId());
        if (withdrawalRisk == null) {
            return 0;
        }
        try {
            AbnormalWiConfigDto abnormalWiConfig = JsonUtil.fromJson(systemConfig.getAbnormalWiConfig(), AbnormalWiConfigDto.class);
            List<AbnormalWiConfigDto.AbnormalItem> list2 = abnormalWiConfig.getList2();
            // After reversing, i starts at the list size and counts down, so it always equals the
            // original position plus one of the item being examined.
            Collections.reverse(list2);
            int i = list2.size();
            // With six enabled thresholds 10 to 60 and a stored score of 35, i steps through 6, 5
            // and 4 without a match and breaks at 3, so face verification is required. If nothing
            // matches, the loop ends with i = 0 and no case applies.
            for (AbnormalWiConfigDto.AbnormalItem item : list2) {
                if (item.getCheck() == 1) {
                    // Position 5 is passed over even when enabled and met, so the search moves on
                    // to the next lower level.
                    if (i != 5) {
                        if (withdrawalRisk.getScore() >= item.getScore()) {
                            break;
                        }
                    }
                }
                i--;
            }
            // Each case returns 0 once its flag is 1; levels 4, 5 and 6 read secure6, secure4 and
            // secure5 respectively, matching the methods that collect their evidence.
            switch (i) {
                case 1:
                    if (withdrawalRisk.getSecure1() == 1) {
                        return 0;
                    }
                    break;
                case 2:
                    if (withdrawalRisk.getSecure2() == 1) {
                        return 0;
                    }
                    // submitted tells the client whether identity images were already sent;
                    // secure2 stores them without setting the secure2 flag.
                    mapItem.put("submitted", StringUtils.isBlank(withdrawalRisk.getIdentityImgs()) ? 0 : 1);
                    break;
                case 3:
                    if (withdrawalRisk.getSecure3() == 1) {
                        return 0;
                    }
                    break;
                case 4:
                    //人脸验证自制
                    if (withdrawalRisk.getSecure6() == 1) {
                        return 0;
                    }
                    // Submission is judged by faceImg2, which secure6 fills in.
                    int submitted = StringUtils.isBlank(withdrawalRisk.getFaceImg2()) ? 0 : 1;
                    mapItem.put("submitted", submitted);
                    //首次，保存录制数字
                    if (submitted == 0) {
                        // Until the images are submitted, every visit draws a new number and
                        // overwrites faceVideoRead, so the number to read is the one from the
                        // latest visit.
                        String read = "" + TimeUtil.getRandomNum(1010, 101010);
                        mapItem.put("readNum", read);
                        BallWithdrawalRisk edit = BallWithdrawalRisk.builder()
                                .faceVideoRead(read)
                                .id(withdrawalRisk.getId())
                                .build();
                        edit(edit);
                    }
                    break;
                case 5:
                    //水电账单验证
                    if (withdrawalRisk.getSecure4() == 1) {
                        return 0;
                    }
                    break;
                case 6:
                    //whatsapp人工回访
                    if (withdrawalRisk.getSecure5() == 1) {
                        return 0;
                    }
                    break;
            }
            return i;
        } catch (Exception e) {
            return 0;
        }
    }

    //手机号
    @Override
    public BaseResponse secure1(BallPlayer currentUser, String code) {
        // The code is tried first as an SMS code under this key, then as a mail code; codeType
        // records which one matched, so only that code is cleared afterwards.
        String smsKey = "ball_player_phone_code:" + currentUser.getId();
        BaseResponse response = smsService.checkCode(smsKey, code);
        int codeType = -1;
        if (!response.getCode().equals(200)) {
            response = mailService.checkCode(currentUser, code);
            if (!response.getCode().equals(200)) {
                return response;
            }
            codeType = 1;
        } else {
            codeType = 0;
        }

        // Expects the player to have a risk row already; secure1 is set to 1 straight away, with
        // no separate approval.
        BallWithdrawalRisk db = findById(currentUser.getId());
        BallWithdrawalRisk edit = BallWithdrawalRisk.builder().id(db.getId()).secure1(1).build();
        edit(edit);
        if (codeType == 0) {
            smsService.clearCode(smsKey, currentUser.getPhone());
        } else if (codeType == 1) {
            mailService.clearCode(currentUser);
        }
        return BaseResponse.SUCCESS;
    }

    //身份证件，正面，反面
    @Override
    public BaseResponse secure2(BallWithdrawalRisk withdrawalRisk, RiskSecure2Request riskSecure2Request) {
        // Both images are decoded and saved under staticFile; if either fails, code 103 is
        // returned and nothing is stored.
        String faceImg1 = null;
        String faceImg2 = null;
        try {
            faceImg1 = ImageUtil.saveBase64Img(riskSecure2Request.getFile1(), staticFile);
            faceImg2 = ImageUtil.saveBase64Img(riskSecure2Request.getFile2(), staticFile);
        } catch (Exception e) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "secure2UpNoImg"));
        }

        // Stored as "first,second"; the secure2 flag is left for the secure method to set.
        BallWithdrawalRisk edit = BallWithdrawalRisk.builder()
                .id(withdrawalRisk.getId())
                .identityImgs(faceImg1 + "," + faceImg2)
                .build();
        edit(edit);
        return BaseResponse.SUCCESS;
    }

    //人脸验证
    @Override
    public BaseResponse secure3(BallWithdrawalRisk withdrawalRisk, String extFaceInfo, String idNumber) {
        // Unlike the upload steps, this sets secure3 to 1 at once and stores the face data and the
        // id number, which search can filter on as face_id.
        BallWithdrawalRisk edit = BallWithdrawalRisk.builder()
                .id(withdrawalRisk.getId())
                .secure3(1)
                .faceImg(extFaceInfo)
                .faceId(idNumber)
                .build();
        edit(edit);
        return BaseResponse.SUCCESS;
    }

   //水电账单验证
    @Override
    public BaseResponse secure4(BallWithdrawalRisk withdrawalRisk, RiskSecure4Request riskSecure1Request) {
        // uploadFile writes the saved paths into withdrawalRisk.waterImgs in memory, which is why
        // the edit copies that field from the same object; secure4 is not set here.
        BaseResponse response = uploadFile(withdrawalRisk, riskSecure1Request.getFile(), false);
        if (response.getCode().equals(200)) {
            BallWithdrawalRisk edit = BallWithdrawalRisk.builder()
                    .id(withdrawalRisk.getId())
                    .waterImgs(withdrawalRisk.getWaterImgs())
                    .build();
            edit(edit);
        }
        return response;
    }

    @Override
    public BaseResponse secure5(BallPlayer player) {

        return null;
    }

    @Override
    public BaseResponse secure6(BallWithdrawalRisk withdrawalRisk, RiskSecure5Request riskSecure5Request) {
        String faceImg1 = null;
        String faceImg2 = null;
        String video = null;
        try {
            // The two images and the video must all succeed; any failure, including a missing or
            // disallowed video, returns 103 before anything is saved.
            faceImg1 = ImageUtil.saveBase64Img(riskSecure5Request.getFile1(), staticFile);
            faceImg2 = ImageUtil.saveBase64Img(riskSecure5Request.getFile2(), staticFile);
            video = uploadFile(riskSecure5Request.getVideo());
        } catch (Exception e) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "secure6UpNoImg"));
        }

        // withdrawalRisk2 checks faceImg2 to report level 4 as submitted; the secure6 flag is left
        // for the secure method.
        BallWithdrawalRisk edit = BallWithdrawalRisk.builder()
                .id(withdrawalRisk.getId())
                .faceImg2(faceImg1 + "," + faceImg2)
                .faceVideo(video)
                .build();
        edit(edit);
        return BaseResponse.SUCCESS;
    }

    @Override
    public BaseResponse secure(BallWithdrawalRisk query) {
        // The incoming secure1 value picks which flag to set rather than being stored: 4 sets
        // secure4 and 6 sets secure6. Any other value sends an update that carries only the id.
        BallWithdrawalRisk edit = BallWithdrawalRisk.builder().id(query.getId()).build();
        switch (query.getSecure1()) {
            case 1:
                edit.setSecure1(1);
                break;
            case 2:
                edit.setSecure2(1);
                break;
            case 3:
                edit.setSecure3(1);
                break;
            case 4:
                edit.setSecure4(1);
                break;
            case 5:
                edit.setSecure5(1);
                break;
            case 6:
                edit.setSecure6(1);
                break;
        }
        edit(edit);
        return BaseResponse.SUCCESS;
    }

    @Override
    public BaseResponse insertAdmin(BallWithdrawalRisk withdrawalRisk, BallPlayer currentUser) {
        // Looks the player up by name; when currentUser is given, only players whose topId equals
        // that user's id can be added.
        String playerName = withdrawalRisk.getPlayerName();
        BallPlayer byUsername = basePlayerService.findByUsername(playerName);
        if (byUsername == null) {
            return BaseResponse.failedWithMsg("Player not found");
        }
        if (currentUser != null) {
            if (!byUsername.getTopId().equals(currentUser.getId())) {
                return BaseResponse.failedWithMsg("Player not found!");
            }
        }
        insert(BallWithdrawalRisk.builder()
                .playerId(byUsername.getId())
                .playerName(byUsername.getUsername())
                .topId(byUsername.getTopId())
                .build());

        return BaseResponse.SUCCESS;
    }

    @Override
    public BaseResponse insertProxy(Long playerId, Integer score) {
        // Creates a row whose only score is others, set to the given value; withdrawalRisk later
        // updates this row instead of creating one, so no Telegram notice follows.
        BallPlayer byId = basePlayerService.findById(playerId);
        this.insert(
                BallWithdrawalRisk.builder()
                        .playerId(byId.getId())
                        .playerName(byId.getUsername())
                        .others(score)
                        .topId(byId.getTopId())
                        .build()
        );
        return BaseResponse.SUCCESS;
    }

    //修改面部识别状态
    @Override
    public void secure3ing(Long playerId, Integer status) {
        // status is written as given, so any value, not just 1, can end up in secure3.
        BallWithdrawalRisk byId = findById(playerId);
        BallWithdrawalRisk edit = BallWithdrawalRisk.builder()
                .id(byId.getId())
                .secure3(status)
                .build();
        edit(edit);
    }

    //保存玩家提现手机号
    @Override
    public BallWithdrawalPhone withdrawalPhoneSave(Long playerId, String phone, boolean isFirst, boolean isRisk) {
        //存入手机号，是否是首次提现，是否有风险
        BallWithdrawalPhone build = BallWithdrawalPhone.builder()
                .phone(phone)
                .playerId(playerId)
                .status(isRisk ? 0 : 1)
                .firstWi(isFirst ? 1 : 0)
                .build();
        // Status 0 marks a risky phone and 1 an accepted one, and firstWi marks the player's first
        // recorded phone; the built object is returned after the insert.
        withdrawalPhoneMapper.insert(build);
        return build;
    }

    @Override
    public BallWithdrawalPhone getWithdrawalPhone(Long playerId, String phone) {
        // A phone used before returns its existing record with whatever status it has. The first
        // phone ever is stored as accepted and first, and any later new phone is stored as risky
        // with status 0 until withdrawalPhoneToSafe is called. For example, phones A then B store
        // A with status 1 and B with status 0, and a later request with B returns that B row,
        // still at 0.
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", playerId);
        List<BallWithdrawalPhone> ballWithdrawalPhone = withdrawalPhoneMapper.selectList(queryWrapper);
        if (ballWithdrawalPhone == null || ballWithdrawalPhone.isEmpty()) {
            //第一次提现，保存进数据库
            return withdrawalPhoneSave(playerId, phone, true,false);
        }
        for (BallWithdrawalPhone item: ballWithdrawalPhone){
            if (item.getPhone().equals(phone)) {
                //这个手机号之前用过，放行
                return item;
            }
        }
        //非第一次提现，使用新的手机号，status为0
        return withdrawalPhoneSave(playerId, phone, false,true);
    }

    //保存安全的手机号
    @Override
    public BaseResponse withdrawalPhoneToSafe(Long playerId, String phone) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id", playerId);
        queryWrapper.eq("phone", phone);
        // Expects exactly one row for this player and phone, as created by getWithdrawalPhone.
        BallWithdrawalPhone ballWithdrawalPhone = (BallWithdrawalPhone) withdrawalPhoneMapper.selectOne(queryWrapper);
        ballWithdrawalPhone.setStatus(1);
        withdrawalPhoneMapper.updateById(ballWithdrawalPhone);
        return BaseResponse.SUCCESS;
    }

    @Override
    public void version550() {
        // Loads every risk row and copies each player's current topId onto it, one update per row.
        List<BallWithdrawalRisk> list = list();
        for (BallWithdrawalRisk item : list) {
            BallPlayer byId = basePlayerService.findById(item.getPlayerId());
            edit(BallWithdrawalRisk.builder().id(item.getId()).topId(byId.getTopId()).build());
        }
    }


    private BaseResponse uploadFile(BallWithdrawalRisk withdrawalRisk, MultipartFile[] file, boolean isImg) {
        String filesPath = "";
        // Keeps only the text after the first colon, so a value such as "file:/data/static/"
        // becomes "/data/static/"; with no colon, indexOf returns -1 and the whole value is kept.
        String rootPath = staticFile.substring(staticFile.indexOf(":") + 1);
        for (MultipartFile file1 : file) {
            // 判断文件是否为空
            if (file1 == null || file1.isEmpty()) {
                continue;
            }
            String webpath = "playerRisk/";
            String fileRootPath = rootPath + webpath;// webpath为存放文件的相对路径
            File fileRoot = new File(fileRootPath);
            if (!fileRoot.exists()) {
                fileRoot.mkdirs();
            }
            // 获取上传文件名
            String originalFilename = file1.getOriginalFilename();
            // 获取文件后缀 (.jpg | .png ...)
            String suffix = safeSuffix(originalFilename);
            // One disallowed name fails the whole call, even after earlier files have been
            // written.
            if (suffix == null) {
                return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "secure4UpFail"));
            }
            // 重命名上传后的文件名
            String saveName = UUIDUtil.getUUID() + suffix;
            try {
                // 文件字节流
                InputStream inputStream = file1.getInputStream();
                // With isImg the stream goes to ImageUtil.resize; otherwise the bytes are copied
                // unchanged in 128-byte chunks.
                if (isImg) {
                    ImageUtil.resize(inputStream, saveName, fileRootPath);
                } else {
                    String savePath = fileRootPath + saveName;
                    FileOutputStream fos = new FileOutputStream(savePath);
                    byte[] b = new byte[128];
                    int len;
                    while ((len = inputStream.read(b)) != -1) {
                        fos.write(b, 0, len);
                    }
                    // 刷新
                    fos.flush();
                    fos.close();
                    inputStream.close();
                }
                // Every path ends with a comma, giving for example
                // "playerRisk/a.jpg,playerRisk/b.pdf,".
                filesPath += (webpath + saveName) + ",";
                //返回数据库映射相对路径
            } catch (Exception ex) {
                if (isImg) {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "secure2UpNoImg"));
                } else {
                    return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "secure4UpFail"));
                }
            }
        }
        if (StringUtils.isBlank(filesPath)) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "secure4UpFail"));
        }
        // The result is set on the passed entity rather than saved, so the caller must write it to
        // the database.
        withdrawalRisk.setWaterImgs(filesPath);
        return BaseResponse.SUCCESS;
    }


    /**
     * Returns the text from the last dot, dot included, only when it is one of the listed
     * extensions in any letter case: "bill.PDF" gives ".PDF", while "a.tar.gz" or a name without a
     * dot gives null.
     */
    private String safeSuffix(String originalFilename) {
        if (originalFilename == null || originalFilename.lastIndexOf(".") < 0) {
            return null;
        }
        String suffix = originalFilename.substring(originalFilename.lastIndexOf("."));
        return suffix.matches("(?i)\\.(jpg|jpeg|png|gif|bmp|webp|heic|pdf|mp4|mov|webm|avi|3gp|mkv)") ? suffix : null;
    }

    /**
     * Single-file variant used by secure6: it throws when the file is missing, empty or has a
     * disallowed suffix, and it returns the relative path without a trailing comma.
     */
    private String uploadFile(MultipartFile file1) throws Exception {
        String filesPath = "";
        String rootPath = staticFile.substring(staticFile.indexOf(":") + 1);
        // 判断文件是否为空
        if (file1 == null || file1.isEmpty()) {
            throw new Exception();
        }
        String webpath = "playerRisk/";
        String fileRootPath = rootPath + webpath;// webpath为存放文件的相对路径
        File fileRoot = new File(fileRootPath);
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        // 获取上传文件名
        String originalFilename = file1.getOriginalFilename();
        // 获取文件后缀 (.jpg | .png ...)
        String suffix = safeSuffix(originalFilename);
        if (suffix == null) {
            throw new Exception();
        }
        // 重命名上传后的文件名
        String saveName = UUIDUtil.getUUID() + suffix;
        try {
            // 文件字节流
            InputStream inputStream = file1.getInputStream();

            String savePath = fileRootPath + saveName;
            FileOutputStream fos = new FileOutputStream(savePath);
            byte[] b = new byte[128];
            int len;
            while ((len = inputStream.read(b)) != -1) {
                fos.write(b, 0, len);
            }
            // 刷新
            fos.flush();
            fos.close();
            inputStream.close();

            filesPath += (webpath + saveName);
            //返回数据库映射相对路径
        } catch (Exception ex) {
            // A write failure returns an empty string instead of throwing, so secure6 carries on
            // and stores an empty faceVideo.
            return "";
        }


        if (StringUtils.isBlank(filesPath)) {
            throw new Exception();
        }
        return filesPath;
    }
}
