/*
 * Records merchant recharge log rows and credits merchant balances when a recharge is confirmed,
 * using MyBatis-Plus on BallLoggerFbRechargeMapper. It also totals confirmed recharges (status 3)
 * for admin, operation and proxy reports. editRe is the confirmation path: a Redis guard stops
 * repeat callbacks for one order, the stored row and amount are checked, recharge converts the
 * amount and marks the row, the merchant balance and its change log are updated, and recharge
 * statistics are fed best-effort. Report methods build QueryWrappers on status 3, a time range and
 * a super_tree prefix; the proxy searches page by id and add into DTOs supplied by the caller.
 * Money is held as longs scaled by BigDecimalUtil.PLAYER_MONEY_UNIT.
 */
package com.evredor.ball.service.fb;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.auth.ToBalanceNotEnoughException;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallProxyLogger;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallLoggerFbRecharge;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerMerChange;
import com.evredor.ball.bean.dto.req.report.ReportDataRequest;
import com.evredor.ball.bean.dto.req.report.ReportOperateRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis2Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatis3Dto;
import com.evredor.ball.bean.dto.resp.admin.ProxyStatisDto;
import com.evredor.ball.contant.ColumnsContant;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.fb.BallLoggerFbRechargeMapper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallApiConfigService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallRechargeStatisService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.BasePlayerService;
import com.evredor.ball.service.impl.admin.BallPlayerServiceImpl;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.TimeUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose inherited save, getById, page, list, getOne and update calls all run against
 * the recharge log table through the mapper.
 */
@Service
public class BallLoggerFbRechargeServiceImpl extends ServiceImpl<BallLoggerFbRechargeMapper, BallLoggerFbRecharge> implements IBallLoggerFbRechargeService {

	/**
	 * Writes to the shared "API_LOG" logger, not a per-class logger; editRe uses it to record
	 * rejected amounts.
	 */
	private Logger adminLog = LoggerFactory.getLogger("API_LOG");

	/**
	 * Holds the per-order callback guard key in editRe and the per-player daily counter in more1u.
	 */
	@Autowired
	private RedisUtil redisUtil;
	
	@Autowired
	BasePlayerService basePlayerService;

	@Autowired
	IBallPlayerService ballPlayerService;

	@Autowired
	PlayerServiceImpl playerService;

	@Autowired
	IBallPaymentManagementService paymentManagementService;

	@Autowired
	IBallSystemConfigService systemConfigService;

	@Autowired
	IBallApiConfigService apiConfigService;
	
	@Autowired
    IBallPlayerMerService ballPlayerMerService;
	
	@Autowired
	IBallFbConfigService ballFbConfigService;
	
	@Autowired
    IBallPlayerMerChangeService ballPlayerMerChangeService;

	@Autowired
	private BallAdminService adminService;
	
	@Autowired
	private IBallPlayerReportService ballPlayerReportService;
	
	@Autowired
	private IBallPlayerGroupReportService ballPlayerGroupReportService;
	
	@Autowired
	private IBallRechargeStatisService rechargeStatisService;

	/**
	 * Admin search: each filter is added only when its parameter is set. An unknown player name
	 * adds no player filter at all, so rows of every player are searched.
	 */
	@Override
	public SearchResponse<BallLoggerFbRecharge> search(BallLoggerFbRecharge queryParam, Integer pageNo, Integer pageSize) {
		SearchResponse<BallLoggerFbRecharge> response = new SearchResponse<BallLoggerFbRecharge>();
		Page<BallLoggerFbRecharge> page = new Page<BallLoggerFbRecharge>(pageNo, pageSize);
		QueryWrapper<BallLoggerFbRecharge> query = new QueryWrapper<>();
		if (!StringUtils.isBlank(queryParam.getPlayerName())) {
			BallPlayer byUsername = basePlayerService.findByUsername(queryParam.getPlayerName());
			if (byUsername != null) {
				query.eq("player_id", byUsername.getId());
			}
		}
		if (!StringUtils.isBlank(queryParam.getOrderNo())) {
			query.eq("order_no", queryParam.getOrderNo());
		}
		if (queryParam.getStatus() != null) {
			query.eq("status", queryParam.getStatus());
		}
		if (queryParam.getMoneyMin() != null) {
			// Bounds arrive in display units and are scaled by PLAYER_MONEY_UNIT to match the
			// stored money_sys units.
			query.ge("money_sys", queryParam.getMoneyMin() * BigDecimalUtil.PLAYER_MONEY_UNIT);
		}
		if (queryParam.getMoneyMax() != null) {
			query.le("money_sys",queryParam.getMoneyMax() * BigDecimalUtil.PLAYER_MONEY_UNIT);
		}

		// 判断是时间查询,还是时间报表
		BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
		// A statisTime of 0 filters on creation time; any other value filters on updated_at, which
		// recharge sets when a row is confirmed.
		String queryTime = systemConfig.getStatisTime() == 0 ? "created_at" : "updated_at";
		if (!StringUtils.isBlank(queryParam.getBegin())) {
			try {
				// A malformed date is swallowed, so that side of the range stays open instead of
				// failing the search.
				long l = TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd");
				query.ge(queryTime, l);
			} catch (ParseException e) {
			}
		}
		if (!StringUtils.isBlank(queryParam.getEnd())) {
			try {
				long l = TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd");
				// Makes the end day inclusive: midnight of the end day plus 86,400,000 ms (one
				// day) reaches the next midnight.
				query.le(queryTime, l + 86400000);
			} catch (ParseException e) {
			}
		}
		// Newest rows first, because ids grow with insertion.
		query.orderByDesc("id");
		IPage<BallLoggerFbRecharge> pages = page(page, query);
		response.setPageNo(pages.getCurrent());
		response.setPageSize(pages.getSize());
		response.setTotalCount(pages.getTotal());
		response.setTotalPage(pages.getPages());
		response.setResults(pages.getRecords());
		return response;
	}

	/**
	 * Player-facing search: rows are always limited to the current player and may also be narrowed
	 * by order number.
	 */
	@Override
	public SearchResponse<BallLoggerFbRecharge> search(BallPlayer currPlayer, BallLoggerFbRecharge queryParam,
			Integer pageNo, Integer pageSize) {
		SearchResponse<BallLoggerFbRecharge> response = new SearchResponse<BallLoggerFbRecharge>();
		Page<BallLoggerFbRecharge> page = new Page<BallLoggerFbRecharge>(pageNo, pageSize);
		QueryWrapper<BallLoggerFbRecharge> query = new QueryWrapper<>();
		query.eq("player_id", currPlayer.getId());
		if (!StringUtils.isBlank(queryParam.getOrderNo())) {
			query.eq("order_no", queryParam.getOrderNo());
		}
		query.orderByDesc("id");
		// The count query is skipped, so totalCount and totalPage in the response do not reflect
		// the real number of rows.
		page.setSearchCount(false);

		IPage<BallLoggerFbRecharge> pages = page(page, query);
		response.setPageNo(pages.getCurrent());
		response.setPageSize(pages.getSize());
		response.setTotalCount(pages.getTotal());
		response.setTotalPage(pages.getPages());
		response.setResults(pages.getRecords());
		return response;
	}

	/**
	 * Maps a time code to a created_at range ending at today's end: 1 today, 2 yesterday, 3 from 7
	 * days before today's start (604,800,000 ms), 4 from 10 days before (864,000,000 ms), 5 from
	 * 30 days before. A null or unknown code adds no filter.
	 */
	static void searchCaseOnTime(QueryWrapper<BallLoggerFbRecharge> query, Integer time, BallSystemConfig systemConfig) {
		String statisTime = "created_at";
		if (time != null) {
			switch (time) {
			case 1:
				query.ge(statisTime, TimeUtil.getDayBegin().getTime());
				query.le(statisTime, TimeUtil.getDayEnd().getTime());
				break;
			case 2:
				query.ge(statisTime, TimeUtil.getBeginDayOfYesterday().getTime());
				query.le(statisTime, TimeUtil.getEndDayOfYesterday().getTime());
				break;
			case 3:
				query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 604800000);
				query.le(statisTime, TimeUtil.getDayEnd().getTime());
				break;
			case 4:
				query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 864000000);
				query.le(statisTime, TimeUtil.getDayEnd().getTime());
				break;
			case 5:
				// The L suffix is required because 2,592,000,000 exceeds the int range.
				query.ge(statisTime, TimeUtil.getDayBegin().getTime() - 2592000000L);
				query.le(statisTime, TimeUtil.getDayEnd().getTime());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * save writes the generated id back into the passed entity, so the returned object carries its
	 * new id.
	 */
	@Override
	public BallLoggerFbRecharge insert(BallLoggerFbRecharge loggerBet) {
		save(loggerBet);
		return loggerBet;
	}

	@Override
	public BallLoggerFbRecharge findById(Long id) {
		return getById(id);
	}

	/**
	 * getOne throws when more than one row matches, so order_no must be unique for this lookup to
	 * succeed.
	 */
	@Override
	public BallLoggerFbRecharge findByOrderId(String orderNo) {
		QueryWrapper queryWrapper = new QueryWrapper();
		queryWrapper.eq("order_no", orderNo);
		return getOne(queryWrapper);
	}

	/**
	 * With MyBatis-Plus's default field strategy only non-null fields are written, which lets
	 * callers pass a sparse entity holding just the id and the changed values.
	 */
	@Override
	public boolean edit(BallLoggerFbRecharge loggerRecharge) {
		return updateById(loggerRecharge);
	}

	/**
	 * Confirms a paid recharge and credits the merchant. Any exception rolls back the row update
	 * and the balance change together.
	 */
	@Transactional(rollbackFor = { RuntimeException.class,
			Exception.class }, isolation = Isolation.READ_UNCOMMITTED)
	@Override
	public BaseResponse editRe(BallLoggerFbRecharge aloggerRecharge)
			throws IOException, ToBalanceNotEnoughException, ParseException {
		BallPlayer player = basePlayerService.findById(aloggerRecharge.getPlayerId());
		// Only accounts whose accountType is 2 may be credited; any other type is refused before
		// any state changes.
		if (player.getAccountType() != 2) {
			return BaseResponse.failedWithMsg("tester cannot be recharged!");
		}
		String key = "player_pay_callback_up:" + aloggerRecharge.getOrderNo();
		// Any value of -1 or more is treated as the key already existing, meaning another call for
		// this order is in progress or just finished. The caller gets SUCCESS and no second credit
		// happens.
		long o = redisUtil.getExpire(key);
		if (o >= -1) {
			// -1 is handled as a key with no expiry; giving it 3 seconds stops it from blocking
			// this order permanently.
			if (o == -1) {
				redisUtil.expire(key, 3);
			}
			return BaseResponse.SUCCESS;
		}
		// The atomic increment settles a race between callers that both passed the check above:
		// only the one that gets 1 continues. The 5-second expiry clears the guard afterwards.
		long incr = redisUtil.incr(key, 1);
		redisUtil.expire(key, 5);
		if (incr > 1) {
			return BaseResponse.SUCCESS;
		}

		String moneyParam = aloggerRecharge.getMoneyParam();

		// Reloads the stored row; status 3 means it was already credited, so e28 is returned and
		// the balance is not credited a second time.
		BallLoggerFbRecharge dbRecharge = findById(aloggerRecharge.getId());
		if (dbRecharge.getStatus() == 3) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e28"));
		}
		try {
			// moneyParam is a decimal string in display units. It is scaled by PLAYER_MONEY_UNIT
			// and truncated by longValue, so fractions below one stored unit are lost. A parse
			// failure is only logged, and any money already set by the caller is kept.
			double moneyParamd = Double.parseDouble(moneyParam);
			Double mul = BigDecimalUtil.mul(moneyParamd, BigDecimalUtil.PLAYER_MONEY_UNIT);
			aloggerRecharge.setMoney(mul.longValue());
		} catch (Exception e) {
			adminLog.info("交易金额不正确{}", aloggerRecharge);
		}

		// A missing or zero amount is refused with e54 before anything is written.
		if (aloggerRecharge.getMoney() == null || aloggerRecharge.getMoney() == 0) {
			adminLog.info("交易金额为null或者是0{}", aloggerRecharge);
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e54"));
		}

		// This entity carries only the id and status 3. recharge adds the amounts and updatedAt
		// before one updateById, so confirmation and amounts land in the same update.
		BallLoggerFbRecharge edit = BallLoggerFbRecharge.builder().status(3).build();
		edit.setId(dbRecharge.getId());

		// Payment management of type 1 supplies the conversion rate that recharge applies.
		BallPaymentManagement paymentManagement = paymentManagementService.findByType(1);
		BaseResponse res = null;
		res = recharge(aloggerRecharge.getPlayerId(), edit, paymentManagement, dbRecharge, aloggerRecharge.getMoney());
		// Any non-200 result from recharge is passed straight back to the caller.
		if (!res.getCode().equals(200)) {
			adminLog.info("商户充值失败{}", aloggerRecharge);
			return res;
		}

		// Statistics are best-effort: exceptions are printed and swallowed, so a failure here does
		// not roll back the credit. The report row takes moneySys and updatedAt from the values
		// recharge just set.
		try {
			// 充值报表
			BallLoggerRecharge build = BallLoggerRecharge.builder().superTree(player.getSuperTree())
					.moneySys(edit.getMoneySys()).updatedAt(edit.getUpdatedAt()).build();
			rechargeStatisService.rechargeStatis(build);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Sums money_sys over all confirmed rows, and the total comes back in the money_sys field of
	 * one entity. The null-element check covers an aggregate row with no non-null column, which
	 * maps to null and is reported as 0.
	 */
	@Override
	public Long statisTotal() {
		QueryWrapper queryWrapper = new QueryWrapper();
		queryWrapper.select("sum(money_sys) as money_sys");
		queryWrapper.eq("status", 3);
		List<BallLoggerFbRecharge> list = list(queryWrapper);
		if (list == null || list.isEmpty() || list.get(0) == null) {
			return 0l;
		}
		return list.get(0).getMoneySys();
	}

	/**
	 * Expires pending recharges: rows still at status 1 that were created more than 1,800,000 ms
	 * (30 minutes) ago are moved to status 4 in one update.
	 */
	@Override
	public void refreshStatus() {
		UpdateWrapper updateWrapper = new UpdateWrapper();
		updateWrapper.set("status", 4);
		updateWrapper.eq("status", 1);
		updateWrapper.le("created_at", System.currentTimeMillis() - 1800000);
		update(updateWrapper);
	}

	/**
	 * Report totals. The aliases put the distinct player count into player_id, the row count into
	 * id and the discount sum into discount, so the single returned entity carries the aggregates
	 * in those fields.
	 */
	@Override
	public BallLoggerFbRecharge statisTotal(ReportDataRequest reportDataRequest, BallSystemConfig systemConfig) {
		QueryWrapper queryWrapper = new QueryWrapper();
		queryWrapper.select("sum(money_sys) as money_sys,count(distinct player_id) as player_id,count(id) as id,sum(discount) discount");
		queryWrapper.eq("status", 3);
		// Time filtering is delegated to BallPlayerServiceImpl.queryByTime on the UPDATED_AT
		// column, using the request's time code and its begin and end.
		BallPlayerServiceImpl.queryByTime(queryWrapper, reportDataRequest.getTime(), reportDataRequest.getBegin(),
				reportDataRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
		BallPlayer player = null;
		// A userId takes priority over a username. If neither resolves to a player, totals cover
		// all players.
		if (reportDataRequest.getUserId() != null) {
			player = basePlayerService.findByUserId(reportDataRequest.getUserId());
		} else if (!StringUtils.isBlank(reportDataRequest.getUsername())) {
			player = basePlayerService.findByUsername(reportDataRequest.getUsername());
		}
		if (player != null) {
			// Prefix match on the player's own tree plus its id selects all descendants. For
			// example, super_tree "1_" and id 7 give the prefix "1_7_". The underscore is escaped
			// because it is a LIKE wildcard.
			queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
		}
		BallLoggerFbRecharge  list = getOne(queryWrapper);
		return list;
	}
	
	/**
	 * Sums confirmed recharges of the player's descendants whose step is below vipRank plus
	 * CommonContant.PLAYER_QUERY_STEP, which caps how deep below the player rows are counted.
	 */
	@Override
	public BallLoggerFbRecharge statisTotal(ReportDataRequest reportDataRequest, BallSystemConfig systemConfig, BallPlayer player) {
		QueryWrapper queryWrapper = new QueryWrapper();
		queryWrapper.select("sum(money_sys) as money_sys");
		queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
        queryWrapper.lt("step", player.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
		queryWrapper.eq("status", 3);
		BallPlayerServiceImpl.queryByTime(queryWrapper, reportDataRequest.getTime(), reportDataRequest.getBegin(),
				reportDataRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
		BallLoggerFbRecharge list = getOne(queryWrapper);
		return list;
	}

	/**
	 * Builds one keyset page for search: id > lastId continues after the previous page, and lastId
	 * 0 starts at the beginning. A null level counts every descendant; a set level also requires
	 * step <= vipRank + level.
	 */
	private QueryWrapper<BallLoggerFbRecharge> createQuery(BallSystemConfig systemConfig, BallProxyLogger queryParam,
			BallPlayer proxyUser, long lastId) {
		QueryWrapper<BallLoggerFbRecharge> query = new QueryWrapper<>();

		if (lastId != 0) {
			query.gt("id", lastId);
		}
		if (queryParam.getLevel() == null) {
			if (queryParam.getSelf() == 1) {
				// and() wraps the OR in parentheses, so including the proxy's own rows does not
				// bypass the status and time conditions added later.
				query.and(wrapper -> wrapper.eq("player_id", proxyUser.getId()).or()
						.likeRight("super_tree", proxyUser.getSuperTree() + proxyUser.getId() + "\\_"));
			} else {
				query.likeRight("super_tree", proxyUser.getSuperTree() + proxyUser.getId() + "\\_");
			}
		} else {
			String regx = proxyUser.getSuperTree() + proxyUser.getId() + "\\_";
			if (queryParam.getSelf() == 1) {
				query.and(
						wrapper -> wrapper.eq("player_id", proxyUser.getId()).or().likeRight("super_tree", regx));
				query.le("step", proxyUser.getVipRank() + queryParam.getLevel());
			} else {
				query.likeRight("super_tree", regx);
				query.le("step", proxyUser.getVipRank() + queryParam.getLevel());
			}
		}
		query.eq("status",3);
		// This query always filters on updated_at, whatever statisTime says, unlike the other
		// range queries here.
		String queryTime = "updated_at";
		if (!StringUtils.isEmpty(queryParam.getBegin())) {
			try {
				// begin is exclusive (gt), and the end bound is the next midnight after the end
				// day.
				query.gt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (!StringUtils.isEmpty(queryParam.getEnd())) {
			try {
				query.lt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd") + 86400000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return query;
	}

	/**
	 * Walks all matching confirmed rows in pages of 2000, in ascending id order. lastId is
	 * advanced to the last row seen, and the loop stops on an empty page. Amounts and recharging
	 * players are added into statisDto1 as the overall total and into the per-player entries of
	 * list2Map.
	 */
	@Override
	public void search(BallProxyLogger queryParam, List<Long> ids, ProxyStatisDto statisDto1,
			Map<Long, ProxyStatisDto> list2Map, BallPlayer proxyUser, BallSystemConfig systemConfig) {
		long lastId = 0;
		while (true) {
			QueryWrapper<BallLoggerFbRecharge> query = createQuery(systemConfig, queryParam, proxyUser, lastId);
			query.orderByAsc("id");
			query.last("limit 2000");
			List<BallLoggerFbRecharge> records = list(query);
			if (records == null || records.isEmpty() || records.get(0) == null) {
				break;
			}
			for (BallLoggerFbRecharge item : records) {
				lastId = item.getId();
				// When proxyLine is 0, a row counts only if the recharging player itself has an
				// entry in list2Map.
				if (queryParam.getProxyLine() == 0) {
					ProxyStatisDto proxyStatisDto = list2Map.get(item.getPlayerId());
					if (proxyStatisDto != null) {
						Set<Long> rechargePlayerSet = statisDto1.getRechargePlayerSet();
						rechargePlayerSet.add(item.getPlayerId());
						statisDto1.setRechargeMoney(statisDto1.getRechargeMoney() + item.getMoneySys());

						Set<Long> rechargePlayerSet1 = proxyStatisDto.getRechargePlayerSet();
						rechargePlayerSet1.add(item.getPlayerId());
						proxyStatisDto.setRechargeMoney(proxyStatisDto.getRechargeMoney() + item.getMoneySys());
					}
				} else {
					// Otherwise every ancestor in super_tree, plus the player itself, that has an
					// entry receives the amount. For example, "1_7_" with player 9 gives
					// ["1","7","9"]; if 7 and 9 are mapped, both are credited. The added flag adds
					// the row to statisDto1 only once.
					String superTree = item.getSuperTree();
					String[] split = superTree.split("_");

					List<String> strings = new ArrayList<>(Arrays.asList(split));
					strings.add(item.getPlayerId().toString());
					boolean added = false;
					for (String sitem : strings) {
						// Blank pieces come from leading or doubled underscores in super_tree and
						// are skipped so Long.parseLong never sees them.
						if (StringUtils.isBlank(sitem)) {
							continue;
						}
						ProxyStatisDto proxyStatisDto = list2Map.get(Long.parseLong(sitem));
						if (proxyStatisDto == null) {
							continue;
						}
						if (!added) {
							Set<Long> rechargePlayerSet = statisDto1.getRechargePlayerSet();
							rechargePlayerSet.add(item.getPlayerId());
							statisDto1.setRechargeMoney(statisDto1.getRechargeMoney() + item.getMoneySys());
							added = true;
						}
						Set<Long> rechargePlayerSet = proxyStatisDto.getRechargePlayerSet();
						rechargePlayerSet.add(item.getPlayerId());
						proxyStatisDto.setRechargeMoney(proxyStatisDto.getRechargeMoney() + item.getMoneySys());
					}
				}

				// The proxy's own recharges are also added to the overall total.
				if (item.getPlayerId().equals(proxyUser.getId())) {
					Set<Long> rechargePlayerSet = statisDto1.getRechargePlayerSet();
					rechargePlayerSet.add(item.getPlayerId());
					statisDto1.setRechargeMoney(statisDto1.getRechargeMoney() + item.getMoneySys());
				}
			}
		}

	}

	/**
	 * Builds one keyset page for searchProxy2. Only the columns that bucketing needs are selected,
	 * the time column follows statisTime, and only descendants of playerProxy match.
	 */
	private QueryWrapper<BallLoggerFbRecharge> createQuery(BallProxyLogger queryParam, BallPlayer playerProxy,
			BallSystemConfig systemConfig, long lastId) {
		QueryWrapper<BallLoggerFbRecharge> query = new QueryWrapper<>();
		query.select("id,player_id,created_at,updated_at,money_sys");
		if (lastId != 0) {
			query.gt("id", lastId);
		}
		query.eq("status", 3);
		String queryTime = systemConfig.getStatisTime() == 0 ? "created_at" : "updated_at";
		if (!StringUtils.isEmpty(queryParam.getBegin())) {
			try {
				query.gt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getBegin(), "yyyy-MM-dd"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (!StringUtils.isEmpty(queryParam.getEnd())) {
			try {
				query.lt(queryTime, TimeUtil.stringToTimeStamp(queryParam.getEnd(), "yyyy-MM-dd") + 86400000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		query.likeRight("super_tree", playerProxy.getSuperTree() + playerProxy.getId() + "\\_");
		return query;
	}

	/**
	 * Splits a proxy's descendants' confirmed recharges into daily buckets, paging 2000 rows at a
	 * time by id. Each row's day key is built from created_at or updated_at, following statisTime.
	 */
	@Override
	public void searchProxy2(BallProxyLogger queryParam, Map<String, ProxyStatis2Dto> dataMap, BallPlayer playerProxy,
			ProxyStatis2Dto total, BallSystemConfig systemConfig) {
		long lastId = 0;
		while (true) {
			QueryWrapper<BallLoggerFbRecharge> query = createQuery(queryParam, playerProxy, systemConfig, lastId);
			query.orderByAsc("id");
			query.last("limit 2000");
			List<BallLoggerFbRecharge> records = list(query);
			if(records==null || records.isEmpty() || records.get(0)==null) {
				break;
			}
			for (BallLoggerFbRecharge item : records) {
				lastId = item.getId();
				Long time = systemConfig.getStatisTime()==0 ? item.getCreatedAt() : item.getUpdatedAt();
				String ymd = TimeUtil.longToStringYmd(time);
				ProxyStatis2Dto proxyStatis2Dto = dataMap.get(ymd);
				// Rows whose day has no bucket in dataMap are ignored, so total covers only the
				// days the caller supplied.
				if(proxyStatis2Dto!=null) {
					Set<Long> rechargePlayerSet = proxyStatis2Dto.getRechargeSafePlayerSet();
					rechargePlayerSet.add(item.getPlayerId());
					proxyStatis2Dto.setRechargeMoney(proxyStatis2Dto.getRechargeMoney() + item.getMoneySys());

					Set<Long> rechargePlayerSett = total.getRechargeSafePlayerSet();
					rechargePlayerSett.add(item.getPlayerId());
					total.setRechargeMoney(total.getRechargeMoney() + item.getMoneySys());
				}
			}
		}
	}

	/**
	 * Fills safeRecharge on each balance-change record with that player's summed confirmed
	 * recharges under the same operation filters. The first query fetches one matching row without
	 * ordering and uses its id as the inclusive lower id bound of the second query; when nothing
	 * matches, the bound is 0.
	 */
	@Override
	public void statisOperate(List<BallBalanceChange> records, ReportOperateRequest reportOperateRequest) {
		QueryWrapper queryOne = createStatisOperateQuery(reportOperateRequest, -1, null);
		queryOne.last("limit 1");
		BallLoggerFbRecharge one = getOne(queryOne);
		if(one==null) {
			one = new BallLoggerFbRecharge();
			one.setId(0l);
		}else if(one.getId()==null) {
			one.setId(0l);
		}
		List<Long> ids = new ArrayList<>();
		Map<Long,BallBalanceChange> map = new HashMap<>();
		// If records repeat a player id, the map keeps the last record, and only that one receives
		// the sum.
		for (BallBalanceChange item : records) {
			ids.add(item.getPlayerId());
			map.put(item.getPlayerId(), item);
		}
		
		QueryWrapper query = createStatisOperateQuery(reportOperateRequest, one.getId(), ids);
		query.select("sum(money_sys) money_sys,player_id");
		query.groupBy("player_id");
		List<BallLoggerFbRecharge> list = list(query);
		// Results are grouped by player_id and restricted to the collected ids, so each row maps
		// back to a record. Players with no confirmed recharge keep their previous safeRecharge
		// value.
		for (BallLoggerFbRecharge item : list) {
			BallBalanceChange ballBalanceChange = map.get(item.getPlayerId());
			ballBalanceChange.setSafeRecharge(item.getMoneySys());
		}
	}

	/**
	 * Adds confirmed recharge money and the count of distinct recharging players to both data and
	 * total. The range uses the fixed time code 7 with the request's begin and end.
	 */
	@Override
	public void statisTotal(BallProxyLogger reportDataRequest, BallSystemConfig systemConfig, ProxyStatis3Dto data, ProxyStatis3Dto total) {
		QueryWrapper queryWrapper = new QueryWrapper();
		queryWrapper.select("sum(money_sys) as money_sys,count(distinct player_id) as player_id,count(id) as id,sum(discount) discount");
		queryWrapper.eq("status",3);
		BallPlayerServiceImpl.queryByTime(queryWrapper, 7, reportDataRequest.getBegin(),
				reportDataRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
		BallPlayer player = null;
		if (reportDataRequest.getPlayerId() != null) {
			player = basePlayerService.findById(reportDataRequest.getPlayerId());
		} else if (!StringUtils.isBlank(reportDataRequest.getPlayerName())) {
			player = basePlayerService.findByUsername(reportDataRequest.getPlayerName());
		}
		if (player != null) {
			queryWrapper.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
		}
		BallLoggerFbRecharge list = getOne(queryWrapper);
		// A null sum (no matching rows) is added as 0.
		data.setRechargeMoney(data.getRechargeMoney() + (list.getMoneySys()==null ? 0 :list.getMoneySys()));
		// player_id holds count(distinct player_id) from the select, so this adds the number of
		// distinct players who recharged.
		data.setRechargeCount(data.getRechargeCount() + list.getPlayerId().intValue());
		total.setRechargeMoney(total.getRechargeMoney() + (list.getMoneySys()==null ? 0 :list.getMoneySys()) );
		total.setRechargeCount(total.getRechargeCount() + list.getPlayerId().intValue() );
	}

	/**
	 * Resets today_balance, today_gain and today_count to 0 on every row; there is no where
	 * condition.
	 */
	@Override
	public void clearDayStatis() {
		UpdateWrapper updateWrapper = new UpdateWrapper();
		updateWrapper.set("today_balance", 0);
		updateWrapper.set("today_gain", 0);
		updateWrapper.set("today_count", 0);
		update(updateWrapper);
	}

	/**
	 * Shared filter for statisOperate: an id of -1 means no lower id bound, and null ids means no
	 * player list. A username with no treeType matches that exact player; treeType 1 matches
	 * direct children only, and 2 matches all descendants. An unknown username adds no filter.
	 */
	private QueryWrapper createStatisOperateQuery(ReportOperateRequest reportOperateRequest, long id, List<Long> ids) {
		QueryWrapper query = new QueryWrapper();
		if(id!=-1) {
			query.ge("id", id);
		}
		if(ids!=null) {
			query.in("player_id", ids);
		}
		query.eq("status", 3);
		
		BallPlayer playerTree = null;
		if (!StringUtils.isBlank(reportOperateRequest.getUsername())) {
			if (reportOperateRequest.getTreeType() == null) {
				BallPlayer player = basePlayerService.findByUsername(reportOperateRequest.getUsername());
				if (player != null) {
					query.eq("player_id", player.getId());
				}
			} else {
				playerTree = basePlayerService.findByUsername(reportOperateRequest.getUsername());
			}
		}

		if (reportOperateRequest.getTreeType() != null && playerTree != null) {
			if (reportOperateRequest.getTreeType() == 1) {
				// Equality on the parent's tree plus its id and "_" selects only direct children.
				// No escape is needed because this is not a LIKE.
				query.eq("super_tree", playerTree.getSuperTree() + playerTree.getId() + "_");
			} else if (reportOperateRequest.getTreeType() == 2) {
				query.likeRight("super_tree", playerTree.getSuperTree() + playerTree.getId() + "\\_");
			}
		}
		if(reportOperateRequest.getTime()!=null) {
			BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
			BallPlayerServiceImpl.queryByTime(query, reportOperateRequest.getTime(), reportOperateRequest.getBegin(),
					reportOperateRequest.getEnd(), ColumnsContant.UPDATED_AT, systemConfig);
		}
		return query;
	}
	
	/**
	 * Converts the confirmed amount, writes it onto the log row and credits the merchant. The rate
	 * comes from payment management, or else from usdtWithdrawPer when that is above 0; otherwise
	 * money is used unchanged. For example, money 1000 at rate 7 gives realMoneySys 7000.
	 */
	private BaseResponse recharge(Long playerId, BallLoggerFbRecharge loggerRecharge,
			BallPaymentManagement paymentManagement, BallLoggerFbRecharge dbRecharge, Long money) throws IOException, ToBalanceNotEnoughException {
		Double mulReal = money.doubleValue();
		Double more1 = 1.00 * BigDecimalUtil.PLAYER_MONEY_UNIT;
		BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
		if (paymentManagement.getRate() != null) {
			double rate = Double.parseDouble(paymentManagement.getRate());
			mulReal = BigDecimalUtil.mul(mulReal, rate);
			more1 = BigDecimalUtil.mul(more1,rate);
		} else {
			Double aDouble = Double.valueOf(systemConfig.getUsdtWithdrawPer());
			if(aDouble>0) {
				mulReal = BigDecimalUtil.mul(mulReal, aDouble);
				more1 = BigDecimalUtil.mul(more1,aDouble);
			}
		}
		Long realMoneySys = mulReal.longValue();
		Long more1ag = more1.longValue();
		
		BallFbConfig one = ballFbConfigService.findOne();
		long totalDiscount = 0;
		if(one!=null && !StringUtils.isBlank(one.getRate())) {
			// The discount is realMoneySys times the configured rate, divided by PER_UNIT and
			// truncated. It is 0 when there is no config or its rate is blank.
			Double mul = BigDecimalUtil.mul(realMoneySys, Double.valueOf(one.getRate()));
			mul = BigDecimalUtil.div(mul, BigDecimalUtil.PER_UNIT);
			totalDiscount = mul.longValue();
		}
		
		loggerRecharge.setMoneySys(realMoneySys);
		loggerRecharge.setMoneyReal(money);
		loggerRecharge.setDiscount(totalDiscount);
		// updatedAt is what updated_at-based reports and the statistics row in editRe use as the
		// confirmation time.
		loggerRecharge.setUpdatedAt(System.currentTimeMillis());
		boolean editRes = edit(loggerRecharge);
		// e50 is returned when the update affected no row; this happens before any balance is
		// touched.
		if (!editRes) {
			return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "e50"));
		}
		
		// 增加商户余额
		BallPlayerMer edit = BallPlayerMer.builder().balance(realMoneySys + totalDiscount).cumulativeGain(totalDiscount)
				.cumulativeBalance(realMoneySys).build();
		// The change rows below treat the balance returned by edit as the balance after this
		// credit. For example, a returned 10,500 with realMoneySys 10,000 and discount 500 gives a
		// principal row from 0 to 10,000 and a discount row from 10,000 to 10,500.
		edit.setPlayerId(playerId);
		BallPlayerMer edited = ballPlayerMerService.edit(edit);

		ballPlayerMerChangeService.insert(BallPlayerMerChange.builder().initMoney(edited.getBalance() - realMoneySys - totalDiscount)
				.changeMoney(realMoneySys).dnedMoney(edited.getBalance() - totalDiscount)
				.createdAt(System.currentTimeMillis()).changeType(0).orderNo(dbRecharge.getOrderNo())
				.playerId(dbRecharge.getPlayerId()).playerName(dbRecharge.getPlayerName())
				.superTree(dbRecharge.getSuperTree()).merName(edited.getMerName()).build());
		// The discount gets its own change row (type 2) only when it is positive; the principal
		// row above is type 0.
		if(totalDiscount>0) {
			ballPlayerMerChangeService
			.insert(BallPlayerMerChange.builder().initMoney(edited.getBalance() - totalDiscount).changeMoney(totalDiscount)
					.dnedMoney(edited.getBalance()).createdAt(System.currentTimeMillis()).changeType(2)
					.orderNo(dbRecharge.getOrderNo()).playerId(dbRecharge.getPlayerId())
					.playerName(dbRecharge.getPlayerName()).superTree(dbRecharge.getSuperTree())
					.merName(edited.getMerName()).build());
		}
		return BaseResponse.successWithMsg("success");
	}
	
	/**
	 * Grants an extra amount, more1L, to the merchant balance. It does nothing when the More1u
	 * switch is 0 or the money is below More1uMin scaled by PLAYER_MONEY_UNIT.
	 */
	private void more1u(Long more1L, Long playerId, BallLoggerFbRecharge dbRecharge, BallSystemConfig systemConfig,Long money) throws ToBalanceNotEnoughException {
		if(systemConfig.getMore1u()==0) {
			return;
		}
		if(money < systemConfig.getMore1uMin() * BigDecimalUtil.PLAYER_MONEY_UNIT) {
			return;
		}
		String key = "player_pay_count_day:" + playerId;
		Object o = redisUtil.get(key);
		int count = 0;
		if (o != null) {
			count = Integer.parseInt(o.toString());
		}
		// A null or 0 More1uCount means no limit; otherwise the grant stops once the per-player
		// Redis counter reaches it.
		if (systemConfig.getMore1uCount() == null || systemConfig.getMore1uCount()==0 || count < systemConfig.getMore1uCount()) {
			// 第1u送的钱
			BallPlayerMer edit1 = BallPlayerMer.builder().balance(more1L).build();
			edit1.setPlayerId(playerId);
			BallPlayerMer edited1 = ballPlayerMerService.edit(edit1);
			ballPlayerMerChangeService
					.insert(BallPlayerMerChange.builder().initMoney(edited1.getBalance() - more1L)
							.changeMoney(more1L).dnedMoney(edited1.getBalance())
							.createdAt(System.currentTimeMillis()).changeType(5).orderNo(dbRecharge.getOrderNo())
							.playerId(dbRecharge.getPlayerId()).playerName(dbRecharge.getPlayerName())
							.changeType(dbRecharge.getStep()).superTree(dbRecharge.getSuperTree()).merName(edited1.getMerName()).build());
			// The counter is increased only after a grant, so refused attempts do not use up the
			// allowance.
			redisUtil.incr(key, 1);
		}
	}
}
