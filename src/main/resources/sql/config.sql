-- Configuration rows read at startup (t_uas_config); load after schema.sql: mysql uaf < config.sql
-- A blank config_value falls back to config_default_value. Every key injected as boolean, int or
-- long, and every String key without a module default, must have a non-empty value or the server
-- does not start.

INSERT INTO t_uas_config (config_ename, config_value, config_default_value) VALUES
-- Licence: startup stops with the licence message until an operator sets this to true.
('uaf.license.accept', 'false', NULL),
-- Empty tenant facet map; the auth_code-checked rows of t_facets decide the trusted facets.
('uaf.facet.id', '{}', NULL),
('uaf.challenge.validity.seconds', '300', NULL),
('uaf.reg.user.max.authenticators', '10', NULL),
('uaf.policy.max.match.criterias.allowed', '100', NULL),
('uaf.log.queue.maxsize', '1000', NULL),
('uaf.log.batch.maxsize', '10', NULL),
('uaf.log.watch.ms', '500', NULL),
('uaf.plugin.persistent', 'false', NULL),
('uaf.whitelist.switch', 'false', NULL),
('uaf.username.issecurity', 'false', NULL),
-- milliseconds
('uaf.add.uvi.time.out', '300000', NULL),
('uaf.jce.providers', 'org.bouncycastle.jce.provider.BouncyCastleProvider', NULL),
-- Wrapped server data key of the same AESKeyGenerator run as ServerDataKeyParser.wrapKey;
-- operators replace both with their own run.
('uaf.default.external.encryption.key', 'YtZQn46GrgyUemO8nFZFjbk7VflBTvn76B0XoMHYjbxliABJ8SC8EJs93ykNoFj8', NULL),
-- Challenge store: one plain Redis. Other choices:
-- com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceRedisClient (sentinel),
-- com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceRedisClusterClient,
-- com.ixdario.challenge.store.CacheChallengeStore (in-process).
('uaf.challenge.store.class.name', 'com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceRedisClient2', NULL),
-- RedisClient2 uses the first entry (host:port, entries separated by spaces) as the server.
('uaf.challenge.store.redis.sentinel.servers', '127.0.0.1:6379', NULL),
-- Required to be non-empty; unused by RedisClient2.
('uaf.challenge.store.redis.server.master.name', 'master', NULL),
('uaf.challenge.store.redis.client.request.timeout.seconds', '5', NULL),
('uaf.challenge.store.redis.server.database.number', '0', NULL),
('uaf.challenge.store.redis.server.should.encrypt.data', 'false', NULL),
-- Passed to Redis as is; blank means no password.
('uaf.challenge.store.redis.server.encrypted.password', '', NULL);
