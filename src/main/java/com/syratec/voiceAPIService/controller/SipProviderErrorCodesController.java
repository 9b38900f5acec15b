/*
 * Manages SIP error code entries tied to a provider, keyed by the SIP code in the path and
 * reachable at "providerErrorCodes/{sipCode}" or "/rs/svc/providerErrorCodes/{sipCode}". Each
 * handler makes one call on the ConfigSipProviderErrorCodesTable singleton and serializes the
 * outcome with FEManager.parseJson. Update alone checks its body, answering 400 when a field is
 * blank, while add, update and delete map a non-zero table error code to a 500 ResponseView. None
 * of the handlers sets an MDC log context value.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigSipProviderErrorCodesTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SipProviderErrorCodesController extends BaseController {

	/**
	 * Both path forms of each mapping share this prefix.
	 */
	private static final String PROVIDERERRORCODES_PREFIX = "/rs/svc/providerErrorCodes";
	private static final Logger logger = LoggerFactory.getLogger(SipProviderErrorCodesController.class);

	/**
	 * The SIP code comes from the path and the provider id from the body.
	 */
	@RequestMapping(value = { "providerErrorCodes/{sipCode}", PROVIDERERRORCODES_PREFIX + "/{sipCode}" }, method = RequestMethod.POST)
	@ResponseBody
	public String addConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode,
			@RequestBody Map<String, String> data) throws Exception {

		// Add passes the body fields unchecked, so a missing key reaches the table as null.
		DBResultModel result = ConfigSipProviderErrorCodesTable.instance().add(sipCode, data.get("resultString"),
				data.get("providerId"));

		if(result.getErrorCode() != 0){
			// The providerId logged here is read from the body and prints as null when the key was
			// absent.
			logger.error("Error adding the provider with providerId {} error code {}: {}", data.get("providerId"), sipCode, result.getErrorString());
			return FEManager.instance()
					.parseJson(new ResponseView(500, "Error adding the provider error codes", "ERROR"));
		}

		return FEManager.instance()
				.parseJson(new ResponseView(200, "Successfully added the provider error codes", "SUCCESS"));
	}

	@RequestMapping(value = { "providerErrorCodes/{sipCode}", PROVIDERERRORCODES_PREFIX + "/{sipCode}" }, method = RequestMethod.PUT)
	@ResponseBody
	public String updateConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode,
			@RequestBody Map<String, String> data) throws Exception {

		// Update requires both fields to be non-blank. Null, "" and whitespace-only values all
		// count as blank.
		String[] fields = { "resultString", "providerId" };
		// Keys are checked in array order, so when both are blank the answer names resultString,
		// e.g. {"providerId": " "} with no resultString gives "resultString is empty".
		for (String key : fields) {
			// The first blank field ends the request before any database call, and the log names
			// that field.
			if (StringUtils.isBlank(data.get(key))) {
				logger.error("Error updating the provider with providerId {} error code {}: {} is empty",
						data.get("providerId"), sipCode, key);

				// The 400 is reported in the ResponseView, and the message names the failing key.
				return FEManager.instance().parseJson(
						new ResponseView(400, "Error updating the provider error codes: " + key + " is empty", "ERROR"));
			}
		}

		// Values that pass the blank check are handed on unchanged, so " 5 " keeps its spaces.
		DBResultModel result = ConfigSipProviderErrorCodesTable.instance().update(sipCode, data.get("resultString"),
				data.get("providerId"));

		// A non-zero error code is logged together with the provider id and the SIP code.
		if (result.getErrorCode() != 0) {
			logger.error("Error updating the provider with providerId {} error code {}: {}", data.get("providerId"),
					sipCode, result.getErrorString());
			return FEManager.instance()
					.parseJson(new ResponseView(500, "Error updating the provider error codes", "ERROR"));
		}

		return FEManager.instance()
				.parseJson(new ResponseView(200, "Successfully updated the provider error codes", "SUCCESS"));
	}


	@RequestMapping(value = { "providerErrorCodes/{sipCode}", PROVIDERERRORCODES_PREFIX + "/{sipCode}" }, method = RequestMethod.DELETE)
	@ResponseBody
	public String deleteConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode) throws Exception {

		// Delete is keyed by the SIP code alone, and no providerId is read.
		DBResultModel result = ConfigSipProviderErrorCodesTable.instance().delete(sipCode);
		if (result.getErrorCode() != 0) {
			// No provider id appears here, since delete has none to log.
			logger.error("Error deleting the provider error code {}: {}"  , sipCode, result.getErrorString());
			return FEManager.instance()
					.parseJson(new ResponseView(500, "Error deleting the provider error codes", "ERROR"));
		}

		return FEManager.instance()
				.parseJson(new ResponseView(200, "Successfully deleted the provider error codes", "SUCCESS"));
	}

	/**
	 * Reads are keyed by the SIP code alone, like delete.
	 */
	@RequestMapping(value = { "providerErrorCodes/{sipCode}", PROVIDERERRORCODES_PREFIX + "/{sipCode}" }, method = RequestMethod.GET)
	@ResponseBody
	public String getConfigSipProviderErrorCodes(@PathVariable("sipCode") String sipCode) throws Exception {
		// Serialized as returned by the table.
		return FEManager.instance().parseJson(ConfigSipProviderErrorCodesTable.instance().get(sipCode));
	}
}
