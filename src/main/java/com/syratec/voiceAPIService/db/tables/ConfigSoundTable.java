/*
 * Lazily created singleton that writes and reads ConfigSound rows through DBMysqlManager. It adds
 * a "not available" sound for a domain, rewrites a sound's path, deletes a sound by uid and reads
 * a sound's path. A missing domain or sound is reported through ExceptionManager.thrw; if that
 * call returns, the method returns null.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSoundTable {
    private static final Logger logger = LoggerFactory.getLogger( ConfigSoundTable.class );
    private static volatile ConfigSoundTable configSoundTable = null;

    private ConfigSoundTable()
    {
        logger.debug( "Start config user " );
    }

    /**
     * Double-checked locking on a volatile field, so only one instance is created.
     */
    public static ConfigSoundTable instance(){

        if ( configSoundTable == null ) {
            synchronized (ConfigSoundTable.class)
            {
                if (configSoundTable == null) {
                    configSoundTable = new ConfigSoundTable();
                }
            }
        }

        return configSoundTable;
    }

    /**
     * The domain uid is resolved to its numeric domainId through ConfigDomainTable before the
     * insert, because the row stores the id and not the uid.
     */
    public DBResultModel addNotAvailableSound( String domainUid, String soundUid, String path ) {
        ConfigDomain domain = ConfigDomainTable.instance().get(domainUid);
        ExceptionManager exception  = ExceptionManager.instance();
        if (domain == null){
            exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_UID_NOT_FOUND,"Could not find domain id ");
            return null;
        }
        String query = "INSERT into  ConfigSound (domainId, soundUid, path, type)" +
                " VALUES (?, ?, ?, ?)";
        // type 1: "not available" sound
        Object[] params = {
                domain.getDomainId(),
                soundUid, path, 1
        };
        return DBMysqlManager.instance().mysqlExecute(query, params);
    }

    /**
     * Existence is checked through get, so the sound must be found before its path is rewritten.
     */
    public DBResultModel update( String soundUid, String path ) {
        ExceptionManager exception  = ExceptionManager.instance();
        if( get(soundUid) == null )
        {
            exception.thrw(ExceptionManager.NVOIP_NOT_FOUND,"Could not find NotAvailable sound ");
            return null;
        }
        // The parameters are ordered path then soundUid to match the SET placeholder followed by
        // the WHERE placeholder.
        String query = "UPDATE ConfigSound SET path=? WHERE soundUid=?";
        Object[] params = {path, soundUid};

      return  DBMysqlManager.instance().mysqlExecute(query, params);
    }

    /**
     * No existence check is made here; an unknown uid is passed straight to mysqlExecute.
     */
    public DBResultModel delete(String soundUid){
        String query = "DELETE FROM ConfigSound WHERE soundUid=?";
        Object[] params = { soundUid };
        return DBMysqlManager.instance().mysqlExecute( query, params );
    }

    /**
     * Returns only the path column, through StringMysqlRowMapper; update treats a null result as
     * "not found".
     */
    public String get( String soundUid )
    {
        String query = "SELECT path FROM ConfigSound WHERE soundUid=?;";
        Object[] params = {soundUid};
        RowMapper<String> rowMapper = new StringMysqlRowMapper();
        String path = DBMysqlManager.instance().mysqlExecSelectOneRow(
                query, params, rowMapper
        );
        return path;
    }
}
