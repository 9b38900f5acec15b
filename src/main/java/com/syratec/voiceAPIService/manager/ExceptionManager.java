/*
 * Holds numeric error codes as long constants and a lazily created shared instance whose thrw
 * methods turn a code and a message into a logged warning and a thrown NVoipRuntimeException. Each
 * code is a group base plus a small offset. Groups start at 1000000 for general errors and at
 * steps of 100000 from 2000000 for the others. DBMysqlManager puts NVOIP_NO_ERROR, NVOIP_DB_ERROR
 * and NVOIP_NOT_FOUND_IN_DB into the DBResultModel values it returns. Other callers get the
 * instance through instance() and then call thrw to abort with a code.
 */
package com.syratec.voiceAPIService.manager;

import com.syratec.voiceAPIService.db.exception.NVoipRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class keeps no per-instance fields, so every instance behaves the same; only the static
 * logger and the static instance reference are shared.
 */
public class ExceptionManager {

	private static final Logger logger = LoggerFactory.getLogger(ExceptionManager.class);

	/**
	 * volatile makes the double-checked locking in instance() work: a thread that reads a non-null
	 * reference also sees the fully built object.
	 */
	private static volatile ExceptionManager exceptionManager = null;

	/**
	 * list of constants used to indicate specific errors
	 */
	public static final long NVOIP_BASE = 0;
	/**
	 * Zero is the success value; mysqlExecute returns it with the text "SUCCESS" once an update
	 * has changed at least one row.
	 */
	public static final long NVOIP_NO_ERROR = NVOIP_BASE + 0;
	/**
	 * General codes run from this value up to 1000005, well below the first group base at 2000000,
	 * so they cannot clash with any group code.
	 */
	public static final long NVOIP_ERROR = NVOIP_BASE + 1000000;
	/**
	 * DBMysqlManager also returns these two in its results.
	 */
	public static final long NVOIP_DB_ERROR = NVOIP_BASE + 1000001;
	public static final long NVOIP_NOT_FOUND = NVOIP_BASE + 1000002;
	public static final long NVOIP_TOO_BIG = NVOIP_BASE + 1000003;
	public static final long NVOIP_ALREADY_EXISTS = NVOIP_BASE + 1000004;
	/**
	 * mysqlExecute returns this code with "Nothing to update" when the update reports zero changed
	 * rows, not NVOIP_NOT_FOUND.
	 */
	public static final long NVOIP_NOT_FOUND_IN_DB = NVOIP_BASE + 1000005;
	
	/**
	 * Group bases sit 100000 apart and offsets stay small, so codes from different groups never
	 * collide. For example, NVOIP_FARM_OUTBOUND_PROXY_INVALID is 2000000 + 5 = 2000005.
	 */
	public static final long NVOIP_FARM = NVOIP_BASE + 2000000 ;
	public static final long NVOIP_FARM_CORE_IP_NOT_FOUND = NVOIP_FARM  +  1;
	public static final long NVOIP_FARM_CORE_IP_INVALID = NVOIP_FARM  +  2;
	public static final long NVOIP_FARM_SIP_DOMAIN_NOT_FOUND = NVOIP_FARM  +  3;
	public static final long NVOIP_FARM_OUTBOUND_PROXY_NOT_FOUND = NVOIP_FARM  +  4;
	public static final long NVOIP_FARM_OUTBOUND_PROXY_INVALID = NVOIP_FARM  +  5;
	public static final long NVOIP_FARM_OUTBOUND_NUMBER_DOMAIN_NOT_FOUND = NVOIP_FARM  +  6;
	public static final long NVOIP_FARM_OUTBOUND_NUMBER_DOMAIN_INVALID = NVOIP_FARM  +  7;
	public static final long NVOIP_FARM_DATA_CENTER_NOT_FOUND = NVOIP_FARM  +  8;
	public static final long NVOIP_FARM_DATA_CENTER_INVALID = NVOIP_FARM  +  9;
	public static final long NVOIP_FARM_EVENT_SOCKET_PORT_NOT_FOUND = NVOIP_FARM  +  10;
	public static final long NVOIP_FARM_EVENT_SOCKET_PASSWORD_NOT_FOUND = NVOIP_FARM  +  11;
	public static final long NVOIP_FARM_EXTENSION_LENGTH_NOT_FOUND = NVOIP_FARM  +  12;
	public static final long NVOIP_FARM_EXTENSION_ECHO_TEST_NOT_FOUND = NVOIP_FARM  +  13;
	public static final long NVOIP_FARM_EXTENSION_QUEUE_NOT_FOUND = NVOIP_FARM  +  14;
	public static final long NVOIP_FARM_FRONTEND_URL_NOT_FOUND = NVOIP_FARM  +  15;
	public static final long NVOIP_FARM_VCC_URL_NOT_FOUND = NVOIP_FARM  +  16;
	public static final long NVOIP_FARM_VCC_URL_NOT_INVALID = NVOIP_FARM  +  17;
	public static final long NVOIP_FARM_EXTENSION_MRCP_NOT_FOUND = NVOIP_FARM  + 18;
	public static final long NVOIP_FARM_EXTENSION_MRCP_RESPONSE_NOT_FOUND = NVOIP_FARM  + 19;
	public static final long NVOIP_FARM_FARM_UID_NOT_FOUND = NVOIP_FARM + 20;
	public static final long NVOIP_FARM_FARM_UID_LARGER_THAN_51_CHARACTERS = NVOIP_FARM + 21;
	public static final long NVOIP_FARM_SIP_DOMAIN_LARGER_THAN_51_CHARACTERS = NVOIP_FARM + 22;
	public static final long NVOIP_FARM_DATA_CENTER_LARGER_THAN_51_CHARACTERS = NVOIP_FARM + 23;
	public static final long NVOIP_FARM_HEARTBEAT_CANNOT_GET_RESULTS_FROM_DB = NVOIP_FARM + 24;
	public static final long NVOIP_FARM_CANNOT_FIND_CORE_IP = NVOIP_FARM + 25;
	public static final long NVOIP_FARM_INVALID_CORE_IP = NVOIP_FARM + 26;
	public static final long NVOIP_FARM_FARM_ID_ALREADY_EXIST = NVOIP_FARM + 27;
	public static final long NVOIP_FARM_FARM_ID_DOES_NOT_EXIST = NVOIP_FARM + 28;
	
	/**
	 * Domain codes are 2100001 to 2100009, placed directly after the farm block's base.
	 */
	public static final long NVOIP_DOMAIN =  NVOIP_BASE + 2100000 ;
	public static final long NVOIP_DOMAIN_DOMAIN_UID_NOT_FOUND = NVOIP_DOMAIN  +  1;
	public static final long NVOIP_DOMAIN_DOMAIN_NAME_NOT_FOUND = NVOIP_DOMAIN  +  2;
	public static final long NVOIP_DOMAIN_DOMAIN_LARGER_THAN_51_CHARACTERS = NVOIP_DOMAIN  +  3;
	public static final long NVOIP_DOMAIN_DOMAIN_NAME_LARGER_THAN_51_CHARACTERS = NVOIP_DOMAIN  +  4;
	public static final long NVOIP_DOMIAN_VCC_URL_NOT_FOUND = NVOIP_DOMAIN + 5;
	public static final long NVOIP_DOMAIN_ALREADY_EXISTS = NVOIP_DOMAIN + 6;
	public static final long NVOIP_DOMAIN_DOES_NOT_EXISTS = NVOIP_DOMAIN + 7;
	public static final long NVOIP_DOMIAN_TYPE_NOT_FOUND = NVOIP_DOMAIN + 8;
	public static final long NVOIP_DOMIAN_INVALID_TYPE = NVOIP_DOMAIN + 9;

	public static final long NVOIP_USER =  NVOIP_BASE + 2200000 ;
	public static final long NVOIP_USER_USER_ID_NOT_FOUND = NVOIP_USER  +  1;
	public static final long NVOIP_USER_ADD_ROLES_COULD_NOT_ADD_ROLE = NVOIP_USER  + 2;
	/**
	 * Offsets in the user block skip 3 and 5 to 9, so the values are not contiguous; check that an
	 * offset is unused before adding a new code.
	 */
	public static final long NVOIP_USER_USER_UID_LARGER_THAN_50_CHARACTERS = NVOIP_USER + 4;
	public static final long NVOIP_USER_USER_ID_ALREADY_EXISTS = NVOIP_USER + 10;
	public static final long NVOIP_USER_DOMAIN_NOT_FOUND = NVOIP_USER + 11;
	public static final long NVOIP_USER_STATION_LARGER_THAN_50_CHARACTERS = NVOIP_USER + 12;
	public static final long NVOIP_USER_ROLE_NOT_FOUND = NVOIP_USER + 13;
	public static final long NVOIP_USER_FNAME_LARGER_THAN_50_CHARACTERS = NVOIP_USER + 14;
	public static final long NVOIP_USER_LNAME_LARGER_THAN_50_CHARACTERS = NVOIP_USER + 15;
	public static final long NVOIP_USER_USER_ID_DOES_NOT_EXIST = NVOIP_USER + 16;
	public static final long NVOIP_USER_FNAME_NOT_FOUND = NVOIP_USER  + 17;
	public static final long NVOIP_USER_LNAME_NOT_FOUND = NVOIP_USER  + 18;
	
	public static final long NVOIP_NUMBER =  NVOIP_BASE + 2300000 ;
	public static final long NVOIP_NUMBER_NUMBER_ID_NOT_FOUND = NVOIP_NUMBER  +  1;
	public static final long NVOIP_NUMBER_NUMBER_NOT_FOUND = NVOIP_NUMBER  + 2;
	/**
	 * Although these names lack the NVOIP_ prefix, they still use the number base, so
	 * NUMBER_USER_ID_NOT_FOUND is 2300003.
	 */
	public static final long NUMBER_USER_ID_NOT_FOUND = NVOIP_NUMBER  + 3;
	public static final long NUMBER_NUMBER_ID_DOES_NOT_EXIST = NVOIP_NUMBER + 4;
	public static final long NUMBER_NUMBER_SMALLER_THAN_7_DIGITS= NVOIP_NUMBER + 5;
	public static final long NUMBER_NUMBER_LARGER_THAN_22_DIGITS = NVOIP_NUMBER +6;
	public static final long NUMBER_USER_ID_DOES_NOT_EXIST = NVOIP_NUMBER  + 7;
	public static final long NVOIP_NUMBER_NUMBER_ALREADY_EXISTS = NVOIP_NUMBER  + 8;
	public static final long NUMBER_NOT_US_E164 = NVOIP_NUMBER  + 9;


	public static final long NVOIP_STATION =  NVOIP_BASE + 2400000 ;
	public static final long NVOIP_STATION_ADD_STATION_COULD_NOT_ADD_TO_DB = NVOIP_STATION  + 1;
	public static final long NVOIP_STATION_VALIDATION_STATION_ID_NOT_FOUND = NVOIP_STATION + 2;
	public static final long NVOIP_STATION_VALIDATION_HA1_NOT_FOUND = NVOIP_STATION + 3;
	public static final long NVOIP_STATION_VALIDATION_STATION_SIP_USERNAME_IS_SMALLER_THAN_ZERO = NVOIP_STATION + 4;
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_IS_SMALLER_THAN_ONE = NVOIP_STATION + 5;
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_IS_LARGER_OR_EQUALS_TO_FOUR = NVOIP_STATION + 6;
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_CANNOT_FIND_TYPE = NVOIP_STATION + 7;
	public static final long NVOIP_STATION_STATION_VALIDATION_TYPE_INVALID_TYPE = NVOIP_STATION + 8;
	public static final long NVOIP_STATION_CONFIG_STATION_TYPE_DOES_NOT_EXIST = NVOIP_STATION + 9;
	public static final long NVOIP_STATION_VALIDATION_SIP_USERNAME_ALREADY_EXISTS = NVOIP_STATION + 10;
	public static final long NVOIP_STATION_STATION_UID_LARGER_THAN_50_CHARACTERS = NVOIP_STATION + 11;
	public static final long NVOIP_STATION_HA1_LARGER_THAN_50_CHARACTERS = NVOIP_STATION + 12;
	/**
	 * Station offsets skip 13, 15 and 16; as in the user block, a new constant must not reuse an
	 * offset that is already taken.
	 */
	public static final long NVOIP_STATION_URI_NOT_FOUND = NVOIP_STATION + 14;
	public static final long NVOIP_STATION_URI_LARGER_THAN_1024_CHARACTERS = NVOIP_STATION + 17;
	public static final long NVOIP_STATION_SIP_USERNAME_DOES_NOT_EXIST = NVOIP_STATION + 18;
	public static final long NVOIP_STATION_ALREADY_EXIST = NVOIP_STATION + 19;
	public static final long NVOIP_STATION_DOES_NOT_EXIST = NVOIP_STATION + 20;
	public static final long NVOIP_STATION_DOMAIN_NOT_FOUND = NVOIP_STATION + 21;
	public static final long NVOIP_STATION_PASSWORD_LARGER_THAN_50_CHARACTERS = NVOIP_STATION + 22;
	public static final long NVOIP_STATION_VALIDATION_PASSWORD_NOT_FOUND = NVOIP_STATION + 23;



	/**
	 * The call and event groups define only their base values here, 2500000 and 2600000, with no
	 * offsets under them.
	 */
	public static final long NVOIP_CALL =   NVOIP_BASE + 2500000 ;
	
	public static final long NVOIP_EVENT = NVOIP_BASE + 2600000 ;

	public static final long NVOIP_VALIDATION = NVOIP_BASE + 2700000;
	public static final long NVOIP_VALIDATION_IP_ADDRESS_NOT_FOUND = NVOIP_VALIDATION + 1;
	public static final long NVOIP_VALIDATION_IP_INVALID = NVOIP_VALIDATION + 2;
	
	public static final long NVOIP_UTIL = NVOIP_BASE + 2800000;
	public static final long NVOIP_UTIL_IP_ADDRESS_IS_INVALID = NVOIP_UTIL + 1;
	public static final long NVOIP_UTIL_FSCLI_CONNECTION_ERROR = NVOIP_UTIL + 2;
	public static final long NVOIP_UTIL_DB_CHARACTER_NOT_ALLOWED = NVOIP_UTIL + 3;
	public static final long NVOIP_UTIL_CANNOT_SEND_GET_TO_URL = NVOIP_UTIL + 4;
	
	/**
	 * singleton implementation.
	 *
	 * @return
	 */
	public static ExceptionManager instance() {
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each creating an instance.
		if (exceptionManager == null) {
			synchronized (ExceptionManager.class) {
				if (exceptionManager == null) {
					exceptionManager = new ExceptionManager();
				}
			}
		}
		// Every caller gets the same object after the first call, and it is never reset to null.
		return exceptionManager;
	}


	/**
	 * throw the exception
	 * @param id 
	 * @param msg
	 * @throws NVoipRuntimeException exception with the nvoip id and the msg
	 */
	public void thrw(long id, String msg) throws NVoipRuntimeException {
		
		// The warning is logged before the throw, so the code and message reach the log even if a
		// caller catches and discards the exception. The fixed build string is placed inside the
		// brackets next to the message.
		logger.warn("Exception occurred [" + id  + "][" + "13.1.220" + " " + msg + "] ");
		// The numeric id travels in the exception separately from the text. The text is prefixed
		// with "Build Version:" and the same build string, so a handler can read either part.
		throw new NVoipRuntimeException(id, "Build Version:" + "13.1.220" + " " + msg);
	}
	
	/**
	 * throw the exception
	 * @param id 
	 * @param msg
	 * @throws NVoipRuntimeException exception with the nvoip id and the msg
	 */
	public void thrw(long id, String msg, boolean isException) throws NVoipRuntimeException {
		
		// When the flag is false, the method returns without logging or throwing. A caller can
		// therefore pass the result of a check as the flag instead of wrapping the call in its own
		// if statement.
		if (isException) {
			logger.warn("Exception occurred [" + id  + "][" + "13.1.220" + " " + msg + "] ");
			// This branch logs and throws exactly as the two-argument thrw does.
			throw new NVoipRuntimeException(id, "Build Version:" + "13.1.220" + " " + msg);
		}
		// else do nothing
	}
	

}
