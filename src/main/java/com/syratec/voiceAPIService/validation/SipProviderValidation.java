package com.syratec.voiceAPIService.validation;

import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation of the SIP provider and codec profile values. There are no provider ids in
 * ExceptionManager, so the generic ones are used: 1000002 missing, 1000004 already exists, 1000005
 * not found in the DB. A failure throws an NVoipRuntimeException; each method otherwise returns the
 * value to store.
 */
public class SipProviderValidation {

	private static final ExceptionManager exception = ExceptionManager.instance();

	private static volatile SipProviderValidation sipProviderValidation = null;

	private SipProviderValidation() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static SipProviderValidation instance() {
		if (sipProviderValidation == null) {
			synchronized (SipProviderValidation.class) {
				if (sipProviderValidation == null) {
					sipProviderValidation = new SipProviderValidation();
				}
			}
		}
		return sipProviderValidation;
	}

	/**
	 * Validate a provider uid (the providerUid column). Either flag makes it mandatory. With isNew
	 * it must not exist yet, with isExist it must exist.
	 * 
	 * @param providerUid
	 * @param isNew
	 * @param isExist
	 * @return the provider uid
	 */
	public String validateProviderUid(String providerUid, boolean isNew, boolean isExist) {
		return validateUid("provider", providerUid, "providerUid", "ConfigSipProviders", isNew, isExist);
	}

	/**
	 * Validate a codec profile uid (the codecUid column). Either flag makes it mandatory. With
	 * isNew it must not exist yet, with isExist it must exist.
	 * 
	 * @param codecUid
	 * @param isNew
	 * @param isExist
	 * @return the codec uid
	 */
	public String validateCodecUid(String codecUid, boolean isNew, boolean isExist) {
		return validateUid("codec profile", codecUid, "codecUid", "ConfigCodecProfiles", isNew, isExist);
	}

	/**
	 * Validate a provider name, which is mandatory. Names need not be unique.
	 * 
	 * @param name
	 * @return the name
	 */
	public String validateName(String name) {

		if (StringUtils.isBlank(name)) {
			exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "The provider name is empty ");
		}

		return name;
	}

	private String validateUid(String what, String uid, String col, String table, boolean isNew, boolean isExist) {

		if (StringUtils.isBlank(uid)) {
			if (isNew || isExist) {
				exception.thrw(ExceptionManager.NVOIP_NOT_FOUND, "The " + what + " uid is empty ");
			}
			return uid;
		}

		if (isNew || isExist) {
			// The table and column names are constants of this class; only the uid is bound.
			boolean exists = DBMysqlManager.instance().isStringColExist(col, uid, table);

			if (isNew && exists) {
				exception.thrw(ExceptionManager.NVOIP_ALREADY_EXISTS, "The " + what + " uid [" + uid + "] already exists ");
			}
			if (isExist && !exists) {
				exception.thrw(ExceptionManager.NVOIP_NOT_FOUND_IN_DB, "The " + what + " uid [" + uid + "] does not exist ");
			}
		}

		return uid;
	}

}
