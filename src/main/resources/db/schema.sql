-- Tables of the program, made at start (spring.sql.init). MariaDB.

CREATE TABLE IF NOT EXISTS ball_system_config (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  open_white INT DEFAULT 0,
  abnormal_wi_config TEXT,
  ali_face_sdk TEXT,
  phone_area_code VARCHAR(255),
  dialog_notice INT DEFAULT 0,
  queue_on INT DEFAULT 0,
  statis_time INT DEFAULT 0,
  vip_model INT DEFAULT 0,
  withdrawal_clear_count INT DEFAULT 0,
  usdt_withdraw_per VARCHAR(255),
  more1u INT DEFAULT 0,
  more1u_count INT DEFAULT 0,
  more1u_min INT DEFAULT 0,
  re_max INT DEFAULT 0,
  re_maxu INT DEFAULT 0,
  re_timeu INT DEFAULT 0,
  game_finish INT DEFAULT 0,
  game_finish_player INT DEFAULT 0,
  game_finish_model INT DEFAULT 0,
  game_finish_conf TEXT,
  game_finish_msg TEXT,
  game_finish_msg2 VARCHAR(255),
  game_finish_time2 VARCHAR(255),
  game_finish_time3 VARCHAR(255),
  game_finish_time4 INT DEFAULT 0,
  game_finish_min2 INT DEFAULT 0,
  close_trees TEXT,
  finish_move INT DEFAULT 0,
  account_move INT DEFAULT 0,
  account_conf TEXT,
  account_msg TEXT,
  account_msg2 VARCHAR(255),
  account_time VARCHAR(255),
  account_time2 VARCHAR(255),
  account_time3 VARCHAR(255),
  account_time4 INT DEFAULT 0,
  back_type INT DEFAULT 0,
  switch_rebate INT DEFAULT 0,
  rebate_time VARCHAR(255),
  rebate_week INT DEFAULT 0,
  day_aim_betc INT DEFAULT 0,
  day_aim_betm INT DEFAULT 0,
  week_aim INT DEFAULT 0,
  month_aim INT DEFAULT 0,
  open_ball8 INT DEFAULT 0,
  ball8_api TEXT,
  ball8_def_img TEXT,
  game_prefix BIGINT DEFAULT 0,
  game_odds_full VARCHAR(255),
  game_odds_half VARCHAR(255),
  game_curr_bet VARCHAR(255),
  game_curr_max VARCHAR(255),
  game_total_bet VARCHAR(255),
  player_bet_min BIGINT DEFAULT 0,
  player_bet_minb BIGINT DEFAULT 0,
  player_bet_minc BIGINT DEFAULT 0,
  player_bet_max BIGINT DEFAULT 0,
  player_bet_maxb BIGINT DEFAULT 0,
  player_bet_maxc BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ball_api_config (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  sms_api INT DEFAULT 0,
  sms_interval INT DEFAULT 0,
  use_once INT DEFAULT 0,
  sms_server VARCHAR(255),
  sms_app_key VARCHAR(255),
  sms_secret_key VARCHAR(255),
  sms_key_app2 VARCHAR(255),
  sms_key_secret2 VARCHAR(255),
  sms_message TEXT,
  sms_message_bcard VARCHAR(255),
  sms_message_bphone VARCHAR(255),
  sms_server2 VARCHAR(255),
  sms_app_key2 VARCHAR(255),
  sms_secret_key2 VARCHAR(255),
  sms_server3 VARCHAR(255),
  sms_app_key3 VARCHAR(255),
  sms_secret_key3 VARCHAR(255),
  sms_server4 VARCHAR(255),
  sms_app_key4 VARCHAR(255),
  sms_secret_key4 VARCHAR(255),
  sms_sign4 VARCHAR(255),
  sms_unhold INT DEFAULT 0,
  sms_unhold_message TEXT,
  sms_voice INT DEFAULT 0,
  sms_voice_server VARCHAR(255),
  sms_voice_key VARCHAR(255),
  sms_voice_secret VARCHAR(255),
  sms_voice_lang VARCHAR(255),
  tg2_token VARCHAR(255),
  tg2_chat VARCHAR(255),
  todo_wi_token VARCHAR(255),
  todo_wi_chat VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ball_admin (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(255),
  role_id BIGINT DEFAULT 0,
  player_name VARCHAR(255),
  tg_name VARCHAR(255),
  white_ip TEXT,
  auto_back1 INT DEFAULT 0,
  auto_back1_min INT DEFAULT 0,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ball_admin_config (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  admin_id BIGINT DEFAULT 0,
  player_id BIGINT DEFAULT 0,
  group_size INT DEFAULT 0,
  sub_size INT DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- players: players, VIP levels and the time zone/region row.

-- super_tree lists the ancestors' ids top first: "_" for a top-level player (vip_rank 1), "_5_12_"
-- below it. Counters are NOT NULL DEFAULT 0 because callers add to them without null checks.
CREATE TABLE IF NOT EXISTS ball_player (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 0,
  user_id BIGINT DEFAULT NULL,
  username VARCHAR(64) NOT NULL,
  password VARCHAR(128),
  pay_password VARCHAR(128),
  email VARCHAR(128),
  phone VARCHAR(32),
  area_code VARCHAR(16),
  invitation_code VARCHAR(32),
  -- 1 tester, 2 real player
  account_type INT NOT NULL DEFAULT 2,
  -- 1 enabled, 2 disabled
  status INT NOT NULL DEFAULT 1,
  superior_id BIGINT NOT NULL DEFAULT 0,
  superior_name VARCHAR(64),
  top_id BIGINT NOT NULL DEFAULT 0,
  top_username VARCHAR(64),
  super_tree VARCHAR(1024) NOT NULL DEFAULT '_',
  vip_rank INT NOT NULL DEFAULT 1,
  group_size INT NOT NULL DEFAULT 0,
  directly_subordinate_num INT NOT NULL DEFAULT 0,
  balance BIGINT NOT NULL DEFAULT 0,
  frozen_bet BIGINT NOT NULL DEFAULT 0,
  frozen_withdrawal BIGINT NOT NULL DEFAULT 0,
  cumulative_top_up BIGINT NOT NULL DEFAULT 0,
  on_line_top_up BIGINT NOT NULL DEFAULT 0,
  first_top_up BIGINT NOT NULL DEFAULT 0,
  first_top_up_time BIGINT NOT NULL DEFAULT 0,
  second_top_up BIGINT NOT NULL DEFAULT 0,
  second_top_up_time BIGINT NOT NULL DEFAULT 0,
  max_top_up BIGINT NOT NULL DEFAULT 0,
  top_up_times INT NOT NULL DEFAULT 0,
  cumulative_reflect BIGINT NOT NULL DEFAULT 0,
  max_reflect BIGINT NOT NULL DEFAULT 0,
  cumulative_winning BIGINT NOT NULL DEFAULT 0,
  cumulative_activity BIGINT NOT NULL DEFAULT 0,
  accumulative_bet BIGINT NOT NULL DEFAULT 0,
  accumulate_cbet BIGINT NOT NULL DEFAULT 0,
  vip_level INT NOT NULL DEFAULT 0,
  vip_levelb INT NOT NULL DEFAULT 0,
  bet_count INT NOT NULL DEFAULT 0,
  bet_countb INT NOT NULL DEFAULT 0,
  bet_countc INT NOT NULL DEFAULT 0,
  bet_countd INT NOT NULL DEFAULT 0,
  bet_today VARCHAR(8) NOT NULL DEFAULT '0',
  wi_clear INT NOT NULL DEFAULT 0,
  potentiality INT NOT NULL DEFAULT 0,
  high_mark INT NOT NULL DEFAULT 0,
  watched INT NOT NULL DEFAULT 0,
  -- turnover requirement: 0 off, 1 on, 2 reached
  game_finish_on INT NOT NULL DEFAULT 0,
  game_finish BIGINT NOT NULL DEFAULT 0,
  game_finish2 BIGINT NOT NULL DEFAULT 0,
  game_finish3 BIGINT NOT NULL DEFAULT 0,
  -- transfer requirement: 0 off, 1 on, 2 reached
  account_move_on INT NOT NULL DEFAULT 0,
  account_move BIGINT NOT NULL DEFAULT 0,
  account_move2 BIGINT NOT NULL DEFAULT 0,
  account_move3 BIGINT NOT NULL DEFAULT 0,
  the_new_ip VARCHAR(64),
  login_contry VARCHAR(128),
  edit_pay VARCHAR(32),
  edit_pay_time BIGINT DEFAULT NULL,
  da_shui INT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_username (username),
  KEY idx_user_id (user_id),
  KEY idx_email (email),
  KEY idx_superior_id (superior_id),
  KEY idx_super_tree (super_tree(255)),
  KEY idx_vip_rank (vip_rank),
  KEY idx_account_type (account_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- A real player holds the highest level whose recharge_money (whole units) his cumulative top-up
-- reaches; day_reward (whole units) is paid daily to each player at the level.
CREATE TABLE IF NOT EXISTS ball_vip (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  level INT NOT NULL DEFAULT 0,
  -- win bonus per PLAYER_MONEY_UNIT of the winnings, "0" for none
  level_profit VARCHAR(32) NOT NULL DEFAULT '0',
  recharge_money BIGINT DEFAULT NULL,
  day_reward BIGINT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_level (level)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- The row with status 1 is in use; name is the country a player's IP is expected to resolve to.
CREATE TABLE IF NOT EXISTS ball_timezone (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  name VARCHAR(128),
  status INT NOT NULL DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ledgerA: balance changes, recharge and withdrawal orders, safe-box recharges and transfers.

CREATE TABLE IF NOT EXISTS ball_balance_change (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  account_type INT DEFAULT NULL,
  user_id BIGINT DEFAULT NULL,
  parent_id BIGINT DEFAULT NULL,
  username VARCHAR(64),
  super_tree VARCHAR(1024),
  init_money BIGINT NOT NULL DEFAULT 0,
  change_money BIGINT NOT NULL DEFAULT 0,
  dned_money BIGINT NOT NULL DEFAULT 0,
  balance_change_type INT NOT NULL DEFAULT 0,
  order_no VARCHAR(64),
  remark VARCHAR(1024),
  KEY idx_player_type_order (player_id, balance_change_type, order_no),
  KEY idx_created_at (created_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Ids start above 200000: the recharge statistics (BallRechargeStatisServiceImpl.rechargeStatisOnDay
-- and rechargeStatisHistory) read recharges after id 1 and after id 200000.
CREATE TABLE IF NOT EXISTS ball_logger_recharge (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  account_type INT DEFAULT NULL,
  username VARCHAR(64),
  user_id BIGINT DEFAULT NULL,
  super_tree VARCHAR(1024),
  step INT NOT NULL DEFAULT 0,
  top_username VARCHAR(64),
  first_username VARCHAR(64),
  order_no VARCHAR(64),
  pay_id BIGINT DEFAULT NULL,
  pay_name VARCHAR(128),
  type INT NOT NULL DEFAULT 0,
  -- 1 order placed, 2 paid, 3 credited, 4 timed out
  status INT NOT NULL DEFAULT 1,
  money BIGINT NOT NULL DEFAULT 0,
  money_real BIGINT NOT NULL DEFAULT 0,
  money_sys BIGINT NOT NULL DEFAULT 0,
  money_discount BIGINT NOT NULL DEFAULT 0,
  -- the gateway's answer holding the pay link (UrlAddress), as JSON
  pay_url TEXT,
  UNIQUE KEY uk_order_no (order_no),
  KEY idx_player_id (player_id),
  KEY idx_status_updated (status, updated_at),
  KEY idx_super_tree (super_tree(191))
) ENGINE = InnoDB AUTO_INCREMENT = 200001 DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_withdrawal (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  account_type INT DEFAULT NULL,
  super_tree VARCHAR(1024),
  top_username VARCHAR(64),
  ip_addr VARCHAR(64),
  order_no VARCHAR(64),
  money BIGINT NOT NULL DEFAULT 0,
  usdt_money BIGINT NOT NULL DEFAULT 0,
  usdt_rate VARCHAR(32),
  -- 1, 2 awaiting processing, 4 paid, 5 payout requested, 6 payout failed, 8 closed
  status INT NOT NULL DEFAULT 1,
  behalf_id BIGINT DEFAULT NULL,
  behalf_no VARCHAR(128),
  behalf_time BIGINT DEFAULT NULL,
  remark_fail VARCHAR(1024),
  oker VARCHAR(64),
  UNIQUE KEY uk_order_no (order_no),
  KEY idx_player_id (player_id),
  KEY idx_ip_addr (ip_addr),
  KEY idx_status_updated (status, updated_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_safe_recharge (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  super_tree VARCHAR(1024),
  step INT NOT NULL DEFAULT 0,
  order_no VARCHAR(64),
  pay_id BIGINT DEFAULT NULL,
  -- 1 order placed, 2 paid, 3 credited, 4 timed out
  status INT NOT NULL DEFAULT 1,
  money BIGINT NOT NULL DEFAULT 0,
  money_real BIGINT NOT NULL DEFAULT 0,
  money_sys BIGINT NOT NULL DEFAULT 0,
  discount BIGINT NOT NULL DEFAULT 0,
  -- the gateway's answer holding the pay link (UrlAddress), as JSON
  pay_url TEXT,
  UNIQUE KEY uk_order_no (order_no),
  KEY idx_player_id (player_id),
  KEY idx_status_created (status, created_at),
  KEY idx_super_tree (super_tree(191))
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- A transfer is logged once it is done, so status is always 3 (the code counts status 3 rows), and
-- the admin search bounds money_sys, which for a transfer is its money.
CREATE TABLE IF NOT EXISTS ball_logger_safe_transfer (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  super_tree VARCHAR(1024),
  step INT NOT NULL DEFAULT 0,
  aim_name VARCHAR(64),
  money BIGINT NOT NULL DEFAULT 0,
  money_sys BIGINT AS (money) PERSISTENT,
  status INT NOT NULL DEFAULT 3,
  order_no VARCHAR(64),
  KEY idx_player_id (player_id),
  KEY idx_created_at (created_at),
  KEY idx_super_tree (super_tree(191))
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- ledgerB: payment and payout channels, banks, wallets, rebates and the other fixed tables.
-- The per-agent report tables (ball_player_report_N, ball_player_group_report_N,
-- ball_recharge_statis_N) are created at run time by their mappers' createTable.

CREATE TABLE IF NOT EXISTS ball_payment_management (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  name VARCHAR(128),
  img_url VARCHAR(255),
  pay_type INT NOT NULL DEFAULT 0,
  pay_type_onff INT NOT NULL DEFAULT 0,
  use_type INT NOT NULL DEFAULT 0,
  unhold INT NOT NULL DEFAULT 0,
  unhold_message VARCHAR(255),
  status INT NOT NULL DEFAULT 1,
  sort INT NOT NULL DEFAULT 0,
  fast_money VARCHAR(255),
  def_money VARCHAR(64),
  min_max VARCHAR(64),
  rate VARCHAR(32),
  currency_symbol VARCHAR(16),
  remark VARCHAR(255),
  country VARCHAR(1024),
  black_list TEXT,
  ustd_server VARCHAR(512),
  merchant_no VARCHAR(128),
  payment_code VARCHAR(128),
  goods_name VARCHAR(128),
  payment_key TEXT,
  private_key TEXT,
  public_key TEXT,
  ustd_callback VARCHAR(512),
  ustd_callback_path VARCHAR(128),
  return_url VARCHAR(512),
  white_ip VARCHAR(1024),
  KEY idx_pay_type (pay_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_pay_behalf (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  name VARCHAR(128),
  pay_type2 INT NOT NULL DEFAULT 0,
  area_id BIGINT,
  server_url VARCHAR(512),
  merchant_no VARCHAR(128),
  payment_key TEXT,
  private_key TEXT,
  public_key TEXT,
  local_callback VARCHAR(512),
  white_ip VARCHAR(1024),
  document_no VARCHAR(128),
  document_type VARCHAR(64),
  KEY idx_pay_type2 (pay_type2)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_bank (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  area_id BIGINT,
  bank_name VARCHAR(128),
  bank_cname VARCHAR(128),
  bank_code VARCHAR(64),
  KEY idx_area_name (area_id, bank_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_bank_card (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT,
  card_name VARCHAR(128),
  card_number VARCHAR(128),
  bank_name VARCHAR(128),
  area_type INT DEFAULT 0,
  city VARCHAR(128),
  back_encoding VARCHAR(64),
  KEY idx_player (player_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_wallet (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT,
  player_name VARCHAR(64),
  type VARCHAR(64),
  address VARCHAR(255),
  status INT NOT NULL DEFAULT 1,
  mark INT NOT NULL DEFAULT 0,
  oper_user VARCHAR(64),
  KEY idx_player (player_id),
  KEY idx_type_address (type, address)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_virtual_currency (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT,
  player_name VARCHAR(64),
  type VARCHAR(64),
  address VARCHAR(255),
  status INT NOT NULL DEFAULT 1,
  mark INT NOT NULL DEFAULT 0,
  oper_user VARCHAR(64),
  KEY idx_player (player_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_proxy_logger (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT,
  player_name VARCHAR(64),
  `begin` VARCHAR(16),
  `end` VARCHAR(16),
  level INT,
  self INT NOT NULL DEFAULT 0,
  proxy_line INT NOT NULL DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_rebate (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT,
  player_name VARCHAR(64),
  account_type INT,
  super_tree VARCHAR(1024),
  step INT DEFAULT 0,
  top_username VARCHAR(64),
  first_username VARCHAR(64),
  from_name VARCHAR(64),
  money BIGINT NOT NULL DEFAULT 0,
  money_real BIGINT NOT NULL DEFAULT 0,
  money_usdt BIGINT NOT NULL DEFAULT 0,
  rate VARCHAR(32),
  fixed VARCHAR(32),
  rate_usdt VARCHAR(32),
  pay_id BIGINT,
  pay_type INT,
  pay_type_onff INT,
  type INT,
  status INT NOT NULL DEFAULT 1,
  oper_user VARCHAR(64),
  order_no VARCHAR(64),
  KEY idx_player_type (player_id, type),
  KEY idx_from_name (from_name),
  KEY idx_created (created_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_commission_recharge (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  model_type INT NOT NULL DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_behalf (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  wid BIGINT,
  KEY idx_wid (wid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_withdrawal_phone (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT,
  phone VARCHAR(32),
  status INT NOT NULL DEFAULT 0,
  first_wi INT NOT NULL DEFAULT 0,
  KEY idx_player (player_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- auto: admin role groups (read by TgNoticeUtil) and commission strategies (read by OpenBetRepairThread).

-- ball_admin.role_id points here; role 1 is the super admin.
CREATE TABLE IF NOT EXISTS ball_group (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  name VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- rules: JSON array of {"level": 0, "commission": "0.5"}, level 0 the bettor, each further level one
-- superior up; commission is a percentage. automatic_distribution 1 pays winnings rebates at once.
CREATE TABLE IF NOT EXISTS ball_commission_strategy (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  rules TEXT,
  automatic_distribution INT NOT NULL DEFAULT 0,
  type INT NOT NULL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- bingo (幸运大转盘) tables

-- Single config row; BallBingoConfigServiceImpl.findOne inserts it (model 0) when the table is
-- empty, so the defaults below must leave that row switched off and safe to read.
CREATE TABLE IF NOT EXISTS ball_bingo_config (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  model INT NOT NULL DEFAULT 0,
  open INT NOT NULL DEFAULT 0,
  showh5 INT NOT NULL DEFAULT 0,
  odds_config0 TEXT,
  odds_config1 TEXT,
  symbol VARCHAR(16),
  auto_min INT NOT NULL DEFAULT 0,
  auto_add VARCHAR(64),
  auto_on INT NOT NULL DEFAULT 0,
  -- NULL means no daily limit
  day_max INT DEFAULT NULL,
  day_max_msg VARCHAR(512)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_bingo (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  super_tree VARCHAR(1024),
  step INT DEFAULT NULL,
  model INT NOT NULL DEFAULT 0,
  money BIGINT NOT NULL DEFAULT 0,
  bingo_money BIGINT NOT NULL DEFAULT 0,
  KEY idx_player_created (player_id, created_at),
  KEY idx_created_at (created_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per player: insertOrUpdate relies on the unique key to fail the insert and add to the row.
CREATE TABLE IF NOT EXISTS ball_logger_bingo_player (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 0,
  player_id BIGINT NOT NULL,
  player_name VARCHAR(64),
  super_tree VARCHAR(1024),
  step INT DEFAULT NULL,
  money1 BIGINT NOT NULL DEFAULT 0,
  bingo_money1 BIGINT NOT NULL DEFAULT 0,
  bingo_count1 INT NOT NULL DEFAULT 0,
  money2 BIGINT NOT NULL DEFAULT 0,
  bingo_money2 BIGINT NOT NULL DEFAULT 0,
  bingo_count2 INT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_player_id (player_id),
  KEY idx_player_name (player_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per day: statisDay(ymd) relies on the unique key to fail the insert and update the row.
CREATE TABLE IF NOT EXISTS ball_logger_bingo_ymd (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  ymd VARCHAR(10) NOT NULL,
  money BIGINT NOT NULL DEFAULT 0,
  bingo_money BIGINT NOT NULL DEFAULT 0,
  bingo_count INT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_ymd (ymd)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per player name: insertOrUpdate(Test) relies on the unique key to fail the insert and
-- update the row. utype 0 = set by an admin (raised by the timed auto-add); real draws leave the
-- default 1.
CREATE TABLE IF NOT EXISTS ball_bingo_rank (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64) NOT NULL,
  score BIGINT NOT NULL DEFAULT 0,
  utype INT NOT NULL DEFAULT 1,
  UNIQUE KEY uk_player_name (player_name),
  KEY idx_score (score)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- fb: merchant P2P trading (merchants, their pay accounts, orders, order chat, merchant recharges).

CREATE TABLE IF NOT EXISTS ball_fb_config (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  -- commission rate in percent
  rate VARCHAR(32) NOT NULL DEFAULT '5',
  show_h5 INT NOT NULL DEFAULT 0,
  -- JSON list of {"name":"bank","banks":"one\nname\na line"}
  pay_types TEXT,
  -- minutes an order may wait for the buyer's payment and then for the release
  order_timeout INT NOT NULL DEFAULT 30,
  day_cancel INT NOT NULL DEFAULT 3,
  currency_symbol VARCHAR(32),
  -- 1 stores chat messages
  ws_config INT NOT NULL DEFAULT 1,
  -- MessageFormat text mailed to the merchant on a new order: {0} buyer, {1} order no, {2} time
  order_mail TEXT,
  -- a merchant needs at least this balance (display units) to sell
  min_sale INT NOT NULL DEFAULT 0,
  -- pay accounts per merchant, 0 for no limit
  max_cards INT NOT NULL DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_mer (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 1,
  player_id BIGINT NOT NULL,
  player_name VARCHAR(64),
  mer_name VARCHAR(128),
  balance BIGINT NOT NULL DEFAULT 0,
  cumulative_balance BIGINT NOT NULL DEFAULT 0,
  cumulative_sale BIGINT NOT NULL DEFAULT 0,
  cumulative_count INT NOT NULL DEFAULT 0,
  fail_count INT NOT NULL DEFAULT 0,
  cumulative_gain BIGINT NOT NULL DEFAULT 0,
  today_balance BIGINT NOT NULL DEFAULT 0,
  today_gain BIGINT NOT NULL DEFAULT 0,
  today_count INT NOT NULL DEFAULT 0,
  super_tree VARCHAR(1024),
  step INT NOT NULL DEFAULT 0,
  -- 0 applying, 1 approved, 2 disabled
  status INT NOT NULL DEFAULT 0,
  -- limits of one purchase, display units
  min_balance BIGINT NOT NULL DEFAULT 0,
  max_balance BIGINT NOT NULL DEFAULT 0,
  frozen_balance BIGINT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_player_id (player_id),
  KEY idx_super_tree (super_tree(191))
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_mer_change (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  mer_name VARCHAR(128),
  player_name VARCHAR(64),
  super_tree VARCHAR(1024),
  order_no VARCHAR(64),
  change_money BIGINT NOT NULL DEFAULT 0,
  init_money BIGINT NOT NULL DEFAULT 0,
  dned_money BIGINT NOT NULL DEFAULT 0,
  -- 1 order placed or admin credit, 2 admin debit, 3 order returned, 4 admin balance edit
  change_type INT NOT NULL DEFAULT 0,
  remark VARCHAR(1024),
  KEY idx_player_type_order (player_id, change_type, order_no),
  KEY idx_order_no (order_no)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_pay_account (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 1,
  mer_id BIGINT NOT NULL,
  player_id BIGINT NOT NULL,
  bank_name VARCHAR(128),
  account_name VARCHAR(128),
  account_no VARCHAR(128) NOT NULL,
  pay_name VARCHAR(64),
  -- 1 on sale, 0 off sale
  pay_status INT NOT NULL DEFAULT 1,
  UNIQUE KEY uk_account_no (pay_name, bank_name, account_no),
  KEY idx_mer_id (mer_id),
  KEY idx_player_id (player_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_fb_order (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL,
  player_name VARCHAR(64),
  mer_id BIGINT NOT NULL,
  mer_name VARCHAR(128),
  super_tree VARCHAR(1024),
  step INT NOT NULL DEFAULT 0,
  order_no VARCHAR(64),
  money BIGINT NOT NULL DEFAULT 0,
  pay_id BIGINT DEFAULT NULL,
  pay_name VARCHAR(64),
  -- 1 ordered, 2 paid, 3 released, 4 cancelled, 5 timed out
  status INT NOT NULL DEFAULT 1,
  timeout INT NOT NULL DEFAULT 0,
  player_pay BIGINT DEFAULT NULL,
  mer_payout BIGINT DEFAULT NULL,
  remark VARCHAR(1024),
  KEY idx_player_status (player_id, status),
  KEY idx_mer_created (mer_id, created_at),
  KEY idx_status_created (status, created_at),
  KEY idx_order_no (order_no)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_fb_msg (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  mer_id BIGINT NOT NULL DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  order_id BIGINT NOT NULL DEFAULT 0,
  mer_name VARCHAR(128),
  player_name VARCHAR(64),
  -- 0 buyer, 1 merchant
  sender INT NOT NULL DEFAULT 0,
  content TEXT,
  -- 0 unread, 1 read
  unread INT NOT NULL DEFAULT 0,
  -- 0 not yet announced by msg/has, 1 announced
  new_msg INT NOT NULL DEFAULT 0,
  -- 0 chat, 1 ordered, 2 merchant pay account, 3 paid, 4 released
  msg_type INT NOT NULL DEFAULT 0,
  KEY idx_order_id (order_id),
  KEY idx_mer_id (mer_id),
  KEY idx_player_id (player_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_fb_recharge (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  money BIGINT NOT NULL DEFAULT 0,
  money_sys BIGINT NOT NULL DEFAULT 0,
  money_real BIGINT NOT NULL DEFAULT 0,
  discount BIGINT NOT NULL DEFAULT 0,
  step INT NOT NULL DEFAULT 0,
  super_tree VARCHAR(1024),
  order_no VARCHAR(64),
  status INT NOT NULL DEFAULT 1,
  KEY idx_player_id (player_id),
  KEY idx_order_no (order_no),
  KEY idx_created_at (created_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- mail group: mail and SMS send logs, invalid-mail list

CREATE TABLE IF NOT EXISTS ball_logger_mail (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  email VARCHAR(255),
  player_name VARCHAR(64),
  request TEXT,
  response TEXT,
  -- ali or tx
  mail_name VARCHAR(32),
  -- 1 sent, 0 failed
  status INT NOT NULL DEFAULT 0,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  KEY idx_logger_mail_player (player_name),
  KEY idx_logger_mail_email (email)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_sms (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  phone VARCHAR(64),
  player_name VARCHAR(64),
  request TEXT,
  response TEXT,
  sms_name VARCHAR(32),
  -- 1 sent, 0 failed
  status INT NOT NULL DEFAULT 0,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  KEY idx_logger_sms_player (player_name),
  KEY idx_logger_sms_phone (phone)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_invalid_mail (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  email VARCHAR(255),
  player_id BIGINT DEFAULT 0,
  player_name VARCHAR(64),
  res TEXT,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  KEY idx_invalid_mail_email (email)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Mail settings (entity BallMailConfig, first commit): one row, read by IBallMailConfigService.getApiConfig
-- and only ever updated by the admin (/ball/mail/config), so it ships as a seed row. Its values
-- match BallMailConfigServiceImpl.init(); the limits are 10 codes a day, codes valid 5 minutes,
-- a code is dropped once used. No created_at/updated_at: the entity has no such fields.
CREATE TABLE IF NOT EXISTS ball_mail_config (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  -- 1 Aliyun DirectMail, 2 SMTP (Tencent enterprise mail)
  api_type INT NOT NULL DEFAULT 1,
  subject VARCHAR(255),
  -- template, {0} is the code
  text TEXT,
  appid VARCHAR(255),
  secret VARCHAR(255),
  region_id VARCHAR(64),
  -- host[:port] of the DirectMail API, always called over HTTPS
  end_point VARCHAR(255),
  account_name VARCHAR(255),
  tx_host VARCHAR(255),
  tx_port VARCHAR(16),
  tx_sender VARCHAR(255),
  tx_send_pwd VARCHAR(255),
  tx_sender_name VARCHAR(255),
  tx_subject VARCHAR(255),
  -- 1 sending switched off
  unhold INT NOT NULL DEFAULT 0,
  unhold_message TEXT,
  day_max INT NOT NULL DEFAULT 10,
  -- minutes a code stays valid
  min_interval INT NOT NULL DEFAULT 5,
  use_once INT NOT NULL DEFAULT 1,
  -- 1 check addresses with the validation service first
  valid_email INT NOT NULL DEFAULT 0,
  secret_key VARCHAR(255),
  valid_url VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ops: admin menu, game odds, and the tables that service interfaces name without columns yet.

CREATE TABLE IF NOT EXISTS ball_menu (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  parent_id BIGINT NOT NULL DEFAULT 0,
  menu_name VARCHAR(128),
  is_menu INT NOT NULL DEFAULT 0,
  KEY idx_parent_id (parent_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_game_loss_per_cent (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  game_id BIGINT NOT NULL DEFAULT 0,
  game_type INT NOT NULL DEFAULT 0,
  score_home VARCHAR(16),
  score_away VARCHAR(16),
  loss_per_cent VARCHAR(32),
  anti_per_cent VARCHAR(32),
  KEY idx_game_id (game_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_system_notice (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_withdraw_management (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_login (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- risk: withdrawal risk records, the high-value player list and the agent watch list
-- (ball_withdrawal_phone is in ledgerB.sql)

-- One row per player (findById reads it by player_id; insert ignores a duplicate).
-- The entity has no created_at/updated_at, so the table has none.
CREATE TABLE IF NOT EXISTS ball_withdrawal_risk (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  player_id BIGINT NOT NULL,
  player_name VARCHAR(64),
  top_id BIGINT,
  not_my INT NOT NULL DEFAULT 0,
  not_my_count INT NOT NULL DEFAULT 0,
  wi_re INT NOT NULL DEFAULT 0,
  wi_max INT NOT NULL DEFAULT 0,
  win INT NOT NULL DEFAULT 0,
  re_big INT NOT NULL DEFAULT 0,
  wi_big INT NOT NULL DEFAULT 0,
  others INT NOT NULL DEFAULT 0,
  secure1 INT NOT NULL DEFAULT 0,
  secure2 INT NOT NULL DEFAULT 0,
  secure3 INT NOT NULL DEFAULT 0,
  secure4 INT NOT NULL DEFAULT 0,
  secure5 INT NOT NULL DEFAULT 0,
  secure6 INT NOT NULL DEFAULT 0,
  face_img VARCHAR(512),
  face_id VARCHAR(64),
  water_imgs VARCHAR(1024),
  identity_imgs VARCHAR(512),
  face_img2 VARCHAR(512),
  face_video VARCHAR(255),
  face_video_read VARCHAR(255),
  UNIQUE KEY uk_player (player_id),
  KEY idx_top (top_id),
  KEY idx_player_name (player_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- id is the player's id (rows are copied from ball_player).
CREATE TABLE IF NOT EXISTS ball_player_high (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  username VARCHAR(64),
  status INT NOT NULL DEFAULT 1,
  high_mark INT NOT NULL DEFAULT 0,
  cumulative_top_up BIGINT NOT NULL DEFAULT 0,
  KEY idx_username (username)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_watch (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  proxy_id BIGINT,
  player_name VARCHAR(64),
  player_id BIGINT,
  group_size INT NOT NULL DEFAULT 0,
  sub_size INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 1,
  KEY idx_player (player_id),
  KEY idx_proxy (proxy_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- safe: the safe box (per-player balance, its changes and the single config row) and the deposit policies.

-- Updates add deltas to the stored values without null checks, so the money columns are NOT NULL DEFAULT 0.
CREATE TABLE IF NOT EXISTS ball_player_safe (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  top_name VARCHAR(64),
  money BIGINT NOT NULL DEFAULT 0,
  today_income BIGINT NOT NULL DEFAULT 0,
  total_income BIGINT NOT NULL DEFAULT 0,
  total_recharge BIGINT NOT NULL DEFAULT 0,
  step INT NOT NULL DEFAULT 0,
  super_tree VARCHAR(1024),
  UNIQUE KEY uk_player_id (player_id),
  KEY idx_super_tree (super_tree(191))
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- change_type: 1 recharge, 2 transfer, 3 recharge discount, 4 to balance, 5 recharge compensation, 6 manual.
-- The rows are never updated, so there is no updated_at.
CREATE TABLE IF NOT EXISTS ball_safe_change (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  order_no VARCHAR(64),
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  super_tree VARCHAR(1024),
  step INT NOT NULL DEFAULT 0,
  change_money BIGINT NOT NULL DEFAULT 0,
  init_money BIGINT NOT NULL DEFAULT 0,
  dned_money BIGINT NOT NULL DEFAULT 0,
  change_type INT NOT NULL DEFAULT 0,
  remark VARCHAR(255),
  KEY idx_player_id (player_id),
  KEY idx_order_no (order_no),
  KEY idx_created_at (created_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row, made by the code on first read (rate "86" only), so the other columns need defaults:
-- to_all 0 lets a player transfer only to his own line, reward_config is a JSON list of
-- {min, max, rate, fixed} tiers.
CREATE TABLE IF NOT EXISTS ball_safe_config (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  rate VARCHAR(32),
  to_all INT NOT NULL DEFAULT 0,
  reward_config VARCHAR(4096) NOT NULL DEFAULT '[]',
  symbol VARCHAR(16),
  show_h5 INT NOT NULL DEFAULT 0
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- deposit_policy_type: 0 first deposit discount (once per player), 4 second deposit rebate,
-- 8 rebate on every deposit. pay_id 0 applies to every channel; rate is a percent of the deposit,
-- fixed whole money units on top; min_money in the smallest unit. No rows means no policies.
CREATE TABLE IF NOT EXISTS ball_deposit_policy (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  deposit_policy_type INT NOT NULL DEFAULT 0,
  pay_id BIGINT NOT NULL DEFAULT 0,
  rate VARCHAR(32) NOT NULL DEFAULT '0',
  fixed VARCHAR(32) NOT NULL DEFAULT '0',
  min_money BIGINT NOT NULL DEFAULT 0,
  auto_settlement INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 1,
  KEY idx_type_status (deposit_policy_type, status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- stats: bets, games, day/month statistics, rebates, team incentive and dialog notices.
-- The per-agent tables ball_bet_statis_N and ball_incentive_statis_N are created at run time by
-- their mappers' createTable.

-- Ids start above 4661321: the day bet statistics (BallBetStatisServiceImpl.betStatisOnDay) read
-- bets from that id on.
CREATE TABLE IF NOT EXISTS ball_bet (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  username VARCHAR(64),
  super_tree VARCHAR(1024),
  order_no VARCHAR(64),
  game_id BIGINT NOT NULL DEFAULT 0,
  game_loss_per_cent_id BIGINT NOT NULL DEFAULT 0,
  game_type INT NOT NULL DEFAULT 0,
  bet_type INT NOT NULL DEFAULT 0,
  even INT NOT NULL DEFAULT 0,
  bet_money BIGINT NOT NULL DEFAULT 0,
  winning_amount BIGINT NOT NULL DEFAULT 0,
  status_open INT NOT NULL DEFAULT 0,
  status_settlement INT NOT NULL DEFAULT 0,
  settlement_time BIGINT NOT NULL DEFAULT 0,
  settlememnt_person VARCHAR(64),
  start_time BIGINT NOT NULL DEFAULT 0,
  ymd_s VARCHAR(16),
  KEY idx_player (player_id),
  KEY idx_game (game_id),
  KEY idx_created (created_at),
  KEY idx_settle (status_settlement, settlement_time),
  KEY idx_open (status_open),
  KEY idx_order_no (order_no)
) ENGINE = InnoDB AUTO_INCREMENT = 4661322 DEFAULT CHARSET = utf8mb4;

-- Games from the odds API are saved with their own id.
CREATE TABLE IF NOT EXISTS ball_game (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  status INT NOT NULL DEFAULT 1,
  alliance_logo VARCHAR(512),
  alliance_name VARCHAR(255),
  main_logo VARCHAR(512),
  main_name VARCHAR(255),
  guest_logo VARCHAR(512),
  guest_name VARCHAR(255),
  start_time BIGINT NOT NULL DEFAULT 0,
  finish_time BIGINT NOT NULL DEFAULT 0,
  ymd VARCHAR(16),
  from_to INT NOT NULL DEFAULT 0,
  from_api INT NOT NULL DEFAULT 0,
  min_bet BIGINT NOT NULL DEFAULT 0,
  max_bet BIGINT NOT NULL DEFAULT 0,
  game_cb BIGINT NOT NULL DEFAULT 0,
  game_tb BIGINT NOT NULL DEFAULT 0,
  game_cm BIGINT NOT NULL DEFAULT 0,
  home_half INT NULL,
  guest_half INT NULL,
  home_full INT NULL,
  guest_full INT NULL,
  home_overtime INT NULL,
  guest_overtime INT NULL,
  home_penalty INT NULL,
  guest_penalty INT NULL,
  KEY idx_status_start (status, start_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_aim (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  step INT NOT NULL DEFAULT 0,
  super_tree VARCHAR(1024),
  superior_name VARCHAR(64),
  top_name VARCHAR(64),
  ymd VARCHAR(16),
  year INT NOT NULL DEFAULT 0,
  month INT NOT NULL DEFAULT 0,
  week INT NOT NULL DEFAULT 0,
  start_time BIGINT NOT NULL DEFAULT 0,
  start_ymd VARCHAR(16),
  start_year INT NOT NULL DEFAULT 0,
  start_month INT NOT NULL DEFAULT 0,
  start_week INT NOT NULL DEFAULT 0,
  KEY idx_player_ymd (player_id, ymd),
  KEY idx_player_start_ymd (player_id, start_ymd),
  KEY idx_month (year, month),
  KEY idx_start_month (start_year, start_month),
  KEY idx_created (created_at),
  KEY idx_start_time (start_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_player_aim_month (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  player_id BIGINT NOT NULL,
  player_name VARCHAR(64),
  step INT NOT NULL DEFAULT 0,
  super_tree VARCHAR(1024),
  aims INT NOT NULL DEFAULT 0,
  ymd VARCHAR(16),
  UNIQUE KEY uk_player (player_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per player and month (ymd_stamp: first day of the month); day_view marks each day.
CREATE TABLE IF NOT EXISTS ball_logger_calendar (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  player_id BIGINT NOT NULL,
  ymd_stamp BIGINT NOT NULL,
  day_view VARCHAR(1024),
  UNIQUE KEY uk_player_month (player_id, ymd_stamp)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- type 1 on the stake, 2 on the profit; status 2 paid, 3 pending.
CREATE TABLE IF NOT EXISTS ball_logger_back (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  ymd VARCHAR(16),
  start_time BIGINT NOT NULL DEFAULT 0,
  start_ymd VARCHAR(16),
  money BIGINT NOT NULL DEFAULT 0,
  type INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  account_type INT NOT NULL DEFAULT 0,
  player_id BIGINT NOT NULL DEFAULT 0,
  player_name VARCHAR(64),
  super_tree VARCHAR(1024),
  step INT NOT NULL DEFAULT 0,
  top_username VARCHAR(64),
  first_username VARCHAR(64),
  order_no VARCHAR(64),
  game_id BIGINT NOT NULL DEFAULT 0,
  KEY idx_ymd_player (ymd, player_id),
  KEY idx_player (player_id),
  KEY idx_status_created (status, created_at),
  KEY idx_status_start (status, start_time),
  KEY idx_order_no (order_no)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_back_ymd (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL,
  ymd VARCHAR(16) NOT NULL,
  type INT NOT NULL DEFAULT 0,
  money BIGINT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_player_ymd_type (player_id, ymd, type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_logger_betable_ymd (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  version BIGINT NOT NULL DEFAULT 1,
  player_id BIGINT NOT NULL,
  ymd_stamp BIGINT NOT NULL,
  money BIGINT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_player_ymd (player_id, ymd_stamp)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_group_conf (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  config1 TEXT,
  config2 TEXT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_group_ymd (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_name VARCHAR(64),
  ymd VARCHAR(16),
  type INT NOT NULL DEFAULT 0,
  UNIQUE KEY uk_player_ymd_type (player_name, ymd, type),
  KEY idx_ymd (ymd)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- players: the descendants already counted, "_" or "_42_57_".
CREATE TABLE IF NOT EXISTS ball_player_potentiality (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL,
  players MEDIUMTEXT,
  UNIQUE KEY uk_player (player_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ball_dialog_notice (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  status INT NOT NULL DEFAULT 1,
  KEY idx_status (status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row (made with defaults by BallTeamIncentiveServiceImpl.findOne when missing); rules is a JSON
-- array of {"players": n, "reward": whole units}.
CREATE TABLE IF NOT EXISTS ball_team_incentive (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  auto INT NOT NULL DEFAULT 0,
  aim_money INT NOT NULL DEFAULT 0,
  aim_days INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  rules TEXT
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One record per player and reward tier (counts), hence the unique key; status 1 open, 2 paid, 3 cancelled.
CREATE TABLE IF NOT EXISTS ball_logger_team (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  created_at BIGINT DEFAULT 0,
  updated_at BIGINT DEFAULT 0,
  player_id BIGINT NOT NULL,
  player_name VARCHAR(64),
  top_username VARCHAR(64),
  step INT NOT NULL DEFAULT 0,
  super_tree VARCHAR(1024),
  money BIGINT NOT NULL DEFAULT 0,
  counts INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 1,
  oper_user VARCHAR(64),
  UNIQUE KEY uk_player_counts (player_id, counts),
  KEY idx_status (status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
