/*
 * Manages the pay accounts a merchant player lists for receiving money, and runs the trade order
 * between a buyer and that merchant (BallPlayerMer). sale, reSale, soldout, disabled and
 * autoSoldout list accounts or switch their pay_status. buy freezes part of the merchant balance
 * and creates an order at status 1. buy2 binds one of the merchant's accounts to the order, trans
 * moves it to 2, and succ moves it to 3, releases the frozen money and books a recharge for the
 * buyer through editRe. fail and failBuyer end the order and return the frozen amount to balance.
 * Most steps push a BallPlayerFbMsg to websocket clients keyed "m"+merId or "p"+playerId, then
 * store that message.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallPlayerFbMsg;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
import com.evredor.ball.bean.dto.model.FbConfigTypes;
import com.evredor.ball.bean.dto.req.fb.MerBuy2Request;
import com.evredor.ball.bean.dto.req.fb.MerBuy3Request;
import com.evredor.ball.bean.dto.req.fb.MerBuyRequest;
import com.evredor.ball.bean.dto.req.fb.MerReSaleRequest;
import com.evredor.ball.bean.dto.req.fb.MerSaleRequest;
import com.evredor.ball.bean.dto.req.fb.MerSoldoutRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.mapper.fb.BallPlayerPayAccountMapper;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.ThreadPoolUtil;
import com.evredor.ball.utils.TimeUtil;
import com.evredor.ball.ws.fb.FbWebSocketManager;
import com.evredor.ball.ws.fb.FbWebSocketServer;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extends ServiceImpl over BallPlayerPayAccountMapper, so save, getById, list, update and
 * updateById act on the pay account table. Merchant, order, message and config rows go through the
 * injected services.
 */
@Service
public class BallPlayerMerAccountServiceImpl extends ServiceImpl<BallPlayerPayAccountMapper, BallPlayerPayAccount> implements IBallPlayerMerAccountService  {

    /**
     * Named logger "API_LOG". Here it only records the order mail text built in buy's background
     * task.
     */
    private Logger api_log = LoggerFactory.getLogger("API_LOG");
    @Resource
    IBallPlayerMerService playerMerService;
    /**
     * Used directly only for the custom paged query in search; every other table access goes
     * through the inherited ServiceImpl methods.
     */
    @Resource
    BallPlayerPayAccountMapper mapper;
    @Resource
    IBallPlayerFbOrderService ballPlayerFbOrderService;

    @Resource
    BasePlayerService basePlayerService;

    @Resource
    IBallLoggerWithdrawalService loggerWithdrawalService;
    @Resource
    private IBallPaymentManagementService paymentManagementService;
    /**
     * Holds two kinds of keys: "player_mer_buy:"+playerId, which fail increments and buy checks
     * against the daily cancel limit, and "player_safe_transfer:"+playerId, the short guard in
     * editRe.
     */
    @Resource
    private RedisUtil redisUtil;
    @Resource
    IBallSystemConfigService systemConfigService;
    @Resource
    private IBallLoggerRechargeService loggerRechargeService;

    @Resource
    private IBallPlayerMerChangeService ballPlayerMerChangeService;

    /**
     * Returns the open websocket sessions for a key: "m"+merId reaches a merchant, "p"+playerId
     * reaches a buyer. A null result means nobody is connected.
     */
    @Resource
    FbWebSocketManager fbWebSocketManager;
    /**
     * Stores every order message whether or not it was delivered live, so a client that was
     * offline can still read it later.
     */
    @Resource
    private IBallPlayerFbMsgService playerFbMsgService;


    /**
     * Two fields of the same service type, both used for findOne. buy, sale and buy2 read the
     * config through this one; succ and the mail step in buy read it through fbConfigService.
     */
    @Resource
    private IBallFbConfigService ballFbConfigService;

    @Resource
    private IBallFbConfigService fbConfigService;

    /**
     * Sends the order notice to the merchant's player inside buy's background task.
     */
    @Resource
    IMailService mailService;


    /**
     * Builds a map of only the filters that are set and passes it to mapper.pages. Blank strings
     * and null numbers are left out, so an empty queryParam returns every account, page by page.
     */
    @Override
    public SearchResponse<BallPlayerPayAccount> search(BallPlayerPayAccount queryParam,Integer pageNo,Integer pageSize){
        SearchResponse<BallPlayerPayAccount> response = new SearchResponse<>();

        // pageNo and pageSize go into Page unchanged. The response copies current page, size,
        // total rows and page count back from the result.
        Page<BallPlayerPayAccount> page = new Page(pageNo,pageSize);
        Map<String,Object> query = new HashMap<>(  );
        if(!StringUtils.isBlank(queryParam.getPayName()))
        {
            query.put("pay_name",queryParam.getPayName());
        }
        if(!StringUtils.isBlank(queryParam.getMerName()))
        {
            query.put("mer_name",queryParam.getMerName());
        }
        if(!StringUtils.isBlank(queryParam.getBankName()))
        {
            query.put("bank_name",queryParam.getBankName());
        }
        if(queryParam.getMinBalance()!=null)
        {
            query.put("min_balance",queryParam.getMinBalance());
        }
        if(queryParam.getMaxBalance()!=null)
        {
            query.put("max_balance",queryParam.getMaxBalance());
        }
        if(queryParam.getMerId()!=null)
        {
            query.put("mer_id",queryParam.getMerId());
        }
        if(queryParam.getPlayerId()!=null)
        {
            query.put("player_id",queryParam.getPlayerId());
        }
        // Any non-null payStatus stores the constant 1, so this filter can only narrow the results
        // to status 1, whatever value the caller sent.
        if(queryParam.getPayStatus()!=null)
        {
            query.put("pay_status",1);
        }
        if(queryParam.getSortColumn()!=null)
        {
            query.put("sort",queryParam.getSortColumn());
        }

        // The mapper query reads the map keys pay_name, mer_name, bank_name, min_balance,
        // max_balance, mer_id, player_id, pay_status and sort. A new filter needs both a key here
        // and support in that query.
        IPage<BallPlayerPayAccount> pages = mapper.pages(page,query);
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());

        return response;
    }




    /**
     * Returns all of the player's accounts, listed and sold out alike. sale relies on this when it
     * counts accounts against maxCards.
     */
    @Override
    public List<BallPlayerPayAccount> findByPlayerId(Long playerId){
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id",playerId);
        return list(queryWrapper);
    }

    /**
     * Filters findByPlayerId in memory, keeping rows whose payStatus is 1. The comparison unboxes
     * the value, so every row needs a non-null pay_status.
     */
    @Override
    public List<BallPlayerPayAccount> findByPlayerIdEnable(Long playerId){
        List<BallPlayerPayAccount> res = new ArrayList<> (  );
        List<BallPlayerPayAccount> byPlayerId = findByPlayerId(playerId);
        for (BallPlayerPayAccount item : byPlayerId) {
            if(item.getPayStatus()==1)
            {
                res.add(item);
            }
        }
        return res;
    }

    /**
     * Filters in the database on mer_id and pay_status 1. buy1 uses it to offer a buyer the
     * merchant's currently listed accounts.
     */
    @Override
    public List<BallPlayerPayAccount> findByMerIdEnable(Long merId){
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("mer_id",merId);
        queryWrapper.eq("pay_status",1);
        return list(queryWrapper);
    }



    /**
     * Thin wrapper over updateById. Callers pass a record holding only the id and the fields to
     * change, such as payStatus.
     */
    @Override
    public boolean edit(BallPlayerPayAccount playerSafe){
        return updateById(playerSafe);
    }

    /**
     * Lists a new receiving account for the caller's merchant. The merchant must exist, be neither
     * status 0 nor 2, and have non-zero min and max limits. The type and bank must appear in the
     * config, and the card cap must not be reached. Each failure returns code 103 with its own
     * message key; success returns the saved row.
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_UNCOMMITTED)
    @Override
    public BaseResponse sale(MerSaleRequest merSaleRequest,BallPlayer ballPlayer){
        BallPlayerMer mer = playerMerService.findByPlayerId(ballPlayer.getId());
        if(mer==null){
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountNotExist"));
        }else{
            if(mer.getStatus()==0)
            {
                return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountApplying"));
            }
            if(mer.getStatus()==2)
            {
                return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountDisabled"));
            }
            // A null or 0L minBalance or maxBalance rejects the sale, because buy checks request
            // amounts against these limits.
            if(mer.getMinBalance()==null || mer.getMinBalance()==0l || mer.getMaxBalance()==null || mer.getMaxBalance()==0l){
                return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","limitBalanceInvalid"));
            }
        }
        // The config must exist, and its payTypeList must be non-null for the loop below to run.
        BallFbConfig one = ballFbConfigService.findOne();
        List<FbConfigTypes> payTypeList = one.getPayTypeList();
        boolean hasPayType = false;
        // A match needs the type name to be equal ignoring case and the bank name to be in that
        // type's banksArr. For example, type "bank" matches config name "BANK" only if the same
        // entry lists the requested bank.
        for (FbConfigTypes item : payTypeList) {
            if(item.getName().equalsIgnoreCase(merSaleRequest.getType())){
                if(item.getBanksArr().contains(merSaleRequest.getBankName())){
                    hasPayType = true;
                }
            }
        }
        if(!hasPayType){
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","typeNotExist"));
        }




        // accountName comes from the merchant name, not the request. The new account starts listed
        // (payStatus 1) and is tied to both mer_id and player_id.
        BallPlayerPayAccount insert = BallPlayerPayAccount.builder()
                .accountName(mer.getMerName())
                .accountNo(merSaleRequest.getAccountNo())
                .bankName(merSaleRequest.getBankName())
                .merId(mer.getId())
                .payName(merSaleRequest.getType())
                .payStatus(1)
                .playerId(ballPlayer.getId())
                .build();
        insert.setCreatedAt ( System.currentTimeMillis() );
        // Counts every account of the player, including sold-out ones. With maxCards 3 and three
        // existing rows, the fourth sale is refused even if two of them are sold out.
        List<BallPlayerPayAccount> accounts = findByPlayerId ( ballPlayer.getId () );
        // A maxCards of 0 or below turns the cap off.
        if(one.getMaxCards().intValue()>0&&accounts.size()>=one.getMaxCards().intValue()){
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","maxCards"));
        }
        // Unique keys in the table turn duplicates into DuplicateKeyException. The message text
        // decides which error key the caller sees.
        try{
            save(insert);
        }catch ( DuplicateKeyException ex){
            String message = ex.getMessage();
            // A violation of the "mer_type_unique" constraint becomes typeOnlyOne. Any other
            // duplicate, such as the same account number, becomes accountNoExist.
            if(message.contains("mer_type_unique")){
                return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","typeOnlyOne"));
            }
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountNoExist"));
        }catch (Exception ex){
            ex.printStackTrace();
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }


        return BaseResponse.successWithData(insert);
    }


    /**
     * Lists a sold-out account again. Only the owning player may do this, and only when the
     * merchant is not status 2 and the account is not already at payStatus 1.
     */
    @Override
    public BaseResponse reSale(MerReSaleRequest merReSaleRequest,BallPlayer ballPlayer){
        BallPlayerPayAccount playerPayAccount = (BallPlayerPayAccount)getById ( merReSaleRequest.getId() );
        if(playerPayAccount==null || !ballPlayer.getId().equals(playerPayAccount.getPlayerId())){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }
        // Loads the merchant by the account's merId. A missing merchant row is not checked before
        // getStatus is read.
        BallPlayerMer mer = playerMerService.findById ( playerPayAccount.getMerId () );
        if(mer.getStatus()==2)
        {
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountDisabled"));
        }
        if(playerPayAccount.getPayStatus()==1){
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","alreadySale"));
        }
        try{
            // The update record carries only id and payStatus, so no other column is written under
            // the usual null-skipping update.
            BallPlayerPayAccount edita = BallPlayerPayAccount.builder().payStatus(1).build();
            edita.setId(playerPayAccount.getId());
            edit(edita);
        }catch (Exception ex){
            ex.printStackTrace();
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","reSaleFail"));
        }
        // Returns the row read before the update, so its payStatus still shows the old value.
        return BaseResponse.successWithData(playerPayAccount);
    }

    /**
     * Mirror of reSale: sets payStatus 0 after the same owner and merchant checks. It refuses an
     * account that is already at 0 and reuses the reSaleFail key for update errors.
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_UNCOMMITTED)
    @Override
    public BaseResponse soldout(MerSoldoutRequest merSoldoutRequest,BallPlayer ballPlayer){
        BallPlayerPayAccount playerPayAccount = (BallPlayerPayAccount)getById ( merSoldoutRequest.getId() );
        if(playerPayAccount==null || !ballPlayer.getId().equals(playerPayAccount.getPlayerId())){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }
        BallPlayerMer mer = playerMerService.findById ( playerPayAccount.getMerId () );
        if(mer.getStatus()==2)
        {
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountDisabled"));
        }
        if(playerPayAccount.getPayStatus()==0){
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","alreadySoldout"));
        }
        try{
            BallPlayerPayAccount edita = BallPlayerPayAccount.builder().payStatus(0).build();
            edita.setId(playerPayAccount.getId());
            edit(edita);
        }catch (Exception ex){
            ex.printStackTrace();
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","reSaleFail"));
        }
        return BaseResponse.successWithData(playerPayAccount);
    }


    /**
     * Creates a trade order against merchant getId for the requested amount. It checks the
     * merchant, the daily cancel limit, min/max limits, minimum sale balance, available balance
     * and any open order for the buyer. Then it moves the amount from balance to frozen, writes a
     * change log and inserts the order at status 1. Notification and mail run afterwards on a
     * thread pool.
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_UNCOMMITTED)
    @Override
    public BaseResponse buy(MerBuyRequest merSaleRequest,BallPlayer currentUser){
        // A missing merchant is reported with the same accountDisabled key as a status 2 merchant.
        BallPlayerMer mer = playerMerService.findById(merSaleRequest.getId());
        if(mer==null)
        {
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountDisabled"));
        }
        if(mer.getPlayerId().equals ( currentUser.getId())){
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","cannotBuySelf"));
        }
        if(mer.getStatus()==2)
        {
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","accountDisabled"));
        }
        // fail increments this counter once per cancelled order. When the value reaches config
        // dayCancel, the buyer cannot start new orders.
        String key = "player_mer_buy:"+currentUser.getId();
        Object o = redisUtil.get(key);
        BallFbConfig one = ballFbConfigService.findOne();
        if(o!=null&&Integer.valueOf(o.toString())>=one.getDayCancel()){
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","dayCancelMax"));
        }
        // The amount arrives as a string. A non-numeric value throws NumberFormatException, which
        // the transaction annotation turns into a rollback.
        double reqMoney = Double.parseDouble(merSaleRequest.getMoney());
        // minBalance and maxBalance are compared with the raw request amount, before it is scaled
        // by PLAYER_MONEY_UNIT. A limit of 0 or null skips its check.
        if(mer.getMinBalance()!=null&&mer.getMinBalance()>0l&&reqMoney<mer.getMinBalance())
        {
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","balanceMinOrMax"));
        }
        if(mer.getMaxBalance()!=null&&mer.getMaxBalance()>0l&&reqMoney>mer.getMaxBalance())
        {
            return  BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","balanceMinOrMax"));
        }

        // The merchant must hold at least minSale in scaled units before any order is accepted,
        // whatever the requested amount.
        if((one.getMinSale())*BigDecimalUtil.PLAYER_MONEY_UNIT>mer.getBalance()){
            return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }

        // Scales the amount into stored units and truncates with longValue. A product of 1250.9
        // becomes 1250 frozen units.
        Double money = BigDecimalUtil.mul(reqMoney,  BigDecimalUtil.PLAYER_MONEY_UNIT);
        long moneyReal = money.longValue();
        if(moneyReal>mer.getBalance()){
            return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }

        // A buyer may hold only one open order. The existing order is placed in the first message
        // map's "data" entry so the client can jump to it.
        BallPlayerFbOrder b = ballPlayerFbOrderService.hasUnFinishOrder(currentUser);
        if(b!=null){
            List<Map<String, Object>> hasUnFinishOrder = ResponseMessageUtil.responseMessage("", "hasUnFinishOrder");
            hasUnFinishOrder.get(0).put("data",b);
            return BaseResponse.failedWithData(103, hasUnFinishOrder);
        }


        // The signed amounts match the change log below: balance drops by moneyReal, frozenBalance
        // grows by the same value, and cumulativeCount counts one more order. version is passed
        // along with them, and edit reports a shortfall by throwing ToBalanceNotEnoughException.
        BallPlayerMer edita = BallPlayerMer.builder()
                .version(mer.getVersion())
                .balance(-moneyReal)
                .cumulativeCount(1)
                .frozenBalance(moneyReal)
                .build();
        edita.setId(mer.getId());
        // The order number is drawn before the balance change, so the merchant change log and the
        // order carry the same number.
        String dayOrderNo = loggerWithdrawalService.getDayOrderNo();
        try{
            playerMerService.edit(edita);

            // Change type 1 records the freeze. dnedMoney is worked out from the balance read at
            // the start, e.g. 5000 before and 1200 frozen gives 3800.
            ballPlayerMerChangeService.insert(BallPlayerMerChange.builder()
                    .initMoney(mer.getBalance()).changeMoney(-moneyReal).dnedMoney(mer.getBalance() - moneyReal)
                    .createdAt(System.currentTimeMillis()).changeType(1).playerId(mer.getPlayerId())
                    .playerName(mer.getPlayerName())
                    .superTree(mer.getSuperTree())
                    .merName(mer.getMerName())
                    .orderNo(dayOrderNo).build());
        }catch (ToBalanceNotEnoughException e){
            return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }

        // Status 1 is the starting state that trans, fail and failBuyer require. The timeout is
        // copied from config at creation time, so later config edits do not change this order.
        BallPlayerFbOrder order = BallPlayerFbOrder.builder()
                .createdAt(System.currentTimeMillis())
                .merId(mer.getId())
                .merName(mer.getMerName())
                .money(moneyReal)
                .orderNo(dayOrderNo)
                .playerId(currentUser.getId())
                .playerName(currentUser.getUsername())
                .status(1)
                .step(currentUser.getVipRank())
                .superTree(currentUser.getSuperTree())
                .timeout(one.getOrderTimeout())
                .build();
        BallPlayerFbOrder insert1 = ballPlayerFbOrderService.insert(order);

        //实时通知
        ThreadPoolUtil.execSaki ( new Runnable () {
            // Runs after the method returns its result. It first stores and pushes a msgType 1
            // message to the merchant, and swallows any error so the mail step still runs. It then
            // mails the merchant's player when the config has an order mail template.
            @Override
            public void run() {
                try {
                    Map<String,Object> accData = new HashMap<>(  );
                    accData.put("msgType","1");
                    accData.put("orderNo",insert1.getOrderNo());

                    BallPlayerFbMsg fbMsg = BallPlayerFbMsg.builder().msgType(1).build();
                    try {
                        fbMsg.setContent(JsonUtil.toJson(accData));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    List<FbWebSocketServer> toClient = null;
                    // Sessions are looked up by "m" plus the merchant id, so only the merchant
                    // side gets this notice.
                    toClient = fbWebSocketManager.getClient ( "m"+insert1.getMerId ());


                    fbMsg.setSender(0);
                    fbMsg.setPlayerId(insert1.getPlayerId());
                    fbMsg.setPlayerName (insert1.getPlayerName());
                    fbMsg.setMerId(insert1.getMerId());
                    fbMsg.setMerName (insert1.getMerName());
                    fbMsg.setOrderId(insert1.getId());
                    fbMsg.setCreatedAt(System.currentTimeMillis());

                    // unread is set to 1 only when at least one merchant session received the
                    // push. With no session connected, it keeps the builder default.
                    boolean hasClient = false;
                    if(toClient!=null)
                    {
                        try {
                            for (FbWebSocketServer item : toClient) {
                                item.sendMessageToPlugin ( JsonUtil.toJson(fbMsg));
                                hasClient = true;
                            }
                        } catch (JsonProcessingException e) {
                        }
                    }
                    if(hasClient){
                        fbMsg.setUnread(1);
                    }
                    // The message is stored after delivery so that the unread flag reflects
                    // whether any session was reached.
                    playerFbMsgService.insert(fbMsg);
                }catch (Exception ex){
                }

                // mer is the merchant loaded before the order was created, captured by the
                // anonymous Runnable.
                BallPlayer merPlayer = basePlayerService.findById ( mer.getPlayerId () );
                BallFbConfig fbConfig = fbConfigService.findOne();
                if(!StringUtils.isBlank(fbConfig.getOrderMail())){
                    // Template placeholders {0}, {1} and {2} receive the buyer name, the order
                    // number and the creation time as yyyy-MM-dd HH:mm:ss.
                    String text = MessageFormat.format (fbConfig.getOrderMail(),
                            insert1.getPlayerName(),
                            insert1.getOrderNo(),
                            TimeUtil.longToStringYmd(insert1.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"));
                    api_log.info("order:{}",text);
                    mailService.sendMail(merPlayer,text);
                }
            }
        } );


        return BaseResponse.successWithData(insert1);
    }

    /**
     * Returns the listed accounts of the order's merchant, either to the buyer who owns the order
     * or to the player who owns that merchant.
     */
    @Override
    public BaseResponse buy1(MerSoldoutRequest merSaleRequest, BallPlayer currentUser) {

        BallPlayerFbOrder order = ballPlayerFbOrderService.getById(merSaleRequest.getId());
        // Both sides are checked: the caller passes if they are the order's buyer or the
        // merchant's owner. Anyone else gets the generic error.
        if(!order.getPlayerId().equals(currentUser.getId())
                && !currentUser.getId().equals(playerMerService.findById(order.getMerId()).getPlayerId())){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }
        List<BallPlayerPayAccount> res = findByMerIdEnable(order.getMerId());
        return BaseResponse.successWithData(res);
    }

    /**
     * Lets the buyer pick which merchant account to pay into. It stores payId and payName on the
     * order and pushes the account details back to the buyer as msgType 2. trans refuses to
     * proceed until this has set payId.
     */
    @Override
    public BaseResponse buy2(MerBuy2Request merSaleRequest, BallPlayer currentUser) {
        BallPlayerFbOrder order = ballPlayerFbOrderService.findById( merSaleRequest.getId() );
        if(!order.getPlayerId().equals(currentUser.getId())){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }
        BallPlayerPayAccount payAccount = findById( merSaleRequest.getPayId() );
        if(payAccount==null)
        {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }
        // The chosen account must belong to the order's merchant, so a buyer cannot attach an
        // account of a different merchant.
        if(!payAccount.getMerId().equals( order.getMerId())){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }
        // Only payId and payName are written. The order status is not checked or changed here, so
        // the choice can be changed again while the order is open.
        BallPlayerFbOrder edit =
                BallPlayerFbOrder.builder().payId( payAccount.getId() ).payName( payAccount.getPayName() )
                        .build();
        edit.setId(order.getId());
        ballPlayerFbOrderService.edit(edit);

        // The pushed content gives the buyer what they need to pay: type, account name, account
        // number, and the order timeout from config.
        Map<String,Object> accData = new HashMap<>(  );
        accData.put("msgType","2");
        accData.put("orderNo",order.getOrderNo());
        accData.put("type",payAccount.getPayName());
        accData.put("accountName",payAccount.getAccountName());
        accData.put("accountNo",payAccount.getAccountNo());

        //系统配置-获取订单超时时间
        BallFbConfig one = ballFbConfigService.findOne();

        accData.put("timeout",one.getOrderTimeout() );


        BallPlayerFbMsg fbMsg = BallPlayerFbMsg.builder().msgType(2).build();
        try {
            fbMsg.setContent(JsonUtil.toJson(accData));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        List<FbWebSocketServer> toClient = null;
        // Sent to "p" plus the buyer id, with sender 1, unlike the merchant-bound messages, which
        // use sender 0.
        toClient = fbWebSocketManager.getClient ( "p"+order.getPlayerId ());
        fbMsg.setSender(1);
        fbMsg.setPlayerId(order.getPlayerId());
        fbMsg.setPlayerName (order.getPlayerName());
        fbMsg.setMerId(order.getMerId());
        fbMsg.setMerName (order.getMerName());
        fbMsg.setOrderId(order.getId());
        fbMsg.setCreatedAt(System.currentTimeMillis());
        // Unlike the other messages, this one is always stored with unread 1 and newMsg 1, whether
        // or not a session received it.
        fbMsg.setUnread(1);
        fbMsg.setNewMsg(1);
        if(toClient!=null)
        {
            try {
                for (FbWebSocketServer item : toClient) {
                    item.sendMessageToPlugin ( JsonUtil.toJson(fbMsg));
                }
            } catch (JsonProcessingException e) {
            }
        }
        playerFbMsgService.insert(fbMsg);
        return BaseResponse.SUCCESS;
    }


    /**
     * The buyer marks the order as paid: status 1 becomes 2, with playerPay set to now. The
     * merchant is then notified with msgType 3. This method is not transactional, so the order
     * update and message insert commit separately.
     */
    @Override
    public BaseResponse trans(MerSoldoutRequest merSaleRequest, BallPlayer currentUser) {
        BallPlayerFbOrder order = ballPlayerFbOrderService.findById( merSaleRequest.getId() );
        if(order==null)
        {
            return BaseResponse.failedWithMsg("error");
        }
        if(order.getStatus()!=1){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","statusError"));
        }
        if(!order.getPlayerId().equals(currentUser.getId())){
            return BaseResponse.failedWithMsg("error");
        }
        // payId is set only by buy2, so an order without a chosen account cannot be marked paid.
        if(order.getPayId()==null)
        {
            return BaseResponse.failedWithMsg("error");
        }
        // The order status changes here, but the merchant's frozen balance does not; it stays
        // frozen until succ or a failure path releases it.
        BallPlayerFbOrder edit = BallPlayerFbOrder.builder()
                .id( order.getId() )
                .status(2)
                .playerPay ( System.currentTimeMillis() )
                .build();
        ballPlayerFbOrderService.edit(edit);

        Map<String,Object> accData = new HashMap<>(  );
        accData.put("msgType","3");
        accData.put("orderNo",order.getOrderNo());
        BallPlayerFbMsg fbMsg = BallPlayerFbMsg.builder().msgType(3).build();
        try {
            fbMsg.setContent(JsonUtil.toJson(accData));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        List<FbWebSocketServer> toClient = null;
        // Goes to the merchant's sessions. unread follows whether any session received the push,
        // as in buy.
        toClient = fbWebSocketManager.getClient ( "m"+order.getMerId ());
        fbMsg.setSender(0);
        fbMsg.setPlayerId(order.getPlayerId());
        fbMsg.setPlayerName (order.getPlayerName());
        fbMsg.setMerId(order.getMerId());
        fbMsg.setMerName (order.getMerName());
        fbMsg.setOrderId(order.getId());
        fbMsg.setCreatedAt(System.currentTimeMillis());
        boolean hasClient = false;
        if(toClient!=null)
        {
            try {
                for (FbWebSocketServer item : toClient) {
                    item.sendMessageToPlugin ( JsonUtil.toJson(fbMsg));
                    hasClient = true;
                }
            } catch (JsonProcessingException e) {
            }
        }
        if(hasClient){
            fbMsg.setUnread(1);
        }
        playerFbMsgService.insert(fbMsg);
        return BaseResponse.SUCCESS;
    }


    /**
     * The merchant confirms receipt of a status 2 order. It releases the frozen amount, adds the
     * sale to the merchant's running totals, sets the order to status 3 and credits the buyer
     * through editRe. The buyer is then notified with msgType 4.
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_UNCOMMITTED)
    @Override
    public BaseResponse succ(MerSoldoutRequest merSaleRequest, BallPlayer currentUser) {
        BallPlayerFbOrder order = ballPlayerFbOrderService.findById( merSaleRequest.getId() );
        if(order.getStatus()!=2){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","statusError"));
        }

        BallPlayerMer mer = playerMerService.findById(order.getMerId());
        // Only the player who owns the order's merchant may confirm. The buyer cannot complete
        // their own order.
        if(!currentUser.getId().equals(mer.getPlayerId())){
            return BaseResponse.failedWithMsg("error");
        }
        BallFbConfig fbConfig = fbConfigService.findOne();
        // Gain is money × rate ÷ PER_UNIT, truncated by longValue. If the division gives 199.8,
        // todayGain grows by 199.
        Double mul = BigDecimalUtil.mul(order.getMoney(), Double.valueOf(fbConfig.getRate()));
        mul = BigDecimalUtil.div(mul,BigDecimalUtil.PER_UNIT);
        // The frozen amount is removed, not returned to balance. The money counts as sold, through
        // cumulativeSale, todayBalance and todayCount.
        BallPlayerMer editMer = BallPlayerMer.builder()
                .cumulativeSale(order.getMoney())
                .todayGain(mul.longValue())
                .todayCount(1)
                .todayBalance(order.getMoney())
                .frozenBalance(-order.getMoney()).build();
        editMer.setId(mer.getId());
        try {
            // The merchant update runs first. A shortfall reported by ToBalanceNotEnoughException
            // returns balanceNotEnough before the order status changes and before the buyer is
            // credited.
            playerMerService.edit(editMer);
            BallPlayerFbOrder edit = BallPlayerFbOrder
                    .builder()
                    .id(order.getId())
                    .status(3)
                    .merPayout(System.currentTimeMillis())
                    .build();
            ballPlayerFbOrderService.edit(edit);
            BallPlayer player = basePlayerService.findById(order.getPlayerId());
            // Books the buyer's recharge for the order amount. editRe's own Redis guard and
            // payment-config check can make it return without writing anything.
            editRe(player,order);
        } catch (ToBalanceNotEnoughException e) {
            e.printStackTrace();
            return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }


        Map<String,Object> accData = new HashMap<>(  );
        accData.put("msgType","4");
        accData.put("orderNo",order.getOrderNo());
        BallPlayerFbMsg fbMsg = BallPlayerFbMsg.builder().msgType(4).build();
        try {
            fbMsg.setContent(JsonUtil.toJson(accData));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        List<FbWebSocketServer> toClient = null;
        // Notifies the buyer's sessions, with sender 1. unread is set only if a session received
        // it.
        toClient = fbWebSocketManager.getClient ( "p"+order.getPlayerId ());
        fbMsg.setSender(1);
        fbMsg.setPlayerId(order.getPlayerId());
        fbMsg.setPlayerName (order.getPlayerName());
        fbMsg.setMerId(order.getMerId());
        fbMsg.setMerName (order.getMerName());
        fbMsg.setOrderId(order.getId());
        fbMsg.setCreatedAt(System.currentTimeMillis());
        boolean hasClient = false;
        if(toClient!=null)
        {
            try {
                for (FbWebSocketServer item : toClient) {
                    item.sendMessageToPlugin ( JsonUtil.toJson(fbMsg));
                    hasClient = true;
                }
            } catch (JsonProcessingException e) {
            }
        }
        if(hasClient){
            fbMsg.setUnread(1);
        }
        playerFbMsgService.insert(fbMsg);
        return BaseResponse.SUCCESS;
    }

    /**
     * The buyer cancels an order still at status 1. The order becomes status 4 with the given
     * remark, the buyer's cancel counter grows, and the frozen amount goes back to the merchant's
     * balance with a type 3 change log.
     */
    @Transactional(rollbackFor = Exception.class,isolation = Isolation.READ_UNCOMMITTED)
    @Override
    public BaseResponse fail(MerBuy3Request merSaleRequest, BallPlayer currentUser) {
        BallPlayerFbOrder order = ballPlayerFbOrderService.findById( merSaleRequest.getId() );
        if(order.getStatus()!=1){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","statusError"));
        }
        if(!order.getPlayerId().equals(currentUser.getId())){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","error"));
        }

        BallPlayerFbOrder edit =
                BallPlayerFbOrder.builder().id( order.getId() ).status(4).remark(merSaleRequest.getRemark())
                        .build();
        ballPlayerFbOrderService.edit(edit);
        // The key is the one buy reads. Each cancel brings the buyer one step closer to the
        // dayCancel limit.
        String key = "player_mer_buy:"+order.getPlayerId();

        redisUtil.incr(key,1L);

        BallPlayerMer mer = playerMerService.findById(order.getMerId());
        // Reverses buy's freeze: balance grows by the order amount and frozenBalance shrinks by
        // it. The version read just above is passed along.
        BallPlayerMer edita = BallPlayerMer.builder()
                .version(mer.getVersion())
                .balance(order.getMoney())
                .frozenBalance(-order.getMoney()).build();
        edita.setId(mer.getId());
        try{
            playerMerService.edit(edita);

            // Change type 3 records the refund. dnedMoney adds the amount to the balance read
            // before the edit, e.g. 3800 + 1200 = 5000.
            ballPlayerMerChangeService.insert(BallPlayerMerChange.builder()
                    .initMoney(mer.getBalance()).changeMoney(order.getMoney()).dnedMoney(mer.getBalance() + order.getMoney()).createdAt(System.currentTimeMillis()).changeType(3).playerId(mer.getPlayerId())
                    .playerName(mer.getPlayerName())
                    .superTree(mer.getSuperTree())
                    .merName(mer.getMerName())
                    .orderNo(order.getOrderNo())
                    .build());
        }catch (ToBalanceNotEnoughException e){
            return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }


        return BaseResponse.SUCCESS;
    }


    /**
     * Ends a status 1 order as status 5 and returns its frozen amount to the merchant's balance.
     * It also raises the merchant's failCount by one. No caller identity is checked here; the
     * caller supplies the loaded order.
     */
    @Override
    public BaseResponse failBuyer(BallPlayerFbOrder order){
        if(order.getStatus()!=1){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","statusError"));
        }
        BallPlayerFbOrder edit =
                BallPlayerFbOrder.builder().id( order.getId() ).status(5)
                        .build();
        ballPlayerFbOrderService.edit(edit);

        BallPlayerMer mer = playerMerService.findById(order.getMerId());
        // Same balance reversal as fail, plus failCount(1). It does not touch the buyer's cancel
        // counter in Redis.
        BallPlayerMer edita = BallPlayerMer.builder()
                .version(mer.getVersion())
                .balance(order.getMoney())
                .frozenBalance(-order.getMoney()).failCount(1).build();
        edita.setId(mer.getId());
        try{
            playerMerService.edit(edita);

            ballPlayerMerChangeService.insert(BallPlayerMerChange.builder()
                    .initMoney(mer.getBalance()).changeMoney(order.getMoney()).dnedMoney(mer.getBalance() + order.getMoney()).createdAt(System.currentTimeMillis()).changeType(3).playerId(mer.getPlayerId())
                    .playerName(mer.getPlayerName())
                    .superTree(mer.getSuperTree())
                    .merName(mer.getMerName())
                    .orderNo(order.getOrderNo())
                    .build());
        }catch (ToBalanceNotEnoughException e){
            return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("","balanceNotEnough"));
        }

        return BaseResponse.SUCCESS;
    }
    /**
     * Ends a status 2 order as status 5. Only the order status changes; the merchant's balance and
     * frozen amounts are left as they are.
     */
    @Override
    public BaseResponse failSaler(BallPlayerFbOrder order){
        if(order.getStatus()!=2){
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("","statusError"));
        }
        BallPlayerFbOrder edit =
                BallPlayerFbOrder.builder().id( order.getId() ).status(5)
                        .build();
        ballPlayerFbOrderService.edit(edit);

        return BaseResponse.SUCCESS;
    }

    /**
     * Copies a new merchant name onto every account row whose mer_id matches the merchant id, so
     * searches by mer_name keep matching after a rename.
     */
    @Override
    public void editMerName(BallPlayerMer edit){
        UpdateWrapper updateWrapper = new UpdateWrapper();
        updateWrapper.set("mer_name",edit.getMerName());
        updateWrapper.eq("mer_id",edit.getId());
        update(updateWrapper);
    }



    /**
     * Casts the inherited getById result. It returns null when no row has that id, and buy2 checks
     * for that.
     */
    @Override
    public BallPlayerPayAccount findById(Long id){
        return (BallPlayerPayAccount)getById(id);
    }




    /**
     * Sets pay_status 0 on every account of the merchant's player in one update, matching on
     * player_id rather than mer_id.
     */
    @Override
    public void disabled(BallPlayerMer param){
        UpdateWrapper updateWrapper = new UpdateWrapper();
        updateWrapper.set("pay_status",0);
        updateWrapper.eq("player_id",param.getPlayerId());
        update(updateWrapper);
    }



    /**
     * Writes a completed recharge record for the buyer of a finished order, then passes it to
     * loggerRechargeService.editRe. That step takes the recharge further, using moneyParam in
     * scaled-back units. Nothing is written when no payment config of type 62 exists.
     */
    @Override
    public void editRe(BallPlayer player,BallPlayerFbOrder order) {
        BallPaymentManagement paymentManagement = paymentManagementService.findByType ( 62 );
        if(paymentManagement==null){
            return;
        }
        // short-lived redis key so the same player's recharge is not recorded twice
        String key = "player_safe_transfer:" + player.getId();
        // Following Redis TTL conventions, -1 means the key exists without an expiry and 0 or more
        // means it is still live. In both cases the call returns; a -1 key is given 3 seconds so
        // it cannot block the player forever.
        long o = redisUtil.getExpire(key);
        if(o>=-1l){
            if(o==-1l){
                redisUtil.expire(key,3);
            }
            return ;
        }
        // Two calls can both pass the TTL check. The incr decides between them: the first sees 1
        // and goes on, the second sees 2 and returns at the check below. The 5-second expiry then
        // clears the guard.
        long incr = redisUtil.incr(key,1L);

        redisUtil.expire(key,5);

        if(incr>1){
            return;
        }

        long money = order.getMoney();

        // moneySys is the order amount times the payment config rate, truncated. A product of
        // 9999.7 gives 9999, while money and moneyReal keep the full order amount.
        Double moneyd = BigDecimalUtil.mul(money, Double.parseDouble(paymentManagement.getRate()));
        long moneySys = moneyd.longValue();



        // Status 2 with moneyDiscount 0 is written directly, so the record is created in its final
        // state rather than going through a pending step.
        BallLoggerRecharge save = BallLoggerRecharge.builder()
                .playerId(player.getId())
                .accountType(player.getAccountType())
                .username(player.getUsername())
                .userId(player.getUserId())
                .superTree(player.getSuperTree())
                .step(player.getVipRank())
                .moneySys(moneySys)
                .payName(paymentManagement.getName())
                .type(paymentManagement.getPayTypeOnff())
                .payId(paymentManagement.getId())
                .status(2)
                .money(money)
                .moneyReal(money)
                .moneyDiscount(0l)
                .orderNo(order.getOrderNo())
                .createdAt ( System.currentTimeMillis() )
                .updatedAt ( System.currentTimeMillis() ).build();
        String superTree =player.getSuperTree();
        // A superTree of "0" or "_" means there is no upline, and both upline names are left
        // unset.
        if(!superTree.equals("0")&&!superTree.equals("_"))
        {
            // split drops trailing empty strings, so "_12_34_" gives ["", "12", "34"]: topUsername
            // is player 12's name and firstUsername is player 34's. For "_12_" the length is 2,
            // and both names come from player 12.
            String[] split = superTree.split("_");
            BallPlayer superPlayer = basePlayerService.findById(Long.parseLong(split[1]));
            save.setTopUsername(superPlayer.getUsername());
            if(split.length==2){
                save.setFirstUsername(superPlayer.getUsername());
            }else if(split.length>2){
                BallPlayer firstPlayer = basePlayerService.findById(Long.parseLong(split[2]));
                save.setFirstUsername(firstPlayer.getUsername());
            }
        }

        // Later steps need a positive generated id; if the id is not positive, the record is left
        // as inserted.
        BallLoggerRecharge insert = loggerRechargeService.insert(save);
        if(insert.getId()>0){
            // moneyParam turns moneySys back into display units by dividing by PLAYER_MONEY_UNIT.
            // A ParseException from editRe is swallowed, leaving the inserted record as it is.
            insert.setMoneyParam( String.valueOf( BigDecimalUtil.div(moneySys, BigDecimalUtil.PLAYER_MONEY_UNIT)));
            try {
                loggerRechargeService.editRe(insert,null);
                return;
            } catch (ParseException e) {
            }
        }
    }

    /**
     * Sets the account to sold out when the merchant's balance plus frozen amount falls below
     * minSale in scaled units. For example, 300 + 100 is below a threshold of 500, so the account
     * is delisted; at or above the threshold nothing changes.
     */
    @Override
    public void autoSoldout(BallPlayerMer mer,BallPlayerPayAccount merAccount,BallFbConfig one){
        if(mer.getBalance()+mer.getFrozenBalance() < (one.getMinSale())*BigDecimalUtil.PLAYER_MONEY_UNIT){
            BallPlayerPayAccount edit = BallPlayerPayAccount.builder().payStatus(0).build();
            edit.setId(merAccount.getId());
            edit(edit);
        }
    }

}
