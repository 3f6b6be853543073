-- The admin chat of the API config, set before the program starts: the database watch reads the
-- config once when it starts.
UPDATE ball_api_config SET tg2_token = 'ops-bot', tg2_chat = '-100777';
INSERT INTO ball_api_config (created_at, updated_at, tg2_token, tg2_chat)
SELECT 0, 0, 'ops-bot', '-100777' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ball_api_config);
