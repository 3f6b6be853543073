-- Rows that the code reads and never writes, applied at start after schema.sql.

-- Nothing in the code writes role groups, so the super admin role ships as seed data.
INSERT IGNORE INTO ball_group (id, created_at, updated_at, name) VALUES (1, 0, 0, '超级管理员');

-- The single configuration row (read, never written by the code): no recharge commission.
INSERT IGNORE INTO ball_commission_recharge (id, created_at, updated_at, model_type) VALUES (1, 0, 0, 0);

INSERT IGNORE INTO ball_mail_config (id, api_type, subject, text)
VALUES (1, 1, 'theme', 'Your verification code is {0}, please ignore this message unless you operate by yourself');

-- The program's one system configuration row; the admin edits it, every read takes it.
INSERT IGNORE INTO ball_system_config (id, created_at, updated_at) VALUES (1, 0, 0);

-- The one bingo config row (model 0, as findOne would make it), there before the bingo jobs read it at start.
INSERT IGNORE INTO ball_bingo_config (id, created_at, updated_at, model) VALUES (1, 0, 0, 0);

-- The one API config row, there before the timed jobs that read it at start (getApiConfig would
-- otherwise make one in each of them).
INSERT IGNORE INTO ball_api_config (id, created_at, updated_at) VALUES (1, 0, 0);

-- The one merchant (P2P) config row as init would make it (rate '5'), there before the order
-- timeout job reads it at start (findOne would otherwise make one beside a request's).
INSERT IGNORE INTO ball_fb_config (id, created_at, updated_at, rate) VALUES (1, 0, 0, '5');
