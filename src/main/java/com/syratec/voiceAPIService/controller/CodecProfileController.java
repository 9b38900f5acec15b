/*
 * Exposes create, update, delete and read of codec profiles over HTTP, and each endpoint is
 * reachable both under the /rs/svc/codec prefix and under a relative codec path. Each handler tags
 * the thread's logging context with the codec id, passes the request map fields to
 * ConfigCodecProfilesTable, and turns the DBResultModel into a JSON ResponseView through
 * FEManager. An error code of 0 counts as success. Any other code goes to ExceptionManager.thrw
 * with code 1000001 and the table's error text.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigCodecProfilesTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Keys in the request map for Methods POST, PUT (all strings): flag, codecs,
 * ptime, ptype
 *
 */
@Controller
public class CodecProfileController extends BaseController {

	private static final String CODEC_PREFIX = "/rs/svc/codec";

	/**
	 * A shared singleton that all handlers use to report failures with numeric codes.
	 */
	private static final ExceptionManager exception = ExceptionManager.instance();

	@RequestMapping(value = { CODEC_PREFIX + "/{codecId}", "codec/{codecId}" }, method = RequestMethod.POST)
	public @ResponseBody
	String addCodecProfile(@PathVariable("codecId") String codecId,
			@RequestBody Map<String, String> data) throws Exception {
		// The MDC value tid carries the codec id into log lines written on this request thread.
		MDC.put("tid", "|codecId:" + codecId);
		// Keys that are absent from the request body reach add as null.
		DBResultModel result = ConfigCodecProfilesTable.instance().add(codecId,
				data.get("codecs"), data.get("flag"), data.get("ptime"),
				data.get("ptype"));
		if (result.getErrorCode() == 0) {
			return FEManager.instance().parseJson(
					new ResponseView(200, "Successfully added the codec profile", "SUCCESS"));
		} else {
			// The ResponseView after this call is returned only if thrw completes normally.
			exception.thrw(1_000_001L, result.getErrorString() + " [" + codecId + "]");
			return FEManager.instance().parseJson(
					new ResponseView(500, "Error adding the codec profile [" + codecId + "]", "ERROR"));
		}
	}

	@RequestMapping(value = { CODEC_PREFIX + "/{codecId}", "codec/{codecId}" }, method = RequestMethod.PUT)
	public @ResponseBody
	String updateCodecProfile(@PathVariable("codecId") String codecId,
			@RequestBody Map<String, String> data) throws Exception {
		MDC.put("tid", "|codecId:" + codecId);
		// The update is rejected only when all four fields are null, empty or whitespace-only, and
		// one usable field lets it through. For example, {"ptime":" "} is rejected, while
		// {"flag":"1","codecs":""} passes.
		if ((data.get("codecs") == null
				|| (data.get("codecs") != null && (data.get("codecs").isEmpty() || data.get("codecs").trim().isEmpty())))
				&& (data.get("flag") == null
						|| (data.get("flag") != null && (data.get("flag").isEmpty() || data.get("flag").trim().isEmpty())))
				&& (data.get("ptime") == null
						|| (data.get("ptime") != null
								&& (data.get("ptime").isEmpty() || data.get("ptime").trim().isEmpty())))
				&& (data.get("ptype") == null
						|| (data.get("ptype") != null
								&& (data.get("ptype").isEmpty() || data.get("ptype").trim().isEmpty())))) {
			// Code 1000002 marks bad input, distinct from the 1000001 used for table errors.
			exception.thrw(1_000_002L, "Invalid parameters in codec profile update" + " [" + codecId + "]");
			return FEManager.instance().parseJson(
					new ResponseView(500, "Invalid parameters in codec profile update", "ERROR"));
		}

		// Blank or absent fields are still passed through as given, so the table can receive
		// values such as null or an empty string.
		DBResultModel result = ConfigCodecProfilesTable.instance().update(
				codecId, data.get("codecs"), data.get("flag"),
				data.get("ptime"), data.get("ptype"));
		if (result.getErrorCode() == 0)
			return FEManager.instance().parseJson(
					new ResponseView(200, "Successfully updated the codec profile", "SUCCESS"));
		else {
			exception.thrw(1_000_001L, result.getErrorString() + " [" + codecId + "]");
			return FEManager.instance().parseJson(
					new ResponseView(500, "Error updating the codec profile [" + codecId + "]", "ERROR"));
		}
	}

	@RequestMapping(value = { CODEC_PREFIX + "/{codecId}", "codec/{codecId}" }, method = RequestMethod.DELETE)
	public @ResponseBody
	String deleteCodecProfile(@PathVariable("codecId") String codecId) throws Exception {
		
		MDC.put("tid", "|codecId:" + codecId);
		DBResultModel result = ConfigCodecProfilesTable.instance().delete(
				codecId);
		if (result.getErrorCode() == 0)
			return FEManager.instance().parseJson(
					new ResponseView(200, "Successfully deleted the codec profile", "SUCCESS"));
		else {
			exception.thrw(1_000_001L, result.getErrorString() + " [" + codecId + "]");
			return FEManager.instance().parseJson(
					new ResponseView(500, "Error deleting the codec profile [" + codecId + "]", "ERROR"));
		}
	}

	@RequestMapping(value = { CODEC_PREFIX + "/{codecId}", "codec/{codecId}" }, method = RequestMethod.GET)
	public @ResponseBody
	String getCodecProfile(@PathVariable("codecId") String codecId) throws Exception {
		MDC.put("tid", "|codecId:" + codecId);
		// The lookup result is serialized directly, without the error-code check that the other
		// handlers make.
		return FEManager.instance().parseJson(
				ConfigCodecProfilesTable.instance().get(codecId));
	}
}
