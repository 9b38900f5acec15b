-- Seed data for one local farm. Load after schema.sql: mariadb DBNAME < data.sql
-- Idempotent: uk_farmUid makes a second load a no-op (an existing farm1 row is left as is).
--
-- region     = voiceAPIService.farm.region (default SCL); station connect compares it with
--              ConfigStation.primaryRegion/backupRegion.
-- coreVip    = the FreeSWITCH stand-in (FEEnvManager.getCoreIp picks from this list).
-- feVip      = this service (target of the update_sip_dialog1 callback when dataCenterType=0).
-- dataCenter = 1 (SantaClara in ConfigFarmTable.getDataCenter, matching region SCL); no code
--              path reads it.
-- No ConfigFeature rows: an empty table means every feature is enabled, and domain
-- provisioning does not read features.
INSERT IGNORE INTO ConfigFarm
  (farmUid, region, coreVip, beVip, feVip, outboundProxy, stationRegistrar, dataCenter)
VALUES
  ('farm1', 'SCL', '127.0.0.11', '127.0.0.11', '127.0.0.1', '127.0.0.11', '127.0.0.11', 1);
