package com.syratec.voiceAPIService.validation;

import com.syratec.voiceAPIService.db.tables.ConfigNumberTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation of the ConfigNumber values. A failure throws an NVoipRuntimeException through
 * ExceptionManager; each method otherwise returns the value to store.
 */
public class NumberValidation {

	private static final ExceptionManager exception = ExceptionManager.instance();

	private static volatile NumberValidation numberValidation = null;

	private NumberValidation() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static NumberValidation instance() {
		if (numberValidation == null) {
			synchronized (NumberValidation.class) {
				if (numberValidation == null) {
					numberValidation = new NumberValidation();
				}
			}
		}
		return numberValidation;
	}

	/**
	 * Validate a phone number in E.164 form, such as "+14155550100" or "+442071838750".
	 * 
	 * Either flag makes the number mandatory (2300002). It is digits with an optional leading "+"
	 * (2300009), 7 to 22 digits long (2300005, 2300006), and a "+1" number has 10 digits after the
	 * "+1" (2300009). With isExist the number must be in ConfigNumber (1000005). isNew does not
	 * reject an existing number: ConfigNumberTable.add replaces the row of an existing number.
	 * 
	 * @param number
	 * @param isNew
	 * @param isExist
	 * @return the number
	 */
	public String validateNumber(String number, boolean isNew, boolean isExist) {

		if (StringUtils.isBlank(number)) {
			if (isNew || isExist) {
				exception.thrw(ExceptionManager.NVOIP_NUMBER_NUMBER_NOT_FOUND, "The number is empty ");
			}
			return number;
		}

		String digits = number.startsWith("+") ? number.substring(1) : number;

		if (!StringUtils.isNumeric(digits)) {
			exception.thrw(ExceptionManager.NUMBER_NOT_US_E164, "The number [" + number + "] is not in E.164 form ");
		}

		if (digits.length() < 7) {
			exception.thrw(ExceptionManager.NUMBER_NUMBER_SMALLER_THAN_7_DIGITS,
					"The number [" + number + "] is smaller than 7 digits ");
		}

		if (digits.length() > 22) {
			exception.thrw(ExceptionManager.NUMBER_NUMBER_LARGER_THAN_22_DIGITS,
					"The number [" + number + "] is larger than 22 digits ");
		}

		if (number.startsWith("+1") && digits.length() != 11) {
			exception.thrw(ExceptionManager.NUMBER_NOT_US_E164,
					"The number [" + number + "] is not a US E.164 number (+1 and 10 digits) ");
		}

		if (isExist && !ConfigNumberTable.instance().isNumberExist(number)) {
			exception.thrw(ExceptionManager.NVOIP_NOT_FOUND_IN_DB, "The number [" + number + "] does not exist ");
		}

		return number;
	}

	/**
	 * Validate a number id (the numberUid column). It is mandatory (2300001), and with isExist it
	 * must exist (2300004).
	 * 
	 * @param numberId
	 * @param isExist
	 * @return the number id
	 */
	public String validateNumberId(String numberId, boolean isExist) {

		if (StringUtils.isBlank(numberId)) {
			exception.thrw(ExceptionManager.NVOIP_NUMBER_NUMBER_ID_NOT_FOUND, "The number id is empty ");
		}

		if (isExist && !ConfigNumberTable.instance().isNumberIdExist(numberId)) {
			exception.thrw(ExceptionManager.NUMBER_NUMBER_ID_DOES_NOT_EXIST,
					"The number id [" + numberId + "] does not exist ");
		}

		return numberId;
	}

}
