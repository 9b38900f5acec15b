/*
 * Stores and reads phone number rows in the ConfigNumber table through one shared instance, built
 * lazily with double-checked locking. add validates the number and user uid first, then resolves
 * the owning user's id from its uid through ConfigUserTable. Lookups go by numberUid or by the
 * number string. The user listing joins ConfigUser to turn a userUid into that user's rows. Every
 * call builds a fresh row mapper, because a mapper remembers the last row it mapped.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.exception.DBExceptionView;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.model.number.GetNumberModel;
import com.syratec.voiceAPIService.validation.NumberValidation;
import com.syratec.voiceAPIService.validation.UserValidation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Singleton for reads and writes on ConfigNumber rows, keyed by numberUid or by number.
 */
public class ConfigNumberTable {
    private static final Logger logger = LoggerFactory.getLogger(ConfigNumberTable.class);
    private static final ExceptionManager exception = ExceptionManager.instance();

    /**
     * volatile lets threads that skip the lock in instance still see a fully built object.
     */
    private static volatile ConfigNumberTable configNumberTable = null;

    private ConfigNumberTable() {
    }

    public static ConfigNumberTable instance() {
        if (configNumberTable == null) {
            synchronized (ConfigNumberTable.class) {
                if (configNumberTable == null) {
                    configNumberTable = new ConfigNumberTable();
                }
            }
        }
        return configNumberTable;
    }


    /**
     * The number and user uid are validated, and the user id resolved, before any write.
     */
    public DBResultModel add(String numberUid, String number, String userUid, int intlCode, int countryCode, int areaCode) throws DBExceptionView {
        NumberValidation.instance().validateNumber(number, true, false);
        UserValidation.instance().validateUserUid(userUid, false, true);
        // The numeric id, not the uid, is what ConfigNumber stores in userId, and
        // getNumbersByUserUid joins on that id.
        long userId = ConfigUserTable.instance().getUserId(userUid);
        // If the number already exists, delete it before inserting.
        if (isNumberExist(number)) {
            final String query = "DELETE FROM ConfigNumber WHERE number=?";
            Object[] params=new Object[] {number};
            // This delete's result is dropped, so the DBResultModel that add returns describes
            // only the insert.
            DBMysqlManager.instance().mysqlExecute(query, params);
        }
        final String query = "INSERT INTO ConfigNumber (numberUid, number, userId, intlCode, countryCode, areaCode) VALUES (?, ?, ?, ?, ?, ?);";
        // numberUid comes straight from the caller and is not looked up, so add does not compare
        // it with existing numberUid values.
        Object[] params=new Object[] {numberUid, number, userId, intlCode, countryCode, areaCode};
        return DBMysqlManager.instance().mysqlExecute(query, params);
    }

    /**
     * Matches the numberUid column, not the numeric numberId.
     */
    public boolean isNumberIdExist(String numberUid) {

        // LIMIT 1 stops at the first match, which is all a yes or no answer needs.
        final String query = "SELECT * FROM ConfigNumber WHERE numberUid=? LIMIT 1;";
        Object[] params=new Object[] {numberUid};

        RowMapper<ConfigNumber> rowMapper = new ConfigNumberMysqlRowMapper();
        ConfigNumber row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
        if (row == null) return false;
        return true;
    }

    /**
     * Looks up by the number string itself, and add relies on this to decide whether to delete
     * first.
     */
    public boolean isNumberExist(String number) {

        final String query = "SELECT * FROM ConfigNumber WHERE number=? LIMIT 1;";
        Object[] params=new Object[] {number};

        RowMapper<ConfigNumber> rowMapper = new ConfigNumberMysqlRowMapper();
        ConfigNumber row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
        if (row == null) return false;
        return true;
    }

    /**
     * With isExist true, a missing row raises error 2300004 through ExceptionManager. With false,
     * null is returned.
     */
    public ConfigNumber get(String numberUid, boolean isExist) {
        NumberValidation.instance().validateNumberId(numberUid, false);
        final String query = "SELECT * FROM ConfigNumber WHERE numberUid=? LIMIT 1;";
        Object[] params=new Object[] {numberUid};
        RowMapper<ConfigNumber> rowMapper = new ConfigNumberMysqlRowMapper();
        ConfigNumber row = DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
        if(isExist && row == null){
             exception.thrw( ExceptionManager.NUMBER_NUMBER_ID_DOES_NOT_EXIST, "Could not find number id when getting the number ");
        }
        return row;     
    }

    /**
     * Resolves userUid through a join on ConfigUser. Returns null, not an empty list, when nothing
     * matches.
     */
    public List<GetNumberModel> getNumbersByUserUid(String userUid) {
        // userId is in both tables, but the join makes the two values equal, so the mapper gets
        // the same id from either column. The other ConfigUser columns are not read.
        final String query = "SELECT * FROM ConfigNumber n JOIN ConfigUser s ON s.userId = n.userId WHERE s.userUid = ?;";
        Object[] params=new Object[] {userUid};
        RowMapper<ConfigNumber> rowMapper = new ConfigNumberMysqlRowMapper();
        List<ConfigNumber> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
        if (list == null || list.isEmpty()) {
            logger.warn("getNumberssByUserId: No matching rows found in DB ");
            return null;
        } else {
            List<GetNumberModel> numbers = new ArrayList<GetNumberModel>();
            for (ConfigNumber configNumber: list){
                // Each row is wrapped in a GetNumberModel in the order the query returned it.
                numbers.add(new GetNumberModel(configNumber));
            }
            return numbers;
        }
    }

    /**
     * Deletes by numberUid after validating it. The result says how the statement went, so callers
     * can see when no row matched.
     */
    public DBResultModel delete(String numberUid) {
        NumberValidation.instance().validateNumberId(numberUid, true);
        final String query = "DELETE FROM ConfigNumber WHERE numberUid=?";
        Object[] params=new Object[] {numberUid};
        return DBMysqlManager.instance().mysqlExecute(query, params);
    }
}
