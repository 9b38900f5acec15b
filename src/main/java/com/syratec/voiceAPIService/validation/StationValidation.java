package com.syratec.voiceAPIService.validation;

import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation of the ConfigStation values. A failure throws an NVoipRuntimeException through
 * ExceptionManager; each method otherwise returns the value to store.
 */
public class StationValidation {

	private static final ExceptionManager exception = ExceptionManager.instance();

	private static volatile StationValidation stationValidation = null;

	private StationValidation() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static StationValidation instance() {
		if (stationValidation == null) {
			synchronized (StationValidation.class) {
				if (stationValidation == null) {
					stationValidation = new StationValidation();
				}
			}
		}
		return stationValidation;
	}

	/**
	 * Validate a station type. It is mandatory (2400007) and must be one of the names that
	 * ConfigStationTable.getType maps, "softphone", "pstn" or "gateway", matched case-sensitively
	 * as there (2400008).
	 * 
	 * @param stationType
	 * @return the station type
	 */
	public String validateType(String stationType) {

		if (StringUtils.isBlank(stationType)) {
			exception.thrw(ExceptionManager.NVOIP_STATION_STATION_VALIDATION_TYPE_CANNOT_FIND_TYPE,
					"The station type is empty ");
		}

		if (!stationType.equals("softphone") && !stationType.equals("pstn") && !stationType.equals("gateway")) {
			exception.thrw(ExceptionManager.NVOIP_STATION_STATION_VALIDATION_TYPE_INVALID_TYPE,
					"The station type [" + stationType + "] is not softphone, pstn or gateway ");
		}

		return stationType;
	}

	/**
	 * Validate a station uid.
	 * 
	 * With isNew the uid must not exist yet (2400019); with isExist it must exist (2400020). Either
	 * flag makes the uid mandatory (2400002). The uid is at most 50 characters (2400011).
	 * 
	 * @param stationUid
	 * @param isNew
	 * @param isExist
	 * @return the station uid
	 */
	public String validateStationUid(String stationUid, boolean isNew, boolean isExist) {

		if (StringUtils.isBlank(stationUid)) {
			if (isNew || isExist) {
				exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_STATION_ID_NOT_FOUND,
						"The station uid is empty ");
			}
			return stationUid;
		}

		if (stationUid.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_STATION_STATION_UID_LARGER_THAN_50_CHARACTERS,
					"The station uid [" + stationUid + "] is larger than 50 characters ");
		}

		if (isNew || isExist) {
			boolean exists = ConfigStationTable.instance().isColExist("stationUid", stationUid);

			if (isNew && exists) {
				exception.thrw(ExceptionManager.NVOIP_STATION_ALREADY_EXIST,
						"The station uid [" + stationUid + "] already exists ");
			}
			if (isExist && !exists) {
				exception.thrw(ExceptionManager.NVOIP_STATION_DOES_NOT_EXIST,
						"The station uid [" + stationUid + "] does not exist ");
			}
		}

		return stationUid;
	}

	/**
	 * Validate the SIP username of a softphone. It must not be negative (2400004), and a given
	 * username must not be used by another station (2400010). 0 means that none was given.
	 * 
	 * @param sipUsername
	 * @return the SIP username
	 */
	public long validateSipUsername(long sipUsername) {

		if (sipUsername < 0) {
			exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_STATION_SIP_USERNAME_IS_SMALLER_THAN_ZERO,
					"The sip username [" + sipUsername + "] is smaller than zero ");
		}

		// Passed as Long, the only numeric type isColExist looks up.
		if (sipUsername > 0 && ConfigStationTable.instance().isColExist("username", Long.valueOf(sipUsername))) {
			exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_SIP_USERNAME_ALREADY_EXISTS,
					"The sip username [" + sipUsername + "] already exists ");
		}

		return sipUsername;
	}

	/**
	 * Validate the ha1 of a softphone: mandatory (2400003), at most 50 characters (2400012).
	 * 
	 * @param ha1
	 * @return the ha1
	 */
	public String validateHa1(String ha1) {

		if (StringUtils.isBlank(ha1)) {
			exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_HA1_NOT_FOUND, "The ha1 is empty ");
		}

		if (ha1.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_STATION_HA1_LARGER_THAN_50_CHARACTERS,
					"The ha1 is larger than 50 characters ");
		}

		return ha1;
	}

	/**
	 * Validate the password of a softphone: mandatory (2400023), at most 50 characters (2400022).
	 * The password itself is never written to the messages.
	 * 
	 * @param password
	 * @return the password
	 */
	public String validatePassword(String password) {

		if (StringUtils.isBlank(password)) {
			exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_PASSWORD_NOT_FOUND, "The password is empty ");
		}

		if (password.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_STATION_PASSWORD_LARGER_THAN_50_CHARACTERS,
					"The password is larger than 50 characters ");
		}

		return password;
	}

	/**
	 * Validate the uri of a gateway: mandatory (2400014), at most 1024 characters (2400017).
	 * 
	 * @param uri
	 * @return the uri
	 */
	public String validateURI(String uri) {

		if (StringUtils.isBlank(uri)) {
			exception.thrw(ExceptionManager.NVOIP_STATION_URI_NOT_FOUND, "The uri is empty ");
		}

		if (uri.length() > 1024) {
			exception.thrw(ExceptionManager.NVOIP_STATION_URI_LARGER_THAN_1024_CHARACTERS,
					"The uri is larger than 1024 characters ");
		}

		return uri;
	}

	/**
	 * Validate a primary or backup region of a softphone. Station errors have no region ids, so
	 * the generic ones are used: empty 1000002, larger than 51 characters (the farm region limit)
	 * 1000003.
	 * 
	 * @param region
	 * @return the region
	 */
	public String validateRegion(String region) {

		if (StringUtils.isBlank(region)) {
			exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "The station region is empty ");
		}

		if (region.length() > 51) {
			exception.thrw(ExceptionManager.NVOIP_TOO_BIG,
					"The station region [" + region + "] is larger than 51 characters ");
		}

		return region;
	}

}
