/*
 * Exposes create, update, delete and read of SIP provider records over HTTP, each at both
 * "provider/{providerId}" and "/rs/svc/provider/{providerId}". Every handler first puts the path
 * id into the MDC key "tid", then makes one call on the ConfigSipProvidersTable singleton and
 * turns the outcome into a JSON string through FEManager.parseJson. The three writes check the
 * DBResultModel error code and answer with a 200 or 500 ResponseView, while the read returns the
 * table's result as is. No state is kept between calls apart from the logger.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigSipProvidersTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SipProviderController extends BaseController {

	/**
	 * Shared by all four mappings, so for each method both path forms reach the same handler.
	 */
	private static final String PROVIDER_PREFIX = "/rs/svc/provider";
	private static final Logger logger = LoggerFactory.getLogger(SipProviderController.class);

	@RequestMapping(value = { "provider/{providerId}", PROVIDER_PREFIX + "/{providerId}" }, method = RequestMethod.POST)
	@ResponseBody
	public String addSipProvider(@PathVariable("providerId") String providerId, @RequestBody Map<String, String> data)
			throws Exception {
		// The value has the form "|providerId:<id>", matching the "|numberId:<id>" form used for
		// numbers.
		MDC.put("tid", "|providerId:" + providerId);

		// Each field is fetched by key from the body map, so absent keys reach the table as null,
		// extra keys are ignored, and all eight values, codecId and inboundDelay included, are
		// passed as strings.
		DBResultModel result = ConfigSipProvidersTable.instance().add(providerId, data.get("name"), data.get("flags"),
				data.get("fromUser"), data.get("fromDomain"), data.get("toDomain"), data.get("codecId"),
				data.get("inboundDelay"));

		// A non-zero error code is logged with the table's error string and answered as an error.
		if(result.getErrorCode()!=  0){
			logger.error("Error adding the provider with providerId {}: {} ", providerId, result.getErrorString());
			return FEManager.instance().parseJson(new ResponseView(500, "Error adding the provider", "ERROR"));
		}

		// Reached only when the error code is exactly 0.
		return FEManager.instance()
				.parseJson(new ResponseView(200, "Successfully added the provider", "SUCCESS"));
	}

	@RequestMapping(value = { "provider/{providerId}", PROVIDER_PREFIX + "/{providerId}" }, method = RequestMethod.PUT)
	@ResponseBody
	public String updateSipProvider(@PathVariable("providerId") String providerId,
			@RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|providerId:" + providerId);

		// Update takes the same fields as add, and absent keys arrive as null.
		DBResultModel result = ConfigSipProvidersTable.instance().update(providerId, data.get("name"), data.get("flags"),
				data.get("fromUser"), data.get("fromDomain"), data.get("toDomain"), data.get("codecId"),
				data.get("inboundDelay"));

		if(result.getErrorCode() !=  0){
			// The log carries the table's error string, but the response body gives only a fixed
			// message.
			logger.error("Error updating the provider with providerId {}: {}", providerId, result.getErrorString());
			return FEManager.instance().parseJson(new ResponseView(500, "Error updating the provider", "ERROR"));
		}
		return FEManager.instance()
				.parseJson(new ResponseView(200, "Successfully updated the provider", "SUCCESS"));
	}

	@RequestMapping(value = { "provider/{providerId}", PROVIDER_PREFIX + "/{providerId}" }, method = RequestMethod.DELETE)
	@ResponseBody
	public String deleteSipProvider(@PathVariable("providerId") String providerId) throws Exception {
		MDC.put("tid", "|providerId:" + providerId);

		// The id is the only input, and no body is read.
		DBResultModel result = ConfigSipProvidersTable.instance().delete(providerId);

		// A failed delete is logged with the table's error string and answered as an error.
		if(result.getErrorCode() !=  0){
			logger.error("Error deleting the provider with providerId {}: {}", providerId, result.getErrorString());
			return FEManager.instance().parseJson(new ResponseView(500, "Error deleting the provider", "ERROR"));
		}

		return FEManager.instance()
				.parseJson(new ResponseView(200, "Successfully deleted the provider", "SUCCESS"));
	}

	@RequestMapping(value = { "provider/{providerId}", PROVIDER_PREFIX + "/{providerId}" }, method = RequestMethod.GET)
	@ResponseBody
	public String getSipProvider(@PathVariable("providerId") String providerId) throws Exception {
		MDC.put("tid", "|providerId:" + providerId);

		// The table result is serialized directly, and no error code is checked here.
		return FEManager.instance().parseJson(ConfigSipProvidersTable.instance().get(providerId));
	}
}
