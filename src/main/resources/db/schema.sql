-- voiceAPIService database schema (MySQL 5.7+/8.0, MariaDB 10.11).
-- Load with: mariadb DBNAME < schema.sql   (safe to load twice).
--
-- The tables and columns are the ones named by the SQL in db/tables/*Table.java and
-- manager/DBMysqlManager.java, and read by label in the *MysqlRowMapper classes.
-- Table names are case-sensitive on Linux (lower_case_table_names=0): keep the CamelCase.
-- IPv4 columns hold Guava InetAddresses.coerceToInteger values: signed INT, 0 = unset.
-- UNIQUE keys sit where a single-row read has no LIMIT (DataAccessUtils.singleResult gives
-- null on 2+ rows) or where a scalar sub-select needs one row.

-- No API writes the farm: seed it (data.sql).
CREATE TABLE IF NOT EXISTS ConfigFarm (
  farmId            BIGINT        NOT NULL AUTO_INCREMENT,
  farmUid           VARCHAR(255)  NOT NULL,
  region            VARCHAR(64)            DEFAULT NULL,
  coreVip           VARCHAR(255)  NOT NULL DEFAULT '',   -- comma list; '' or '0' = none
  beVip             VARCHAR(255)           DEFAULT NULL,
  feVip             VARCHAR(255)           DEFAULT NULL,
  outboundProxy     VARCHAR(255)  NOT NULL DEFAULT '',   -- '' or '0' = 127.0.0.1
  stationRegistrar  VARCHAR(255)           DEFAULT NULL,
  dataCenter        INT           NOT NULL DEFAULT 0,    -- 1 SantaClara, 2 Atlanta
  PRIMARY KEY (farmId),
  UNIQUE KEY uk_farmUid (farmUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ConfigPop (
  popId             BIGINT        NOT NULL AUTO_INCREMENT,
  popUid            VARCHAR(255)           DEFAULT NULL, -- only ConfigPopTable.delete uses it
  farmId            BIGINT                 DEFAULT NULL,
  region            VARCHAR(64)            DEFAULT NULL,
  coreVip           VARCHAR(255)           DEFAULT NULL,
  beVip             VARCHAR(255)           DEFAULT NULL,
  feVip             VARCHAR(255)           DEFAULT NULL,
  outboundProxy     VARCHAR(255)           DEFAULT NULL,
  stationRegistrar  VARCHAR(255)           DEFAULT NULL,
  rowTime           DATETIME(6)   NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  PRIMARY KEY (popId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ConfigDomain (
  domainId              BIGINT         NOT NULL AUTO_INCREMENT,
  domainUid             VARCHAR(255)   NOT NULL,
  farmId                BIGINT                  DEFAULT NULL,
  name                  VARCHAR(255)            DEFAULT NULL,
  vccUrl                VARCHAR(1024)           DEFAULT NULL,  -- '' or '0' = http://127.0.0.1/
  status                INT            NOT NULL DEFAULT 0,
  language              INT            NOT NULL DEFAULT 0,
  timeZone              VARCHAR(64)             DEFAULT NULL,  -- written as "timezone"
  type                  INT            NOT NULL DEFAULT 0,     -- 1 = global
  referTransfer         INT            NOT NULL DEFAULT 0,
  routeToCloudSipProxy  INT            NOT NULL DEFAULT 0,
  PRIMARY KEY (domainId),
  UNIQUE KEY uk_domainUid (domainUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- userId must stay the first column: getUserUids reads column 1 of SELECT *.
CREATE TABLE IF NOT EXISTS ConfigUser (
  userId    BIGINT        NOT NULL AUTO_INCREMENT,
  domainId  BIGINT                 DEFAULT NULL,
  userUid   VARCHAR(255)  NOT NULL,
  fname     VARCHAR(255)           DEFAULT NULL,   -- read as FName
  lname     VARCHAR(255)           DEFAULT NULL,   -- read as LName
  type      INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (userId),
  UNIQUE KEY uk_userUid (userUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ConfigNumber (
  numberId     BIGINT        NOT NULL AUTO_INCREMENT,
  numberUid    VARCHAR(255)           DEFAULT NULL,
  number       VARCHAR(64)            DEFAULT NULL,
  userId       BIGINT                 DEFAULT NULL,
  intlCode     INT           NOT NULL DEFAULT 0,
  countryCode  INT           NOT NULL DEFAULT 0,
  areaCode     INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (numberId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ConfigStation (
  stationId      BIGINT         NOT NULL AUTO_INCREMENT,
  domainId       BIGINT                  DEFAULT NULL,
  stationUid     VARCHAR(255)   NOT NULL,
  username       BIGINT                  DEFAULT NULL,  -- softphone SIP user, NULL otherwise
  ha1            VARCHAR(255)            DEFAULT NULL,
  password       VARCHAR(255)            DEFAULT NULL,
  type           INT            NOT NULL DEFAULT 0,     -- 1 gateway, 2 pstn, 3 softphone
  uri            VARCHAR(1024)           DEFAULT NULL,
  number         VARCHAR(64)             DEFAULT NULL,
  codecId        BIGINT                  DEFAULT NULL,
  primaryRegion  VARCHAR(64)             DEFAULT NULL,
  backupRegion   VARCHAR(64)             DEFAULT NULL,
  PRIMARY KEY (stationId),
  UNIQUE KEY uk_stationUid (stationUid),
  UNIQUE KEY uk_username (username)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- codecId must stay the first column: getCodecId reads column 1 of SELECT *.
CREATE TABLE IF NOT EXISTS ConfigCodecProfiles (
  codecId   BIGINT        NOT NULL AUTO_INCREMENT,
  codecUid  VARCHAR(255)           DEFAULT NULL,
  flag      INT                    DEFAULT NULL,
  codecs    VARCHAR(255)           DEFAULT NULL,
  ptime     INT                    DEFAULT NULL,
  ptype     INT                    DEFAULT NULL,
  PRIMARY KEY (codecId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ConfigSipProviders (
  providerId    BIGINT        NOT NULL AUTO_INCREMENT,
  providerUid   VARCHAR(255)  NOT NULL,
  name          VARCHAR(255)           DEFAULT NULL,
  flags         BIGINT                 DEFAULT NULL,
  fromUser      VARCHAR(255)           DEFAULT NULL,
  fromDomain    VARCHAR(255)           DEFAULT NULL,
  toDomain      VARCHAR(255)           DEFAULT NULL,
  codecId       BIGINT                 DEFAULT NULL,
  inboundDelay  BIGINT                 DEFAULT NULL,
  PRIMARY KEY (providerId),
  UNIQUE KEY uk_providerUid (providerUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ConfigSipProviderErrorCodes (
  errorCodeId   BIGINT        NOT NULL AUTO_INCREMENT,
  sipCode       INT                    DEFAULT NULL,
  resultString  VARCHAR(255)           DEFAULT NULL,
  providerId    BIGINT                 DEFAULT NULL,
  PRIMARY KEY (errorCodeId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ConfigSound (
  soundId   BIGINT         NOT NULL AUTO_INCREMENT,
  domainId  BIGINT                  DEFAULT NULL,
  soundUid  VARCHAR(255)   NOT NULL,
  path      VARCHAR(1024)           DEFAULT NULL,
  type      INT            NOT NULL DEFAULT 1,
  PRIMARY KEY (soundId),
  UNIQUE KEY uk_soundUid (soundUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- domainUid is a domain uid string, or '0' for the global *_TOALL rows.
-- An empty table means every feature is enabled.
CREATE TABLE IF NOT EXISTS ConfigFeature (
  featureId      BIGINT        NOT NULL AUTO_INCREMENT,
  domainUid      VARCHAR(255)  NOT NULL DEFAULT '0',
  feature        VARCHAR(255)  NOT NULL,
  featureStatus  INT           NOT NULL DEFAULT 0,
  PRIMARY KEY (featureId),
  UNIQUE KEY uk_domainUid_feature (domainUid, feature)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Every column the mapper reads must exist: one missing label makes the whole row null.
CREATE TABLE IF NOT EXISTS StateDialog (
  dialogId       BIGINT         NOT NULL AUTO_INCREMENT,
  ipv4           INT            NOT NULL DEFAULT 0,
  hostname       VARCHAR(255)            DEFAULT NULL,
  callId         VARCHAR(255)            DEFAULT NULL,
  vccCallId      VARCHAR(255)            DEFAULT NULL,
  uuid           VARCHAR(255)            DEFAULT NULL,
  bridgeUuid     VARCHAR(255)            DEFAULT NULL,
  haUuid         VARCHAR(255)            DEFAULT NULL,
  monitorUuid    VARCHAR(255)            DEFAULT NULL,
  monitorMode    INT            NOT NULL DEFAULT 0,
  bridged        INT            NOT NULL DEFAULT 0,
  sipToUser      VARCHAR(255)            DEFAULT NULL,
  toTag          VARCHAR(255)            DEFAULT NULL,
  fromTag        VARCHAR(255)            DEFAULT NULL,
  providerId     BIGINT         NOT NULL DEFAULT 0,
  state          INT            NOT NULL DEFAULT 0,     -- 0 early, 1 confirmed
  direction      INT            NOT NULL DEFAULT 0,     -- 1 inbound, 0 outbound
  contact        VARCHAR(255)            DEFAULT NULL,
  contactHost    INT            NOT NULL DEFAULT 0,
  eventId        VARCHAR(255)            DEFAULT NULL,
  domainUid      VARCHAR(255)            DEFAULT NULL,
  userUid        VARCHAR(255)            DEFAULT NULL,
  vccRecordInfo  TEXT                    DEFAULT NULL,
  region         VARCHAR(64)             DEFAULT NULL,
  carrier        VARCHAR(255)            DEFAULT NULL,
  rowTime        DATETIME(6)    NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  PRIMARY KEY (dialogId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS StateConference (
  conferenceId   BIGINT         NOT NULL AUTO_INCREMENT,
  domainId       BIGINT                  DEFAULT NULL,
  conferenceUid  VARCHAR(255)   NOT NULL,
  inboundUuid    VARCHAR(255)            DEFAULT NULL,
  outboundUuid   VARCHAR(255)            DEFAULT NULL,
  ipv4           INT            NOT NULL DEFAULT 0,
  vccRecordInfo  TEXT                    DEFAULT NULL,
  eventId        VARCHAR(255)            DEFAULT NULL,
  region         VARCHAR(64)             DEFAULT NULL,
  rowTime        DATETIME(6)    NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  PRIMARY KEY (conferenceId),
  UNIQUE KEY uk_conferenceUid (conferenceUid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS StateConferenceMember (
  memberId      BIGINT        NOT NULL AUTO_INCREMENT,
  conferenceId  BIGINT                 DEFAULT NULL,
  uuid          VARCHAR(255)  NOT NULL,
  id            INT           NOT NULL DEFAULT 0,       -- FreeSWITCH conference member id
  PRIMARY KEY (memberId),
  UNIQUE KEY uk_uuid (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS StateRegistration (
  stationId  BIGINT                  DEFAULT NULL,
  username   BIGINT                  DEFAULT NULL,
  contact    VARCHAR(1024)           DEFAULT NULL,
  expires    INT                     DEFAULT NULL,
  ip         INT            NOT NULL DEFAULT 0,
  port       INT            NOT NULL DEFAULT 0,
  uacIp      INT            NOT NULL DEFAULT 0,
  uacPort    INT            NOT NULL DEFAULT 0,
  rowTime    DATETIME(6)    NOT NULL DEFAULT CURRENT_TIMESTAMP(6)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Registrar table for RegsTable (softphone connect when dataCenterType=0). RegsTable finds it
-- through information_schema (table_name LIKE 'regs_%', names containing "attr" skipped) and
-- only checks that a row exists. Nothing in this service writes it; a registrar fills it.
-- expires is a US/Pacific wall-clock DATETIME (compared with convert_tz(now(), ..., 'US/Pacific')).
CREATE TABLE IF NOT EXISTS regs_location (
  username       VARCHAR(255)  NOT NULL,
  expires        DATETIME      NOT NULL,
  last_modified  DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
