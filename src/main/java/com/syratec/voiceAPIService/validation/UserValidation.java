package com.syratec.voiceAPIService.validation;

import com.syratec.voiceAPIService.db.tables.ConfigUserTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation of the ConfigUser values and of the call timeout of a dial. A failure throws an
 * NVoipRuntimeException through ExceptionManager; each method otherwise returns the value to use.
 */
public class UserValidation {

	private static final Logger logger = LoggerFactory.getLogger(UserValidation.class);
	private static final ExceptionManager exception = ExceptionManager.instance();

	private static volatile UserValidation userValidation = null;

	private UserValidation() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static UserValidation instance() {
		if (userValidation == null) {
			synchronized (UserValidation.class) {
				if (userValidation == null) {
					userValidation = new UserValidation();
				}
			}
		}
		return userValidation;
	}

	/**
	 * Validate a user uid.
	 * 
	 * Either flag makes the uid mandatory (2200001). With isExist the user must exist (2200016).
	 * isNew does not reject an existing user: the only add, ConfigUserTable.add, replaces the row
	 * of an existing uid, so a second POST of the same user must pass.
	 * 
	 * @param userUid
	 * @param isNew
	 * @param isExist
	 * @return the user uid
	 */
	public String validateUserUid(String userUid, boolean isNew, boolean isExist) {

		if (StringUtils.isBlank(userUid)) {
			if (isNew || isExist) {
				exception.thrw(ExceptionManager.NVOIP_USER_USER_ID_NOT_FOUND, "The user uid is empty ");
			}
			return userUid;
		}

		if (userUid.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_USER_USER_UID_LARGER_THAN_50_CHARACTERS,
					"The user uid [" + userUid + "] is larger than 50 characters ");
		}

		if (isExist && !ConfigUserTable.instance().isColExist("userUid", userUid)) {
			exception.thrw(ExceptionManager.NVOIP_USER_USER_ID_DOES_NOT_EXIST,
					"The user uid [" + userUid + "] does not exist ");
		}

		return userUid;
	}

	/**
	 * Validate a first name: mandatory (2200017), at most 50 characters (2200014).
	 * 
	 * @param firstName
	 * @return the first name
	 */
	public String validateFirstName(String firstName) {

		if (StringUtils.isBlank(firstName)) {
			exception.thrw(ExceptionManager.NVOIP_USER_FNAME_NOT_FOUND, "The first name is empty ");
		}

		if (firstName.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_USER_FNAME_LARGER_THAN_50_CHARACTERS,
					"The first name [" + firstName + "] is larger than 50 characters ");
		}

		return firstName;
	}

	/**
	 * Validate a last name: mandatory (2200018), at most 50 characters (2200015).
	 * 
	 * @param lastName
	 * @return the last name
	 */
	public String validateLastName(String lastName) {

		if (StringUtils.isBlank(lastName)) {
			exception.thrw(ExceptionManager.NVOIP_USER_LNAME_NOT_FOUND, "The last name is empty ");
		}

		if (lastName.length() > 50) {
			exception.thrw(ExceptionManager.NVOIP_USER_LNAME_LARGER_THAN_50_CHARACTERS,
					"The last name [" + lastName + "] is larger than 50 characters ");
		}

		return lastName;
	}

	/**
	 * Validate the user type (role) and convert it to the int stored in ConfigUser. A missing type
	 * or one that is not an integer raises 2200013.
	 * 
	 * @param type
	 * @return the type as int
	 */
	public int validateUserType(String type) {

		if (StringUtils.isBlank(type)) {
			exception.thrw(ExceptionManager.NVOIP_USER_ROLE_NOT_FOUND, "The user type is empty ");
		}

		try {
			return Integer.parseInt(type);
		} catch (NumberFormatException e) {
			exception.thrw(ExceptionManager.NVOIP_USER_ROLE_NOT_FOUND, "The user type [" + type + "] is not a number ");
		}

		return 0;
	}

	/**
	 * Validate the timeout of a dial, in seconds, used for originate_timeout, leg_progress_timeout
	 * and the answer timeouts. No bounds are configured, so the value is kept; only a negative value
	 * is raised to 0. FreeSWITCH ignores both alike and falls back to its own default.
	 * 
	 * @param timeout seconds
	 * @return the timeout to use, in seconds
	 */
	public int validateCallTimeout(int timeout) {

		if (timeout < 0) {
			logger.warn("The call timeout [" + timeout + "] is negative, 0 is used ");
			return 0;
		}

		return timeout;
	}

}
