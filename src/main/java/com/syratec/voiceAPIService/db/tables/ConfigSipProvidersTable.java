/*
 * Lazily created singleton that builds parameterised SQL for the ConfigSipProviders table and runs
 * it through DBMysqlManager. add and update start from fixed text and append one column and one
 * placeholder for each optional value that is not blank, keeping a parameter array in step with
 * the placeholders. A codec uid is validated and then turned into a codecId through
 * ConfigCodecProfilesTable before it is bound. Validation failures do not throw out of these
 * methods: the NVoipRuntimeException's id and message are returned as a DBResultModel. get and
 * getByName use a fresh row mapper on each call and return null when no row matches.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.exception.NVoipRuntimeException;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.validation.SipProviderValidation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProvidersTable {
    private static final Logger logger = LoggerFactory.getLogger( ConfigSipProvidersTable.class );
    private static volatile ConfigSipProvidersTable configSipProvidersTable = null;

    private  ConfigSipProvidersTable()
    {
    }

    /**
     * Double-checked locking on a volatile field, so the instance is built once even when the
     * first calls come from several threads at the same time.
     */
    public static ConfigSipProvidersTable instance(){

        if ( configSipProvidersTable == null ) {
            synchronized (ConfigSipProvidersTable.class)
            {
                if (configSipProvidersTable == null) {
                    configSipProvidersTable = new ConfigSipProvidersTable();
                }
            }
        }

        return configSipProvidersTable;
    }


    public DBResultModel add( String providerUid, String name,
                              String flags, String fromUser, String fromDomain, String toDomain, String codecUid, String inboundDelay) {
        if(logger.isDebugEnabled()) {
            logger.debug("ConfigSipProvidersTable" + " [providerId=" + providerUid +
                    "][name=" + name + "][fromUser=" + fromUser + "][fromDomain=" + fromDomain +
                    "][toDomain=" + toDomain + "][codecUid=" + codecUid + "][inboundDelay=" + inboundDelay +"] ");
        }
        String query = "INSERT INTO ConfigSipProviders " +
                "(providerUid, name, flags, fromUser, fromDomain, toDomain";
        String values = "VALUES " + "(?,?,?,?,?,?";
        try {
            providerUid = SipProviderValidation.instance().validateProviderUid(providerUid,true,false);
            name = SipProviderValidation.instance().validateName(name);
        } catch ( NVoipRuntimeException exp ) {
            return new DBResultModel(exp.getId(), exp.getMessageException());
        }
        // Ten slots leave room for the six fixed values plus at most two optional ones; the unused
        // tail is dropped before execution.
        Object[] params = new Object[10];
        params[0] = providerUid;
        params[1] = name;
        params[2] = flags;
        params[3] = fromUser;
        params[4] = fromDomain;
        params[5] = toDomain;
        // i is the next free parameter slot and also the count of bound values, so it starts at 6,
        // after the fixed columns.
        int i = 6;
        if ( StringUtils.isNotBlank(codecUid) )
        {
            try {
                codecUid = SipProviderValidation.instance().validateCodecUid(codecUid, false, true);
            } catch ( NVoipRuntimeException exp ) {
                return new DBResultModel( exp.getId(), exp.getMessageException() );
            }
            // The column stores the numeric codec id looked up from the uid, not the uid itself.
            String codecId = ConfigCodecProfilesTable.instance().getCodecId(codecUid);
            query = query + "," + "codecId";
            values = values + "," + "?";
            params[i] = codecId;
            i++;
        }
        if (StringUtils.isNotBlank(inboundDelay)) {
            query = query + "," + "inboundDelay";
            values = values + "," + "?";
            params[i] = inboundDelay;
            i++;
        }
        values = values + ");";
        query = query + ") ";
        query = query + values;
        // The array is cut to i so the number of parameters equals the number of placeholders.
        Object[] final_params = new Object[i];
        System.arraycopy( params, 0, final_params, 0, i );

        return DBMysqlManager.instance().mysqlExecute(
                query,
                final_params
        );
    }

    /**
     * Sets only the fields that are not blank, so a field cannot be cleared to an empty value
     * through this method. The providerUid is validated first and used only in the WHERE clause.
     */
    public DBResultModel update( String providerUid, String name, String flags,
                             String fromUser, String fromDomain,
                             String toDomain, String codecUid, String inboundDelay ) {
        // At most seven SET columns plus the WHERE key fill eight of the ten slots.
        Object[] params =  new Object[10];
        int i = 0;

        try {
            providerUid = SipProviderValidation.instance().validateProviderUid(providerUid,false,true);
        } catch ( NVoipRuntimeException exp ) {
            return new DBResultModel(exp.getId(), exp.getMessageException());
        }

        String query = "UPDATE ConfigSipProviders SET ";
        if (StringUtils.isNotBlank(name)) {
            // A nonzero i means a column is already in the SET list, so a comma is needed before
            // the next one.
            if (i > 0) {
                query = query + "," + "name=?";
            } else {
                query =  query + "name=?";
            }
            params[i] = name;
            i++;
        }
        if (StringUtils.isNotBlank(flags)) {
            if (i > 0) {
                query = query + "," + "flags=?";
            } else {
                query = query + "flags=?";
            }
            params[i] = flags;
            i++;
        }
        if (StringUtils.isNotBlank(fromUser)) {
            if (i > 0) {
                query = query + "," + "fromUser=?";
            } else {
                query = query + "fromUser=?";
            }
            params[i] = fromUser;
            i++;
        }
        if (StringUtils.isNotBlank(fromDomain)) {
            if (i > 0) {
                query = query + "," + "fromDomain=?";
            } else {
                query = query + "fromDomain=?";
            }
            params[i] = fromDomain;
            i++;
        }
        if (StringUtils.isNotBlank(toDomain)) {
            if (i > 0) {
                query = query + "," + "toDomain=?";
            } else {
                query = query + "toDomain=?";
            }
            params[i] = toDomain;
            i++;
        }
        if (StringUtils.isNotBlank(codecUid))
        {
            try {
                // The codec is validated only when one is given; a failure returns before any SQL
                // is built or sent.
                codecUid = SipProviderValidation.instance().validateCodecUid(codecUid, false, true);
            } catch ( NVoipRuntimeException exp ) {
                return new DBResultModel(exp.getId(), exp.getMessageException());
            }
            String codecId = ConfigCodecProfilesTable.instance().getCodecId(codecUid);
            if(i >0) {
                query = query + "," + "codecId=?";
            }else {
                query = query + "codecId=?";
            }
                params[i] = codecId;
                i++;

        }
        if (StringUtils.isNotBlank(inboundDelay)) {
            if (i > 0) {
                query = query + "," + "inboundDelay=?";
            } else {
                query = query + "inboundDelay=?";
            }
            params[i] = inboundDelay;
            i++;
        }
        // With no column to set the row is left unchanged, and no statement with an empty SET list
        // is sent.
        if (i == 0) {
            return new DBResultModel(0, "SUCCESS");
        }
        // Example with name and flags given: "UPDATE ConfigSipProviders SET name=?,flags=? WHERE
        // providerUid=?" with parameters name, flags, providerUid, in that order.
        query = query + " WHERE providerUid=?";
        params[i] = providerUid;
        i++;

        Object[] final_params = new Object[i];
        System.arraycopy( params, 0, final_params, 0, i );

        return DBMysqlManager.instance().mysqlExecute(
                query,
                final_params
        );
    }

    /**
     * The uid is validated before the delete; the DBResultModel from mysqlExecute is returned as
     * it is.
     */
    public DBResultModel delete(String providerUid){
        try{
            providerUid = SipProviderValidation.instance().validateProviderUid(providerUid, false, true);
        } catch (NVoipRuntimeException exp){
            return  new DBResultModel(exp.getId(), exp.getMessageException() );
        }
        String query = "DELETE FROM ConfigSipProviders WHERE providerUid=?";
        Object[] params = {providerUid};

        return DBMysqlManager.instance().mysqlExecute( query, params );
    }

    /**
     * Unlike the write methods, the uid is not validated here. A row that is not found is logged
     * as a warning and returned as null, so callers must check for null.
     */
    public ConfigSipProviders get( String providerUid ) {

        String query = "SELECT * FROM ConfigSipProviders WHERE providerUid=? LIMIT 1;";
        Object[] params = {providerUid};
        // A new mapper on each call means the last-row field in the mapper is never shared between
        // calls.
        RowMapper<ConfigSipProviders> rowMapper = new ConfigSipProvidersMysqlRowMapper();

        ConfigSipProviders row = DBMysqlManager.instance().mysqlExecSelectOneRow(
                query,
                params,
                rowMapper
        );

        if ( row == null ) {
            logger.warn( "get: No provider found in DB for the providerId:" + providerUid );
            return null;
        }
        if(logger.isDebugEnabled()) {
            logger.debug("get: provider flags [" + row.getFlags() + "] ");
        }

        return row;
    }
    /**
     * If several rows share the name, LIMIT 1 returns one of them, and no ORDER BY decides which.
     */
    public ConfigSipProviders getByName(String name )
    {
        String query = "SELECT * FROM ConfigSipProviders WHERE name=? LIMIT 1;";
        Object[] params = {name};
        RowMapper<ConfigSipProviders> rowMapper = new ConfigSipProvidersMysqlRowMapper();

        ConfigSipProviders row = DBMysqlManager.instance().mysqlExecSelectOneRow(
                query,
                params,
                rowMapper
        );

        if ( row == null ) {
            logger.warn( "get: No provider found in DB for the name:" + name );
            return null;
        }

        return row;

    }
}
