-- Schema of database uaf (main and log DataSources both point here).
-- Load into an empty database: mysql uaf < schema.sql, then config.sql.
-- Status codes: t_authenticators 0 PENDING, 1 ACTIVE, 2 DELETED, 3 DISABLED, 4 UVI_REGISTERED;
-- t_auth_metadata 0 REVOKED, 1 ACTIVE, 2 DELETED, 3 DISABLED.
-- The sharded DataSource modes also need t_authenticators0..N-1 and t_devices0..N-1
-- (CREATE TABLE t_authenticators0 LIKE t_authenticators; ...); the shipped single mode does not.

CREATE TABLE t_uas_config (
  config_ename VARCHAR(128) NOT NULL PRIMARY KEY,
  config_value TEXT NULL,
  config_default_value TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_tenant (
  tenant_id VARCHAR(128) NOT NULL PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

-- auth_code: vendor-encrypted, must decrypt to facet_name
CREATE TABLE t_facets (
  tenant_id VARCHAR(128) NOT NULL,
  facet_name VARCHAR(512) NOT NULL,
  auth_code TEXT NULL,
  PRIMARY KEY (tenant_id, facet_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

-- per tenant: uaf.exact.match, uaf.uvs.match, uaf.application.id
CREATE TABLE t_tenant_config (
  tenant_id VARCHAR(128) NOT NULL,
  config_ename VARCHAR(128) NOT NULL,
  config_value TEXT NULL,
  PRIMARY KEY (tenant_id, config_ename)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_dict (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dt_id VARCHAR(64) NOT NULL,
  dict_text TEXT NULL,
  KEY ix_dict (dt_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_auth_metadata (
  metadata_id VARCHAR(64) NOT NULL PRIMARY KEY,
  aaid VARCHAR(16) NOT NULL,
  description VARCHAR(512) NOT NULL,
  auth_version VARCHAR(32) NULL,
  json_data LONGTEXT NOT NULL,
  status INT NOT NULL,
  auth_type VARCHAR(8) NULL,
  KEY ix_meta (aaid, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

-- policy key: POLICY_<tenant_id>_<auth_type>_<trans_type>
CREATE TABLE t_policy (
  pl_id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenant_id VARCHAR(128) NULL,
  auth_type VARCHAR(8) NULL,
  trans_type VARCHAR(32) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_policy_auth (
  pl_id VARCHAR(64) NOT NULL,
  metadata_id VARCHAR(64) NOT NULL,
  PRIMARY KEY (pl_id, metadata_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_white_list (
  wl_id VARCHAR(64) NOT NULL PRIMARY KEY,
  visit_address VARCHAR(64) NULL,
  tenant_id VARCHAR(128) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_vendor (
  ven_id VARCHAR(64) NOT NULL PRIMARY KEY,
  vendor_name VARCHAR(128) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_vendor_allow (
  ven_id VARCHAR(64) NOT NULL,
  tenant_id VARCHAR(128) NOT NULL,
  PRIMARY KEY (tenant_id, ven_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_equipment (
  equ_id VARCHAR(64) NOT NULL PRIMARY KEY,
  equ_model VARCHAR(128) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_equipment_forbid (
  equ_id VARCHAR(64) NOT NULL,
  tenant_id VARCHAR(128) NOT NULL,
  PRIMARY KEY (tenant_id, equ_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_device_forbid (
  tenant_id VARCHAR(128) NOT NULL,
  device_id VARCHAR(255) NOT NULL,
  PRIMARY KEY (tenant_id, device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_service_plugin (
  sp_id VARCHAR(64) NOT NULL PRIMARY KEY,
  aaid VARCHAR(16) NOT NULL,
  KEY ix_sp (aaid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_plugin_argument (
  sp_id VARCHAR(64) NOT NULL,
  config_cname VARCHAR(128) NOT NULL,
  config_value TEXT NULL,
  PRIMARY KEY (sp_id, config_cname)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_authenticators (
  auth_id VARCHAR(64) NOT NULL PRIMARY KEY,
  user_name VARCHAR(255) NOT NULL,
  cust_no VARCHAR(64) NULL,
  tenant_id VARCHAR(128) NOT NULL,
  metadata_id VARCHAR(64) NULL,
  aaid VARCHAR(16) NOT NULL,
  keyid VARCHAR(512) NOT NULL,
  pubkey TEXT NULL,
  key_format INT NULL,
  sign_counter INT NULL,
  reg_counter INT NULL,
  uvi VARCHAR(512) NULL,
  uvs TEXT NULL,
  device_id VARCHAR(255) NOT NULL,
  auth_type VARCHAR(8) NULL,
  trans_type VARCHAR(32) NULL,
  png_char TEXT NULL,
  status INT NOT NULL,
  createts DATETIME(3) NOT NULL,
  updatets DATETIME(3) NOT NULL,
  mobile VARCHAR(32) NULL,
  rf1 VARCHAR(255) NULL,
  rf2 VARCHAR(255) NULL,
  KEY ix_auth_user (tenant_id, user_name, status),
  KEY ix_auth_key (tenant_id, user_name, aaid, keyid(191)),
  KEY ix_auth_type (tenant_id, user_name, auth_type, trans_type, device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_devices (
  dev_id VARCHAR(64) NOT NULL PRIMARY KEY,
  user_name VARCHAR(255) NOT NULL,
  tenant_id VARCHAR(128) NOT NULL,
  auth_type VARCHAR(8) NULL,
  trans_type VARCHAR(32) NULL,
  device_id VARCHAR(255) NULL,
  device_name VARCHAR(128) NULL,
  alias_name VARCHAR(128) NULL,
  device_type VARCHAR(64) NULL,
  os_type VARCHAR(64) NULL,
  os_version VARCHAR(64) NULL,
  imei VARCHAR(64) NULL,
  mac VARCHAR(64) NULL,
  status INT NOT NULL,
  createts DATETIME(3) NOT NULL,
  updatets DATETIME(3) NOT NULL,
  KEY ix_dev (tenant_id, user_name, device_id, auth_type, trans_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_certificate (
  crt_id VARCHAR(64) NOT NULL PRIMARY KEY,
  auth_id VARCHAR(64) NULL,
  keyid VARCHAR(512) NULL,
  cert_id VARCHAR(128) NULL,
  cert_text MEDIUMTEXT NULL,
  cert_no INT NULL,
  data1 TEXT NULL,
  data2 TEXT NULL,
  createts DATETIME(3) NULL,
  tenant_id VARCHAR(128) NULL,
  device_id VARCHAR(255) NULL,
  auth_type VARCHAR(8) NULL,
  trans_type VARCHAR(32) NULL,
  aaid VARCHAR(16) NULL,
  is_repeat CHAR(1) NULL,
  KEY ix_crt_auth (auth_id),
  KEY ix_crt_dev (device_id, auth_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

-- log DataSource (same database); free-text columns are TEXT because they carry unvalidated client input
CREATE TABLE t_fido_log (
  fl_id VARCHAR(64) NOT NULL PRIMARY KEY,
  transeq TEXT NULL,
  tenant_id TEXT NULL,
  auth_type TEXT NULL,
  user_name TEXT NULL,
  request TEXT NULL,
  response TEXT NULL,
  oper_type INT NULL,
  oper_error TEXT NULL,
  oper_code INT NULL,
  local_ip VARCHAR(64) NULL,
  remote_ip VARCHAR(64) NULL,
  createts DATETIME(3) NOT NULL,
  trans_type TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE t_plugin_data (
  pd_id VARCHAR(64) NOT NULL PRIMARY KEY,
  aaid VARCHAR(16) NULL,
  auth_type VARCHAR(8) NULL,
  oper_type INT NULL,
  data1 LONGTEXT NULL,
  data2 LONGTEXT NULL,
  data3 LONGTEXT NULL,
  data4 LONGTEXT NULL,
  data5 LONGTEXT NULL,
  createts DATETIME(3) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
