package com.syratec.voiceAPIService.validation;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation of the speech recognition (ASR) parameters of the startRecg and playAndRecg apis.
 */
public class ASRValidation {

	private static final Logger logger = LoggerFactory.getLogger(ASRValidation.class);

	private ASRValidation() {

	}

	/**
	 * Check the recgParams list before FSManager.makeASRDialplan uses it. The list must not be
	 * null or empty, and every entry must be a map with a non-blank text "grammar" and
	 * "content-id", the two keys the dialplan is built from.
	 * 
	 * @param recgParams the recgParams of the request body
	 * @return true when the parameters can be used
	 */
	public static boolean validateRecgParams(List<Map<String, String>> recgParams) {

		if (recgParams == null || recgParams.isEmpty()) {
			logger.debug("validateRecgParams: recgParams is empty ");
			return false;
		}

		// The list comes from JSON, so its entries and values are checked as plain objects before
		// anything is cast.
		for (Object param : recgParams) {
			if (!(param instanceof Map)) {
				logger.debug("validateRecgParams: entry [" + param + "] is not a map ");
				return false;
			}
			Map<?, ?> map = (Map<?, ?>) param;
			if (!isText(map.get("grammar")) || !isText(map.get("content-id"))) {
				logger.debug("validateRecgParams: entry [" + param + "] lacks grammar or content-id ");
				return false;
			}
		}

		return true;
	}

	private static boolean isText(Object value) {
		return (value instanceof String) && StringUtils.isNotBlank((String) value);
	}

}
