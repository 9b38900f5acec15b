/*
 * Handles one PUT endpoint, under /rs/svc/vcc or the short vcc/ form, that cancels unanswered
 * calls for a VCC contact. The path value goes to a VccCancelUnansweredModel, the optional body
 * goes to its getView, and the resulting ResponseView is returned as JSON.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.common.TrackExecutionTime;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.model.vcc.VccCancelUnansweredModel;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class VccController extends BaseController {

    private static final String VCC_PREFIX = "/rs/svc/vcc";
    private static final Logger logger = LoggerFactory.getLogger(VccController.class);

    public VccController() {
        logger.debug("Starting VCC controller ");
    }

    @TrackExecutionTime
    @RequestMapping(value= {VCC_PREFIX+"/{vccContact}/cancelUnanswered", "vcc/{vccContact}/cancelUnanswered"}, method = RequestMethod.PUT)
    public @ResponseBody String cancelUnanswered(@PathVariable("vccContact") String vccContact,
                                     @RequestBody(required = false) Map<String,String> data )
            throws Exception {

        VccCancelUnansweredModel vccCancelUnansweredModel = new VccCancelUnansweredModel(vccContact);
        // The cast throws ClassCastException if getView returns a type other than ResponseView.
        ResponseView responseView = (ResponseView) vccCancelUnansweredModel.getView(data);

        return FEManager.instance().parseJson(responseView);
    }
}
