/*
 * Handles create, delete and fetch of phone numbers by id, recording each number in
 * ConfigNumberTable and, for some numbers, mirroring the create or delete to POP front ends
 * through FEManager. Forwarding happens only when ConfManager reports data-center type 1, the
 * owning domain has type 1, and the number matches a prefix rule. Each POP is found by number id
 * and addressed through its FE VIP plus the prefixed path. Forwarding failures are logged per POP
 * and never change the 200 reply. Each handler first puts the number id into the thread's MDC
 * under tid.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigNumber;
import com.syratec.voiceAPIService.db.tables.ConfigNumberTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.ConfigUserTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.model.number.GetNumberModel;
import com.syratec.voiceAPIService.model.number.PostNumberModel;
import com.syratec.voiceAPIService.validation.NumberValidation;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class NumberController extends BaseController {
	private static final String NUMBER_PREFIX = "/rs/svc/number";
	Logger logger = LoggerFactory.getLogger(DomainController.class);

	@RequestMapping(value = { "number/{numberId}", NUMBER_PREFIX + "/{numberId}" }, method = RequestMethod.POST)
	@ResponseBody
	public String postNumberNumberId(@PathVariable("numberId") String numberId,
			@RequestBody PostNumberModel model) throws Exception {
		// The MDC value is bound to the thread and stays until something clears it, such as the
		// finally block in MDCFilter.
		MDC.put("tid", "|numberId:" + numberId);

		// The domain is resolved from the body's user id before the add, and its type feeds the
		// forwarding condition below.
		ConfigDomain domain = ConfigDomainTable.instance().getByUserUid(model.getUserId());

		ConfigNumberTable.instance().add(numberId, model.getNumber(), model.getUserId(), model.getIntlCode(),
				model.getCountryCode(), model.getAreaCode());


		/*
		 * Forward the number to the POP FEs in a data center of type 1, for domains
		 * of type 1 and numbers with a +1555, +1599 or non-+1 international prefix
		 */
			if (ConfManager.instance().getDataCenterType() == 1
					&& domain.getType() == 1
					&& (model.getNumber().startsWith("+1555")|| model.getNumber().startsWith("+1599") ||(model.getNumber().startsWith("+")&& !model.getNumber().startsWith("1",1)))) {
			// Prefix rule: a +1555 or +1599 number always qualifies, and any other + number
			// qualifies when its second character is not 1. For example +442071234567 qualifies
			// (index 1 is 4), +12125551234 does not, and a number without a leading + never does.
			List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByNumberUid(numberId);
			if (null != pops) {
				for (int i = 0; i < pops.size(); i++) {
					// The target URL joins the POP's VIP with the same prefixed path, and the
					// incoming model is sent unchanged as the POST body.
					String url = FEManager.instance().getPopUrl(pops.get(i).getFeVip(),
							NUMBER_PREFIX + "/" + numberId);
					String reply = FEManager.instance().sendRequest(HttpMethod.POST, url, model);
					// A null reply or one containing -ERR counts as a failure; it is only logged,
					// and the loop moves on to the next POP.
					if (null != reply && !reply.contains("-ERR")) {
						continue;
					} else {
						logger.warn("Error adding number in the POP [" + pops.get(i).getRegion() + "]");
					}
				}
			}
		}


		// Reached whatever the forwarding outcome, so callers see 200 even if every POP failed.
		return FEManager.instance().parseJson(new ResponseView(200, "Successfully added number", "SUCCESS"));
	}

	@RequestMapping(value = { "number/{numberId}", NUMBER_PREFIX + "/{numberId}" }, method = RequestMethod.DELETE)
	@ResponseBody
	public String deleteNumberNumberId(@PathVariable("numberId") String numberId) throws Exception
	{
		MDC.put("tid", "|numberId:" + numberId);

		// A missing number stops the delete with a 500 before any POP is contacted or any row is
		// removed.
		ConfigNumber number = ConfigNumberTable.instance().get(numberId, true);
		if(null == number)
		{
			logger.warn("Error deleting the number -[" + numberId + "] can not find the number");
			return FEManager.instance().parseJson(new ResponseView(500, "Error deleting the number" + " -" + "[" + numberId + "] " +
					"can not find the number", "ERROR"));
		}
		// The stored row holds a user id, which is mapped to a user uid before the domain lookup;
		// the POST path instead looks up by the body's user id directly.
		String userUid = ConfigUserTable.instance().getUserUid(number.getUserId());
		ConfigDomain domain = ConfigDomainTable.instance().getByUserUid(userUid);
		/*
		 * Forward the delete to the POP FEs, only in a data center of type 1
		 */
		if(ConfManager.instance().getDataCenterType() == 1 )
		{
			// Same domain-type and prefix checks as the POST handler, applied here to the stored
			// number rather than to a request body.
			if(domain.getType() == 1)
			{
				if ((number.getNumber().startsWith("+1555")|| number.getNumber().startsWith("+1599") ||(number.getNumber().startsWith("+")&& !number.getNumber().startsWith("1",1))))
				{

					List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByNumberUid(numberId);
					if(null != pops) {
						for(int i = 0; i < pops.size(); i++) {
							String url = FEManager.instance().getPopUrl(pops.get(i).getFeVip(), NUMBER_PREFIX + "/" + numberId);
							// The forwarded DELETE carries no body.
							String reply = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
							if (null != reply && !reply.contains("-ERR")) {
								// success
								continue;
							}
							else {
								logger.warn("Error deleting the number in the POP [" +pops.get(i).getRegion() + "]");
							}
						}
					}
				}
			}
		}

		// The local row is removed last, after forwarding, however many POP deletes failed.
		ConfigNumberTable.instance().delete(numberId);
		return FEManager.instance().parseJson(
				new ResponseView(200, "Successfully deleted the number", "SUCCESS"));
	}

	@RequestMapping(value = { "number/{numberId}", NUMBER_PREFIX + "/{numberId}" }, method = RequestMethod.GET)
	@ResponseBody
	public String getNumberNumberId(@PathVariable("numberId") String numberId) throws Exception {
		MDC.put("tid", "|numberId:" + numberId);

		// Validation runs before the lookup, and anything it throws leaves the method, since
		// exceptions are declared rather than caught.
		NumberValidation.instance().validateNumberId(numberId, false);

		// The fetched row is wrapped in GetNumberModel and serialized through FEManager.
		return FEManager.instance().parseJson(new GetNumberModel(ConfigNumberTable.instance().get(numberId, true)));
	}
}
