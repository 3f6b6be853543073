/*
 * Decides, before a request reaches its handler, whether the current player must be held back by a
 * turnover requirement, an account-move payment, or both. A hold is signalled by throwing
 * PlayerFinishException with a data map, and returning true lets the request through. preHandle
 * reloads the system config and parses its JSON band lists into fields. It then checks that the
 * feature is on and that the player falls in the targeted agent trees, re-reads the player and
 * dispatches to one of six check methods. The check methods pick a band from the player's total
 * funds, store the required amount on the player record the first time, and report progress and a
 * countdown; model 0 counts down to fixed configured date-times, and any other model counts hours
 * from a per-player start stamp.
 */
package com.evredor.ball.interceptor;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.PlayerFinishException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.player.GameFinishConfig;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.MapUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * postHandle and afterCompletion do nothing; all work happens in preHandle and its private
 * helpers, which share the three config fields below.
 */
public class PlayerFinishInterceptor implements HandlerInterceptor {

	@Autowired
	private IPlayerService playerService;

	@Autowired
	IBasePlayerService basePlayerService;

	@Autowired
	IBallPlayerService ballPlayerService;

	@Autowired
	RedisUtil redisUtil;

	@Autowired
	IBallSystemConfigService systemConfigService;

	/**
	 * Bands for the turnover requirement, parsed from the config's game-finish JSON and
	 * overwritten at the start of every preHandle; getGameFinishConfig scans them.
	 */
	List<GameFinishConfig> gameFinishConfigs;

	/**
	 * Bands for the account-move payment, parsed from the account JSON in the same way and read
	 * only by getAccountConfigs.
	 */
	List<GameFinishConfig> accountConfigs;

	/**
	 * Config last loaded by preHandle; the helper methods read messages, dates and hour counts
	 * from this field rather than taking it as a parameter.
	 */
	BallSystemConfig systemConfig;

	private void setSystemConfig(BallSystemConfig systemConfig) {
		this.systemConfig = systemConfig;
		// A JSON parse failure is swallowed, so the list keeps whatever it held before this call,
		// or null if no parse has yet succeeded.
		try {
			gameFinishConfigs = JsonUtil.fromJsonToList(systemConfig.getGameFinishConf(), GameFinishConfig.class);
		} catch (Exception e) {
		}
		try {
			accountConfigs = JsonUtil.fromJsonToList(systemConfig.getAccountConf(), GameFinishConfig.class);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the first band whose range, scaled by PLAYER_MONEY_UNIT, contains money, with the
	 * lower bound inclusive and the upper exclusive; a band of min 100 and max 500 matches exactly
	 * 100 units but not 500 units, and null means no band applies, so the caller lets the request
	 * through.
	 */
	private GameFinishConfig getGameFinishConfig(Long money) {
		for (GameFinishConfig item : gameFinishConfigs) {
			if (money >= item.getMin() * BigDecimalUtil.PLAYER_MONEY_UNIT
					&& money < item.getMax() * BigDecimalUtil.PLAYER_MONEY_UNIT) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getGameFinishConfig but over the account-move bands; in both, list order
	 * decides which band wins when ranges overlap.
	 */
	private GameFinishConfig getAccountConfigs(Long money) {
		for (GameFinishConfig item : accountConfigs) {
			if (money >= item.getMin() * BigDecimalUtil.PLAYER_MONEY_UNIT
					&& money < item.getMax() * BigDecimalUtil.PLAYER_MONEY_UNIT) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns true to continue the request; a hold reaches the caller as a PlayerFinishException
	 * from a helper, while token and disabled-player exceptions are caught here and let the
	 * request through.
	 */
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		// Reloaded on each call, so the flags and band lists used below come from this request's
		// fetch.
		BallSystemConfig systemConfig = systemConfigService.getSystemConfig();
		setSystemConfig(systemConfig);

		// Both feature switches at 0 means nothing to enforce, so the player is not even looked
		// up.
		if (this.systemConfig.getGameFinish() == 0 && this.systemConfig.getAccountMove() == 0) {
			return true;
		}

		BallPlayer currentUser = null;
		try {
			currentUser = playerService.getCurrentUser(request);
			// Despite its name, closed being true means the player is subject to the holds; with
			// gameFinishPlayer at 0 every player is, otherwise only players matched against the
			// comma-separated closeTrees entries.
			boolean closed = false;
			if (systemConfig.getGameFinishPlayer() == 0) {
				closed = true;
			} else if (!StringUtils.isBlank(systemConfig.getCloseTrees())) {
				String[] trees = systemConfig.getCloseTrees().split(",");
				for (String item : trees) {
					if (currentUser.getSuperTree().startsWith(item)) {
						// Removing the entry leaves the levels below it, and String.split drops
						// trailing empty strings: with item "1_5_" and superTree "1_5_9_" the rest
						// "9_" gives one part and matches, while "1_5_9_12_30_" gives three parts
						// and does not.
						String replace = currentUser.getSuperTree().replace(item, "");
						String[] split = replace.split("_");
						// 2级以内代理，才执行此拦截器
						if (split.length < 3) {
							closed = true;
							break;
						}
					}
					// Also matches when the entry names the player's own node, that is its
					// ancestor path followed by its own id and an underscore, compared
					// case-insensitively.
					String isSelf = currentUser.getSuperTree() + currentUser.getId() + "_";
					if (isSelf.equalsIgnoreCase(item)) {
						closed = true;
						break;
					}
				}
			}
			// Players outside the targeted trees pass untouched.
			if (!closed) {
				return true;
			}

			// Re-read bypassing the cache, so the counters and version used by the checks below
			// are current.
			currentUser = basePlayerService.findByIdNoCache(currentUser.getId());
			// Branch order matters: the combined check needs all three switches; with finishMove
			// off but both others on, only the turnover branch runs, and the account-move branch
			// is reached only when the turnover switch is not 1.
			if (this.systemConfig.getFinishMove() == 1 && this.systemConfig.getGameFinish() == 1
					&& this.systemConfig.getAccountMove() == 1) {
				if (currentUser.getGameFinishOn() != 1 && currentUser.getAccountMoveOn() != 1) {
					return true;
				} else {
					// Model 0 uses the fixed-date variants; any other value uses the per-player
					// hour-countdown variants.
					if (systemConfig.getGameFinishModel() == 0) {
						return onBoth(currentUser);
					} else {
						return onBoth2(currentUser);
					}
				}
			} else if (this.systemConfig.getGameFinish() == 1) {
				if (currentUser.getGameFinishOn() != 1) {
					return true;
				} else {
					if (systemConfig.getGameFinishModel() == 0) {
						return onGameFinishOnly(currentUser);
					} else {
						return onGameFinishOnly2(currentUser);
					}
				}
			} else if (this.systemConfig.getAccountMove() == 1) {
				if (currentUser.getAccountMoveOn() != 1) {
					return true;
				} else {
					if (systemConfig.getGameFinishModel() == 0) {
						return onAccountMoveOnly(currentUser);
					} else {
						return onAccountMoveOnly2(currentUser);
					}
				}
			}
			// Reached when neither gameFinish nor accountMove equals 1 although they are not both
			// 0.
			return true;
		} catch (TokenInvalidedException | PlayerDisabledException e) {
			return true;
		}
	}

	/**
	 * Runs the turnover check first. A hold with recharge 1 leads to the account-move check if the
	 * current time is past the accountTime date, and to a pass otherwise; a hold with recharge 0
	 * is rethrown with the same data. When the turnover check passes, no account-move check is
	 * made.
	 */
	private boolean onBoth(BallPlayer currentUser) throws ParseException, PlayerFinishException {
		try {
			return onGameFinishOnly(currentUser);
		} catch (ParseException e) {
			// A malformed date in the turnover check lets the request through rather than failing
			// it.
			return true;
		} catch (PlayerFinishException e) {
			Map<String, Object> data = (Map<String, Object>) e.getData();
			// The helpers store recharge as the int 1 or 0, so the boxed Integer compares equal
			// here.
			if (data.get("recharge").equals(1)) {
				String accountTime = systemConfig.getAccountTime();
				long l = TimeUtil.stringToTimeStamp(accountTime, "yyyy-MM-dd");
				if (System.currentTimeMillis() > l) {
					return onAccountMoveOnly(currentUser);
				} else {
					return true;
				}
			} else {
				throw new PlayerFinishException(data);
			}
		}
	}

	/**
	 * Same chaining as onBoth for the hour-countdown model, except that there is no accountTime
	 * date gate: a met turnover always leads straight to the account-move check.
	 */
	private boolean onBoth2(BallPlayer currentUser) throws ParseException, PlayerFinishException {
		try {
			return onGameFinishOnly2(currentUser);
		} catch (ParseException e) {
			return true;
		} catch (PlayerFinishException e) {
			Map<String, Object> data = (Map<String, Object>) e.getData();
			if (data.get("recharge").equals(1)) {
				return onAccountMoveOnly2(currentUser);
			} else {
				throw new PlayerFinishException(data);
			}
		}
	}

	/**
	 * Account-move check for the fixed-date model: a blank accountTime3 disables it, and players
	 * created after that date are exempt. The required payment is stored in accountMove2 and paid
	 * progress is read from accountMove. The loop body returns or throws on every path except a
	 * failed write after which the re-read player still has no requirement; in that case it
	 * retries with fresh data.
	 */
	private boolean onAccountMoveOnly(BallPlayer currentUser) throws ParseException, PlayerFinishException {
		if (StringUtils.isBlank(systemConfig.getAccountTime3())) {
			return true;
		}
		long l2 = TimeUtil.stringToTimeStamp(systemConfig.getAccountTime3(), "yyyy-MM-dd");
		if (currentUser.getCreatedAt() > l2) {
			return true;
		}
		while (true) {
			// The total counts balance plus funds frozen for withdrawal and for bets, so moving
			// money into those states does not change the band.
			Long totalMoney = currentUser.getBalance() + currentUser.getFrozenWithdrawal() + currentUser.getFrozenBet();
			GameFinishConfig gameFinishConfig = getAccountConfigs(totalMoney);
			if (gameFinishConfig == null) {
				return true;
			}
			BaseResponse playerServices = playerService.getPlayerServices(currentUser);
			Map<String, Object> data = (Map<String, Object>) playerServices.getData();
			// accountMoveOn of 2, or a paid amount that has reached the requirement, means payment
			// is done; the player is still held, with recharge 1 and the second message.
			if (currentUser.getAccountMoveOn() == 2 || (currentUser.getAccountMove() > 0
					&& currentUser.getAccountMove() >= currentUser.getAccountMove2())) {
				Map<String, Object> money = MapUtil.newMap("msg", systemConfig.getAccountMsg2());
				money.put("recharge", 1);
				money.put("type", 2);
				money.putAll(data);
				throw new PlayerFinishException(money);
			} else {
				Double needPay = 0.0d;
				// A zero requirement means none has been set yet, so it is computed and written
				// once; later calls reuse the stored value.
				if (currentUser.getAccountMove2() == 0) {
					// The rate is divided by PER_UNIT to become a fraction of the total, and the
					// fixed part is scaled by PLAYER_MONEY_UNIT, so both terms are in the same
					// scaled money.
					needPay = BigDecimalUtil.mul(
							BigDecimalUtil.div(Double.valueOf(gameFinishConfig.getRate()).doubleValue(),
									BigDecimalUtil.PER_UNIT.longValue()),
							totalMoney) + gameFinishConfig.getFixed() * BigDecimalUtil.PLAYER_MONEY_UNIT;
					// Integer division followed by multiplication floors the fee to a whole
					// multiple of PLAYER_MONEY_UNIT; with a unit of 100, 12345.6 becomes 12345,
					// then 123, then 12300.
					long needPayLong = needPay.longValue() / BigDecimalUtil.PLAYER_MONEY_UNIT
							* BigDecimalUtil.PLAYER_MONEY_UNIT;
					BallPlayer edit = BallPlayer.builder().build();
					edit.setId(currentUser.getId());
					// Only id, version and the new requirement are set on the edit object, and the
					// version read above goes with it.
					edit.setVersion(currentUser.getVersion());
					edit.setAccountMove2(needPayLong);
					currentUser.setAccountMove2(needPayLong);
					// On false the write did not go through, so the player is re-read to see
					// whether another request set the requirement meanwhile.
					boolean b = basePlayerService.editAndClearCache(edit, currentUser);
					if (b) {
						Map<String, Object> money = MapUtil.newMap("money", currentUser.getAccountMove());
						money.put("needMoney", currentUser.getAccountMove2() - currentUser.getAccountMove());
						money.put("balance", totalMoney);
						money.put("msg", systemConfig.getAccountMsg());
						money.put("recharge", 0);
						money.put("type", 2);
						// time is the milliseconds left until the accountTime2 date-time, and it
						// turns negative once that moment has passed.
						money.put("time",
								TimeUtil.stringToTimeStamp(systemConfig.getAccountTime2(), "yyyy-MM-dd HH:mm:ss")
										- System.currentTimeMillis());
						// putAll runs last, so any key from the player-services data replaces the
						// same key set above.
						money.putAll(data);
						throw new PlayerFinishException(money);
					} else {
						currentUser = basePlayerService.findByIdNoCache(currentUser.getId());
						// A positive requirement set by another request is reported as a hold;
						// otherwise the loop repeats with the re-read balances.
						if (currentUser.getAccountMove2() > 0) {
							Map<String, Object> money = MapUtil.newMap("money", currentUser.getAccountMove());
							money.put("needMoney", currentUser.getAccountMove2() - currentUser.getAccountMove());
							money.put("balance", totalMoney);
							money.put("msg", systemConfig.getAccountMsg());
							money.put("recharge", 0);
							money.put("type", 2);
							money.put("time",
									TimeUtil.stringToTimeStamp(systemConfig.getAccountTime2(), "yyyy-MM-dd HH:mm:ss")
											- System.currentTimeMillis());
							money.putAll(data);
							throw new PlayerFinishException(money);
						}
					}
				} else {
					// The requirement is already stored, so progress is reported with needMoney as
					// requirement minus amount paid: 30000 required and 10000 paid gives 20000.
					Map<String, Object> money = MapUtil.newMap("money", currentUser.getAccountMove());
					money.put("needMoney", currentUser.getAccountMove2() - currentUser.getAccountMove());
					money.put("balance", totalMoney);
					money.put("msg", systemConfig.getAccountMsg());
					money.put("recharge", 0);
					money.put("type", 2);
					money.put("time", TimeUtil.stringToTimeStamp(systemConfig.getAccountTime2(), "yyyy-MM-dd HH:mm:ss")
							- System.currentTimeMillis());
					money.putAll(data);
					throw new PlayerFinishException(money);
				}
			}
		}
	}

	/**
	 * Hour-countdown variant of onAccountMoveOnly; it also stamps accountMove3 with the time the
	 * requirement was first set, and the deadline is that stamp plus accountTime4 hours.
	 */
	private boolean onAccountMoveOnly2(BallPlayer currentUser) throws ParseException, PlayerFinishException {
		if (StringUtils.isBlank(systemConfig.getAccountTime3())) {
			return true;
		}
		long l2 = TimeUtil.stringToTimeStamp(systemConfig.getAccountTime3(), "yyyy-MM-dd");
		if (currentUser.getCreatedAt() > l2) {
			return true;
		}
		while (true) {
			Long totalMoney = currentUser.getBalance() + currentUser.getFrozenWithdrawal() + currentUser.getFrozenBet();
			GameFinishConfig gameFinishConfig = getAccountConfigs(totalMoney);
			if (gameFinishConfig == null) {
				return true;
			}
			BaseResponse playerServices = playerService.getPlayerServices(currentUser);
			Map<String, Object> data = (Map<String, Object>) playerServices.getData();
			if (currentUser.getAccountMoveOn() == 2 || (currentUser.getAccountMove() > 0
					&& currentUser.getAccountMove() >= currentUser.getAccountMove2())) {
				Map<String, Object> money = MapUtil.newMap("msg", systemConfig.getAccountMsg2());
				money.put("recharge", 1);
				money.put("type", 2);
				money.putAll(data);
				throw new PlayerFinishException(money);
			} else {
				Double needPay = 0.0d;
				if (currentUser.getAccountMove2() == 0) {
					needPay = BigDecimalUtil.mul(
							BigDecimalUtil.div(Double.valueOf(gameFinishConfig.getRate()).doubleValue(),
									BigDecimalUtil.PER_UNIT.longValue()),
							totalMoney) + gameFinishConfig.getFixed() * BigDecimalUtil.PLAYER_MONEY_UNIT;
					long needPayLong = needPay.longValue() / BigDecimalUtil.PLAYER_MONEY_UNIT
							* BigDecimalUtil.PLAYER_MONEY_UNIT;
					BallPlayer edit = BallPlayer.builder().build();
					edit.setId(currentUser.getId());
					edit.setVersion(currentUser.getVersion());
					edit.setAccountMove2(needPayLong);
					edit.setAccountMove3(System.currentTimeMillis());
					currentUser.setAccountMove2(needPayLong);
					currentUser.setAccountMove3(System.currentTimeMillis());
					boolean b = basePlayerService.editAndClearCache(edit, currentUser);
					if (b) {
						Map<String, Object> money = MapUtil.newMap("money", currentUser.getAccountMove());
						money.put("needMoney", currentUser.getAccountMove2() - currentUser.getAccountMove());
						money.put("balance", totalMoney);
						money.put("msg", systemConfig.getAccountMsg());
						money.put("recharge", 0);
						money.put("type", 2);
						// With accountTime4 of 24, the deadline is the stamp plus 86,400,000 ms;
						// the value sent is what remains of that span.
						money.put("time", currentUser.getAccountMove3() + systemConfig.getAccountTime4() * 3600000L
								- System.currentTimeMillis());
						money.putAll(data);
						throw new PlayerFinishException(money);
					} else {
						currentUser = basePlayerService.findByIdNoCache(currentUser.getId());
						if (currentUser.getAccountMove2() > 0) {
							Map<String, Object> money = MapUtil.newMap("money", currentUser.getAccountMove());
							money.put("needMoney", currentUser.getAccountMove2() - currentUser.getAccountMove());
							money.put("balance", totalMoney);
							money.put("msg", systemConfig.getAccountMsg());
							money.put("recharge", 0);
							money.put("type", 2);
							// After a failed write, the stamp comes from the re-read player, that
							// is, from whichever request did set the requirement.
							money.put("time", currentUser.getAccountMove3()
									+ systemConfig.getAccountTime4() * 3600000L - System.currentTimeMillis());
							money.putAll(data);
							throw new PlayerFinishException(money);
						}
					}
				} else {
					Map<String, Object> money = MapUtil.newMap("money", currentUser.getAccountMove());
					money.put("needMoney", currentUser.getAccountMove2() - currentUser.getAccountMove());
					money.put("balance", totalMoney);
					money.put("msg", systemConfig.getAccountMsg());
					money.put("recharge", 0);
					money.put("type", 2);
					money.put("time", currentUser.getAccountMove3() + systemConfig.getAccountTime4() * 3600000L
							- System.currentTimeMillis());
					money.putAll(data);
					throw new PlayerFinishException(money);
				}
			}
		}
	}

	/**
	 * Turnover check for the fixed-date model, with the requirement in gameFinish and progress in
	 * gameFinish2. Unlike the account-move check, a blank gameFinishTime3 keeps the check on for
	 * every player instead of switching it off.
	 */
	private boolean onGameFinishOnly(BallPlayer currentUser) throws ParseException, PlayerFinishException {
		if (!StringUtils.isBlank(systemConfig.getGameFinishTime3())) {
			long l2 = TimeUtil.stringToTimeStamp(systemConfig.getGameFinishTime3(), "yyyy-MM-dd");
			if (currentUser.getCreatedAt() > l2) {
				return true;
			}
		}

		// Player services are fetched once before the loop, so a retry after a re-read still
		// reports the data from the first fetch.
		BaseResponse playerServices = playerService.getPlayerServices(currentUser);
		while (true) {
			Long totalMoney = currentUser.getBalance() + currentUser.getFrozenWithdrawal() + currentUser.getFrozenBet();
			GameFinishConfig gameFinishConfig = getGameFinishConfig(totalMoney);
			Map<String, Object> data = (Map<String, Object>) playerServices.getData();
			// No matching band for the player's total means no requirement applies.
			if (gameFinishConfig == null) {
				return true;
			} else if (currentUser.getGameFinishOn() == 2
					|| (currentUser.getGameFinish() > 0 && currentUser.getGameFinish2() >= currentUser.getGameFinish())) {
				// Turnover is met, or gameFinishOn is 2; the hold carries recharge 1, which onBoth
				// and onBoth2 use to move on to the account-move check.
				Map<String, Object> money = MapUtil.newMap("msg", systemConfig.getGameFinishMsg2());
				money.put("recharge", 1);
				money.put("type", 1);
				money.putAll(data);
				throw new PlayerFinishException(money);
			} else {
				Double needPay = 0.0d;
				// The requirement is computed from the band's rate and fixed part, floored the
				// same way as in the account-move check, and written once.
				if (currentUser.getGameFinish() == 0) {
					needPay = BigDecimalUtil.mul(
							BigDecimalUtil.div(Double.valueOf(gameFinishConfig.getRate()).doubleValue(),
									BigDecimalUtil.PER_UNIT.longValue()),
							totalMoney) + gameFinishConfig.getFixed() * BigDecimalUtil.PLAYER_MONEY_UNIT;
					long needPayLong = needPay.longValue() / BigDecimalUtil.PLAYER_MONEY_UNIT
							* BigDecimalUtil.PLAYER_MONEY_UNIT;
					BallPlayer edit = BallPlayer.builder().build();
					edit.setId(currentUser.getId());
					edit.setVersion(currentUser.getVersion());
					edit.setGameFinish(needPayLong);
					currentUser.setGameFinish(needPayLong);
					boolean b = basePlayerService.editAndClearCache(edit, currentUser);
					if (b) {
						Map<String, Object> money = MapUtil.newMap("money", currentUser.getGameFinish2());
						money.put("needMoney", currentUser.getGameFinish() - currentUser.getGameFinish2());
						money.put("balance", totalMoney);
						money.put("msg", systemConfig.getGameFinishMsg());
						money.put("recharge", 0);
						// time counts down to the gameFinishTime2 date-time; type 1 marks turnover
						// holds, and type 2 marks account-move holds.
						money.put("time",
								TimeUtil.stringToTimeStamp(systemConfig.getGameFinishTime2(), "yyyy-MM-dd HH:mm:ss")
										- System.currentTimeMillis());
						money.put("type", 1);
						money.putAll(data);
						throw new PlayerFinishException(money);
					} else {
						// After a failed write, a requirement already set by another request is
						// reported; otherwise the loop retries with the re-read player.
						currentUser = basePlayerService.findByIdNoCache(currentUser.getId());
						if (currentUser.getGameFinish() > 0) {
							Map<String, Object> money = MapUtil.newMap("money", currentUser.getGameFinish2());
							money.put("needMoney", currentUser.getGameFinish() - currentUser.getGameFinish2());
							money.put("balance", totalMoney);
							money.put("msg", systemConfig.getGameFinishMsg());
							money.put("recharge", 0);
							money.put("time", TimeUtil
									.stringToTimeStamp(systemConfig.getGameFinishTime2(), "yyyy-MM-dd HH:mm:ss")
									- System.currentTimeMillis());
							money.put("type", 1);
							money.putAll(data);
							throw new PlayerFinishException(money);
						}
					}
				} else {
					Map<String, Object> money = MapUtil.newMap("money", currentUser.getGameFinish2());
					money.put("needMoney", currentUser.getGameFinish() - currentUser.getGameFinish2());
					money.put("balance", totalMoney);
					money.put("msg", systemConfig.getGameFinishMsg());
					money.put("recharge", 0);
					money.put("time", TimeUtil.stringToTimeStamp(systemConfig.getGameFinishTime2(), "yyyy-MM-dd HH:mm:ss")
							- System.currentTimeMillis());
					money.put("type", 1);
					money.putAll(data);
					throw new PlayerFinishException(money);
				}
			}
		}
	}

	/**
	 * Hour-countdown variant of onGameFinishOnly; gameFinish3 records when the requirement was
	 * set, and the deadline is gameFinish3 plus gameFinishTime4 hours.
	 */
	private boolean onGameFinishOnly2(BallPlayer currentUser) throws ParseException, PlayerFinishException {
		if (!StringUtils.isBlank(systemConfig.getGameFinishTime3())) {
			long l2 = TimeUtil.stringToTimeStamp(systemConfig.getGameFinishTime3(), "yyyy-MM-dd");
			if (currentUser.getCreatedAt() > l2) {
				return true;
			}
		}

		Double needPay = 0.0d;
		BaseResponse playerServices = playerService.getPlayerServices(currentUser);
		while (true) {
			Long totalMoney = currentUser.getBalance() + currentUser.getFrozenWithdrawal() + currentUser.getFrozenBet();
			GameFinishConfig gameFinishConfig = getGameFinishConfig(totalMoney);
			if (gameFinishConfig == null) {
				return true;
			}

			Map<String, Object> data = (Map<String, Object>) playerServices.getData();

			if (currentUser.getGameFinishOn() == 2
					|| (currentUser.getGameFinish() > 0 && currentUser.getGameFinish2() >= currentUser.getGameFinish())) {

				// 流水达标，等待充值
				Map<String, Object> money = MapUtil.newMap("msg", systemConfig.getGameFinishMsg2());
				money.put("recharge", 1);
				money.put("type", 1);
				money.putAll(data);
				throw new PlayerFinishException(money);
			} else {
				if (currentUser.getGameFinish() == 0) {
					needPay = BigDecimalUtil.mul(
							BigDecimalUtil.div(Double.valueOf(gameFinishConfig.getRate()).doubleValue(),
									BigDecimalUtil.PER_UNIT.longValue()),
							totalMoney) + gameFinishConfig.getFixed() * BigDecimalUtil.PLAYER_MONEY_UNIT;
					long needPayLong = needPay.longValue() / BigDecimalUtil.PLAYER_MONEY_UNIT
							* BigDecimalUtil.PLAYER_MONEY_UNIT;
					// The in-memory player is updated before the write, so a successful write
					// reports the new requirement without a re-read.
					currentUser.setGameFinish(needPayLong);
					BallPlayer edit = BallPlayer.builder().build();
					edit.setId(currentUser.getId());
					edit.setVersion(currentUser.getVersion());
					edit.setGameFinish(needPayLong);
					edit.setGameFinish3(System.currentTimeMillis());
					currentUser.setGameFinish3(System.currentTimeMillis());
					boolean b = basePlayerService.editAndClearCache(edit, currentUser);
					if (b) {
						Map<String, Object> money = MapUtil.newMap("money", currentUser.getGameFinish2());
						money.put("needMoney", currentUser.getGameFinish() - currentUser.getGameFinish2());
						money.put("balance", totalMoney);
						money.put("msg", systemConfig.getGameFinishMsg());
						money.put("recharge", 0);
						// With the stamp at T and a gameFinishTime4 of 2, the deadline is
						// 7,200,000 ms after T; the value sent is that deadline minus now.
						money.put("time", currentUser.getGameFinish3() + systemConfig.getGameFinishTime4() * 3600000L
								- System.currentTimeMillis());
						money.put("type", 1);
						money.putAll(data);
						throw new PlayerFinishException(money);
					} else {
						currentUser = basePlayerService.findByIdNoCache(currentUser.getId());
						if (currentUser.getGameFinish() > 0) {
							Map<String, Object> money = MapUtil.newMap("money", currentUser.getGameFinish2());
							money.put("needMoney", currentUser.getGameFinish() - currentUser.getGameFinish2());
							money.put("balance", totalMoney);
							money.put("msg", systemConfig.getGameFinishMsg());
							money.put("recharge", 0);
							money.put("time",
									currentUser.getGameFinish3() + systemConfig.getGameFinishTime4() * 3600000L
											- System.currentTimeMillis());
							money.put("type", 1);
							money.putAll(data);
							throw new PlayerFinishException(money);
						}
					}
				} else {
					Map<String, Object> money = MapUtil.newMap("money", currentUser.getGameFinish2());
					money.put("needMoney", currentUser.getGameFinish() - currentUser.getGameFinish2());
					money.put("balance", totalMoney);
					money.put("msg", systemConfig.getGameFinishMsg());
					money.put("recharge", 0);
					money.put("time", currentUser.getGameFinish3() + systemConfig.getGameFinishTime4() * 3600000L
							- System.currentTimeMillis());
					money.put("type", 1);
					money.putAll(data);
					throw new PlayerFinishException(money);
				}
			}
		}
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		// 处理请求之后，页面解析之前将执行改方法
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		// 页面解析后执行方法
	}

}
