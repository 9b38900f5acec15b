/*
 * Exposes HTTP endpoints that add a not-available sound entry, update a sound's path, delete a
 * sound and read one, each reachable under two URL forms. Each handler first tags the logging
 * context with the sound id, checks required body fields where there are any, calls the
 * ConfigSoundTable singleton, and turns the outcome into a JSON string through FEManager. A
 * nonzero error code from the table is passed to exception.thrw, followed by building a 500
 * ResponseView.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigSoundTable;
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

@Controller
public class SoundController extends BaseController {

	/**
	 * Each mapping pairs this absolute prefix with a relative "sound/..." path, so the same
	 * handler answers either form.
	 */
	private final static String SOUND_PREFIX = "/rs/svc/sound";

	/**
	 * Shared reporter for failures; this controller uses code 1000002 for missing input and
	 * 1000001 for table errors.
	 */
	private final static ExceptionManager exception = ExceptionManager.instance();

	/*
	 * SOUNDS CRUD
	 */
	@RequestMapping(value = { SOUND_PREFIX + "/{soundId}/addNotAvailable",
			"sound/{soundId}/addNotAvailable" }, method = RequestMethod.POST)
	public @ResponseBody String addNotAvailableSound(@PathVariable("soundId") String soundId,
			@RequestBody Map<String, String> data) throws Exception {

		// Stores the sound id under the "tid" key of the MDC for the current thread, so log lines
		// written during this request carry it; the key is overwritten on each request, never
		// removed here.
		MDC.put("tid", "|soundId:" + soundId);

		// The null check on data covers an absent body, and an empty string counts as missing just
		// like an absent key.
		if (data == null || data.get("domainId") == null || data.get("domainId").isEmpty()) {
			exception.thrw(1000002, "Missing domainId ");
			return FEManager.instance().parseJson(new ResponseView(500, "Missing domainId ", "ERROR"));
		}

		// Checked only after domainId passes, so a body lacking both fields reports domainId.
		if (data == null || data.get("path") == null || data.get("path").isEmpty()) {
			exception.thrw(1000002, "Missing path ");
			return FEManager.instance().parseJson(new ResponseView(500, "Missing path ", "ERROR"));
		}

		// Arguments are passed in domainId, soundId, path order.
		DBResultModel result = ConfigSoundTable.instance().addNotAvailableSound(data.get("domainId"),
				soundId, data.get("path"));
		// An error code of zero means success; any other value is treated as a failure and
		// reported with the table's error string plus the id.
		if (result.getErrorCode() == 0) {
			return FEManager.instance()
					.parseJson(new ResponseView(200, "Successfully added the csound", "SUCCESS"));
		} else {
			exception.thrw(1000001, result.getErrorString() + " [" + soundId + "]");
			return FEManager.instance().parseJson(
					new ResponseView(500, "Error adding NotAvailable sound [" + soundId + "]", "ERROR"));
		}

	}
	
	@RequestMapping(value = { SOUND_PREFIX + "/{soundId}", "sound/{soundId}" }, method = RequestMethod.PUT)
	public @ResponseBody String updateSound(@PathVariable("soundId") String soundId,
			@RequestBody Map<String, String> data) throws Exception {

		MDC.put("tid", "|soundId:" + soundId);

		// Only path is required here; any other keys in the body are ignored.
		if (data == null || data.get("path") == null || data.get("path").isEmpty()) {
			exception.thrw(1000002, "Missing path ");
			return FEManager.instance().parseJson(new ResponseView(500, "Missing path ", "ERROR"));
		}

		DBResultModel result = ConfigSoundTable.instance().update(soundId, data.get("path"));
		if (result.getErrorCode() == 0) {
			return FEManager.instance()
					.parseJson(new ResponseView(200, "Successfully updated the sound", "SUCCESS"));
		} else {
			exception.thrw(1000001, result.getErrorString() + " [" + soundId + "]");
			return FEManager.instance().parseJson(
					new ResponseView(500, "Error updating the sound [" + soundId + "]", "ERROR"));
		}
	}
	
	@RequestMapping(value = { SOUND_PREFIX + "/{soundId}", "sound/{soundId}" }, method = RequestMethod.DELETE)
	public @ResponseBody String deleteSound(@PathVariable("soundId") String soundId) throws Exception {

		MDC.put("tid", "|soundId:" + soundId);

		// No body is read; the id alone selects what is deleted.
		DBResultModel result = ConfigSoundTable.instance().delete(soundId);
		if (result.getErrorCode() == 0) {
			return FEManager.instance()
					.parseJson(new ResponseView(200, "Successfully deleted the Sound", "SUCCESS"));
		} else {
			exception.thrw(1000001, result.getErrorString() + " [" + soundId + "]");
			return FEManager.instance().parseJson(
					new ResponseView(500, "Error deleting theSound [" + soundId + "]", "ERROR"));
		}
	}
	
	@RequestMapping(value = { SOUND_PREFIX + "/{soundId}", "sound/{soundId}" }, method = RequestMethod.GET)
	public @ResponseBody String getSound(@PathVariable("soundId") String soundId)
			throws Exception {

		MDC.put("tid", "|soundId:" + soundId);

		// Unlike the other handlers, the table result is serialized directly with no error-code
		// check, so whatever it holds reaches the client as is.
		return FEManager.instance()
				.parseJson(ConfigSoundTable.instance().get(soundId));
	}
}
