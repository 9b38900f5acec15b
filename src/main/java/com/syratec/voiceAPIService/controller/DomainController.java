/*
 * Exposes REST endpoints that add, read, update and delete domain rows in ConfigDomainTable and
 * start conference and dial operations for a domain. On a data center whose type is 1, writes to
 * global domains are repeated to each POP that ConfigPopTable lists for the domain. Requests go
 * out one at a time through FEManager or, when the PARALLEL_REQUEST_TO_POP feature is enabled for
 * the domain, as futures from an FSManager. Handlers that take a domain id first tag the logging
 * MDC with it under "tid", and every handler returns JSON that FEManager builds from a
 * ResponseView or model. Deleting a domain hangs up this region's calls before it removes the
 * dialog and domain rows.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.common.TrackExecutionTime;
import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.model.call.CallHangupModel;
import com.syratec.voiceAPIService.model.domain.DomainConferenceCreateModel;
import com.syratec.voiceAPIService.model.domain.DomainDialModel;
import com.syratec.voiceAPIService.model.domain.GetDomainModel;
import com.syratec.voiceAPIService.model.domain.PostDomainModel;
import com.syratec.voiceAPIService.validation.DomainValidation;
import com.syratec.voiceAPIService.view.ResponseView;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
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
public class DomainController extends BaseController {
    /**
     * Most handlers map both this full prefix and the short "domain/" form. The prefix plus "/"
     * plus the domain id is also the path used for every POP URL, so a POP receives the request on
     * the same path.
     */
    private static final String DOMAIN_PREFIX = "/rs/svc/domain";
    /**
     * Shared ExceptionManager that the PUT handler uses to raise an error when the table write
     * reports a nonzero error code.
     */
    private static final ExceptionManager exception = ExceptionManager.instance();

    Logger logger = LoggerFactory.getLogger(DomainController.class);
    /**
     * POST inserts the row locally, then forwards the same body to the POPs only when this data
     * center is type 1 and the body's global flag is exactly "1". Any other domain is stored
     * locally only.
     */
    @ApiOperation(value = "create a new domain")
    @RequestMapping(
            value = { DOMAIN_PREFIX + "/{domainId}", "domain/{domainId}" },
            method = RequestMethod.POST)
    @ResponseBody
    public String domainPostDomainId(@PathVariable(value = "domainId") String domainId,
            @RequestBody PostDomainModel model) throws Exception {
        MDC.put("tid", "|domainId:" + domainId);
        // validate runs before add, so anything it throws leaves the table untouched.
        model.validate();
        ConfigDomainTable.instance().add(domainId, model.getFarmId(), model.getDomainName(), model.getVccUrl(),
                model.getGlobal(), model.getReferTransfer(), model.getRouteToCloudSipProxy());
        if (ConfManager.instance().getDataCenterType() == 1 && model.getGlobal().contentEquals("1")) sendDomainReq(domainId, model, HttpMethod.POST);
        return FEManager.instance().parseJson(new ResponseView(200, "Successfully added domain", "SUCCESS"));
    }

    /**
     * DELETE works in this order: it forwards the delete to the POPs, hangs up local calls,
     * deletes the domain's dialog rows, deletes the domain row, then waits 500 ms before replying.
     * An unknown id is answered with a 500 ResponseView body instead of an exception.
     */
    @ApiOperation(value = "delete domain")
    @RequestMapping(
            value = { DOMAIN_PREFIX + "/{domainId}", "domain/{domainId}" },
            method = RequestMethod.DELETE)
    @ResponseBody
    public String deleteDomainDomainId(@PathVariable(value = "domainId") String domainId) throws Exception {
        MDC.put("tid", "|domainId:" + domainId);
        ConfigDomain domain = ConfigDomainTable.instance().get(domainId);
        if(domain == null)
        {
            logger.warn("Error deleting the domain -[" + domainId + "] can not find the domain in the DB");
            return FEManager.instance().parseJson(new ResponseView(500, "Error deleting the domain -[" + domainId + "] can not find the domain in the dB", "ERROR"));
        }
        // Here the stored row's type 1 decides whether the domain is global, and the POP delete
        // carries no body.
        if (ConfManager.instance().getDataCenterType() == 1 && domain.getType() == 1) sendDomainReq(domainId, null, HttpMethod.DELETE);
        List<StateDialog> calls = StateDialogTable.getInstance().getDialogs(domain.getDomainUid());
        if (null != calls && !calls.isEmpty()) {
            logger.info("Number of calls to hangup in domain " + domain.getDomainUid() + " is " + calls.size());
            for (StateDialog call : calls) {
                // Each hangup has its own try, so one failure is logged and the loop moves on to
                // the next call.
                try {
                    // Only calls whose region equals this instance's region are hung up. Calls
                    // with an empty or different region are skipped, but their dialog rows are
                    // still removed below.
                    if(StringUtils.isNotEmpty(call.getRegion()) && call.getRegion().contentEquals(ConfManager.instance().getRegion())) {
                        CallHangupModel hangupModel = new CallHangupModel(call.getCallId(), call.getEventId());
                        // The hangup runs through the model's getView with no request data, the
                        // same way the other handlers drive their models.
                        hangupModel.getView(null);
                    }
                } catch (Exception exp) {
                    logger.info("Error in call hangup for " + call.getCallId());
                }
            }
        } else logger.info("No calls in domain " + domain.getDomainUid());
        // Dialog rows for the domain are removed whether or not the hangups above succeeded.
        StateDialogTable.getInstance().deleteDialogs(domain.getDomainUid());
        ConfigDomainTable.instance().delete(domainId);
        Thread.sleep(500);
        return FEManager.instance().parseJson(new ResponseView(200, "Successfully deleted the domain", "SUCCESS"));
    }

    @ApiOperation(value = "get domains")
    @RequestMapping(
            value = { DOMAIN_PREFIX + "/get", "domains" },
            method = RequestMethod.GET)
    @ResponseBody
    public String domainGetDomain() {
        return FEManager.instance().parseJson(ConfigDomainTable.instance().getDomainUids());
    }

    /**
     * The row from get, null for an unknown id, is passed unchanged into GetDomainModel for
     * serialization.
     */
    @ApiOperation(value = "get domain by domainId")
    @RequestMapping(
            value = { DOMAIN_PREFIX + "/{domainId}", "domain/{domainId}" },
            method = RequestMethod.GET)
    @ResponseBody
    public String getDomainDomainId(@PathVariable(value = "domainId") String domainId) throws Exception {
        MDC.put("tid", "|domainId:" + domainId);
        return FEManager.instance().parseJson(new GetDomainModel(ConfigDomainTable.instance().get(domainId)));
    }

    /**
     * PUT acts as an upsert. An unknown id is validated and inserted like POST. A known id is
     * first normalized by validateDomainUid and then updated.
     */
    @ApiOperation(value = "update information of domain")
    @RequestMapping(
            value = { DOMAIN_PREFIX + "/{domainId}", "domain/{domainId}" },
            method = RequestMethod.PUT)
    @ResponseBody
    public String putDomainDomainId(@PathVariable(value = "domainId") String domainId,
            @RequestBody PostDomainModel model) throws Exception {
        MDC.put("tid", "|domainId:" + domainId);
        DBResultModel result;
            ConfigDomain domainBefore = ConfigDomainTable.instance().get(domainId);
            if(domainBefore == null)
            {
                model.validate();
                result = ConfigDomainTable.instance().add(domainId, model.getFarmId(), model.getDomainName(), model.getVccUrl(),
                        model.getGlobal(), model.getReferTransfer(), model.getRouteToCloudSipProxy());
            }
            else {
                // The id returned here replaces the path value and is used for the update, the
                // re-read and the POP URLs.
                domainId = DomainValidation.instance().validateDomainUid(domainId, false, true);
                model.validate();
                result = ConfigDomainTable.instance().update(domainId, model.getFarmId(), model.getDomainName(), model.getVccUrl(),
                        model.getGlobal(), model.getReferTransfer(), model.getRouteToCloudSipProxy());
            }

            // A nonzero error code goes to exception.thrw with code 1000001 and the id. The 500
            // reply below is reached only if thrw returns normally.
            if (result.getErrorCode() != 0) {
                exception.thrw(1000001L, result.getErrorString() + " [" + domainId + "]");
                return FEManager.instance().parseJson(new ResponseView(500, "Error updating the domain", "ERROR"));
            }
            // The row is read again after the write, so the forwarding decision uses the stored
            // type, compared with domainBefore.
            ConfigDomain domain = ConfigDomainTable.instance().get(domainId);
            // On a type-1 data center a domain that is now type 1 gets the same PUT body sent to
            // every POP. A domain that changed from type 1 to type 0 is deleted on every POP but
            // kept locally. Every other case sends nothing.
            if (ConfManager.instance().getDataCenterType() == 1 && domain.getType() == 1) {
                List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByDomainUid(domainId);
                if (pops != null) {
                    for (int i = 0; i < pops.size(); i++) {
                        String url = FEManager.instance().getPopUrl(pops.get(i).getFeVip(), DOMAIN_PREFIX + "/" + domainId);
                        String reply = FEManager.instance().sendRequest(HttpMethod.PUT, url, model);
                        if (reply == null)
                            logger.warn("Error adding domain in the POP [" + pops.get(i).getRegion() + "]");
                    }
                }
            } else if (ConfManager.instance().getDataCenterType() == 1 && domain.getType() == 0 && domainBefore != null && domainBefore.getType() == 1) {
                List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByDomainUid(domainId);
                if (pops != null) {
                    for (int i = 0; i < pops.size(); i++) {
                        String url = FEManager.instance().getPopUrl(pops.get(i).getFeVip(), DOMAIN_PREFIX + "/" + domainId);
                        String reply = FEManager.instance().sendRequest(HttpMethod.DELETE, url, null);
                        if (reply == null)
                            logger.warn("Error deleting domain in the POP [" + pops.get(i).getRegion() + "]");
                    }
                }
            }
        return FEManager.instance().parseJson(new ResponseView(200, "Successfully updated the domain", "SUCCESS"));
    }

    /**
     * The body is optional, so data may be null when it reaches the model's getView. The result is
     * cast to ResponseView before serialization.
     */
    @ApiOperation(value = "create conference for a domain")
    @RequestMapping(
            value = { DOMAIN_PREFIX + "/{domainId}/event/{eventId}/createConference",
                    "domain/{domainId}/event/{eventId}/createConference" },
            method = RequestMethod.PUT)
    @ResponseBody
    public String createConf(@PathVariable(value = "domainId") String domainId,
            @PathVariable(value = "eventId") String eventId,
            @RequestBody(required = false) Map<String, String> data) throws Exception {
        MDC.put("tid", "|domainId:" + domainId);
        DomainConferenceCreateModel model = createDomainConferenceCreateModel(domainId, eventId);
        return FEManager.instance().parseJson((ResponseView) model.getView(data));
    }

    /**
     * dial and dialAndRecord differ only in the backend API name given to DomainDialModel. Both
     * are mapped only under the short "domain/" path.
     */
    @TrackExecutionTime
    @ApiOperation(value = "dial a call for a domain")
    @RequestMapping(value = "domain/{domainId}/event/{eventId}/dial", method = RequestMethod.PUT)
    @ResponseBody
    public String dial(@PathVariable(value = "domainId") String domainId, @PathVariable(value = "eventId") String eventId,
            @RequestBody Map<String, Object> data) throws Exception {
        MDC.put("tid", "|domainId:" + domainId);
        DomainDialModel model = createDomainDialModel(domainId, eventId, "dial");
        ResponseView view = (ResponseView) model.getView(data);
        return FEManager.instance().parseJson(view);
    }

    @TrackExecutionTime
    @ApiOperation(value = "dialAndRecord a call for a domain")
    @RequestMapping(value = "domain/{domainId}/event/{eventId}/dialAndRecord", method = RequestMethod.PUT)
    @ResponseBody
    public String dialAndRecord(@PathVariable(value = "domainId") String domainId,
            @PathVariable(value = "eventId") String eventId, @RequestBody Map<String, Object> data)
            throws Exception {
        MDC.put("tid", "|domainId:" + domainId);
        DomainDialModel model = createDomainDialModel(domainId, eventId, "dialAndRecord");
        ResponseView view = (ResponseView) model.getView(data);
        return FEManager.instance().parseJson(view);
    }

    /**
     * These factories are instance methods, so a subclass can override them to supply different
     * models or managers to the handlers.
     */
    public DomainConferenceCreateModel createDomainConferenceCreateModel(String domainId, String eventId) {
        return new DomainConferenceCreateModel(domainId, eventId);
    }

    public DomainDialModel createDomainDialModel(String domainId, String eventId, String backendApi) {
        return new DomainDialModel(domainId, eventId, backendApi);
    }

    public FSManager createFSManager() {
        return new FSManager();
    }

    /**
     * Builds one URL per POP, in the same order as pops. sendDomainReq matches the i-th future to
     * pops.get(i) when it logs the region.
     */
    private List<String> getUrlsForPOPs(List<ConfigPop> pops, String domainId) {
        ArrayList<String> list = new ArrayList<String>();
        for(int i=0; i < pops.size(); i++)
        {
            String url = FEManager.instance().getPopUrl(pops.get(i).getFeVip(), DOMAIN_PREFIX + "/" + domainId);
            list.add(url);
        }
        return list;
    }

    /**
     * Sends the given method and body to every POP of the domain. A null POP list sends nothing. A
     * null reply or a reply containing "-ERR" is treated as a failure, which is only logged and
     * never reported to the caller.
     */
    private void sendDomainReq(String domainUid, PostDomainModel model, HttpMethod method) {
        List<ConfigPop> pops = ConfigPopTable.instance().getAllPopsByDomainUid(domainUid);
        if (pops != null) {
            if(ConfigFeatureTable.getInstance().isFeatureEnabled(domainUid,"PARALLEL_REQUEST_TO_POP")) {
                FSManager fsm = createFSManager();
                List<String> urls = getUrlsForPOPs(pops, domainUid);
                List<Future<String>> results = fsm.runHttp(urls, method, model, Retry.RETRY);
                if(results == null) logger.debug("No of futures returned  ");
                else {
                    logger.debug("Number of futures returned in domain add " + results.size());
                    for (int i = 0; i < results.size(); i++) {
                        Future<String> future = results.get(i);
                        // A future that has not finished is not waited on. Its outcome is never
                        // checked, and the loop moves on to the next one.
                        if (future.isDone()) {
                            String reply = null;
                            try {
                                reply = future.get();
                            } catch (InterruptedException | ExecutionException | CancellationException e) {
                                logger.warn("Exception in sending request to POP " + e.getMessage());
                            }
                            if (reply == null || reply.contains("-ERR"))
                                logger.warn("Error add domain in the POP [" + pops.get(i).getRegion() + "]");
                        } else logger.debug("Request sent to POP " + pops.get(i).getRegion());
                    }
                }
            }
            else {
                for (int i = 0; i < pops.size(); i++) {
                    String url = FEManager.instance().getPopUrl(pops.get(i).getFeVip(), DOMAIN_PREFIX + "/" + domainUid);
                    String reply = FEManager.instance().sendRequest(method, url, model);
                    if (reply == null || reply.contains("-ERR"))
                        logger.warn("Error adding domain in the POP [" + pops.get(i).getRegion() + "]");
                }
            }

        }
    }

}
