/*
 * Exposes HTTP endpoints that add, delete, list and read users and that run the dial and
 * dialAndRecord actions for a user's event. Each route is reachable under both the /rs/svc/user
 * prefix and a short user/ form. Add and delete change the local user table. When the data center
 * type and the user's domain type are both 1, they also repeat the same request against the front
 * end of every POP returned for the user. A POP failure is only logged, so the caller still gets a
 * 200 body. Every handler returns a JSON string built by FEManager.parseJson.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.common.TrackExecutionTime;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.ConfigUserTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.model.user.GetUserModel;
import com.syratec.voiceAPIService.model.user.PostUserModel;
import com.syratec.voiceAPIService.model.user.UserDialModel;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.List;
import java.util.Map;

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
public class UserController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(UserController.class);
    private static final String USER_PREFIX = "/rs/svc/user";

    public UserController(){
        logger.debug("User controller initialized ");
    }
    
    @RequestMapping(value= {USER_PREFIX+"/{userId}", "user/{userId}"}, method = RequestMethod.POST)
    public @ResponseBody String postUserUserId(@PathVariable("userId") String userId,
            @RequestBody PostUserModel postUserModel) throws Exception
    {
        // Puts the user id under the MDC key tid so that log lines written while handling this
        // request carry it.
        MDC.put("tid", "|userId:"+userId);

        // Add the user to the database
        ConfigUserTable.instance().add(userId, postUserModel.getDomainId(),
                postUserModel.getFirstName(), postUserModel.getLastName(), postUserModel.getType());

        // With data center type 1 and domain type 1 the user is also pushed to every POP of this user
        ConfigDomain configDomain = ConfigDomainTable.instance().get(postUserModel.getDomainId());
        // With &&, the domain type is read only when the data center type is 1.
        if( (ConfManager.instance().getDataCenterType() == 1) &&
          (configDomain.getType() == 1))
        {
            // Get all the POP that include this user
            List<ConfigPop> configPops = ConfigPopTable.instance().getAllPopsByUserUid(userId);
            // A null POP list is treated like an empty one, so no request is forwarded.
            for( int cnt = 0; configPops != null && cnt < configPops.size(); cnt++)
            {
                // Each POP gets the same path and the same body, so it runs the same add on its
                // own side.
                String feUrl = FEManager.instance().getPopUrl(configPops.get(cnt).getFeVip(),
                        USER_PREFIX + "/"+userId);
                String result = FEManager.instance().sendRequest(HttpMethod.POST, feUrl, postUserModel);
                // A null reply or one containing -ERR counts as a failure. It is logged with the
                // POP's region and the loop goes on to the next POP.
                if( result == null || result.contains("-ERR")){
                    logger.warn("Error adding user to the POP ["+configPops.get(cnt).getRegion()+"]");
                }
            }
        }

        // Built no matter how many POP requests failed, because those outcomes are only logged.
        ResponseView responseView = new ResponseView(200, "Successfully added user", "SUCCESS");
        return FEManager.instance().parseJson(responseView);
    }

    @RequestMapping(value= {USER_PREFIX+"/{userId}", "user/{userId}"}, method = RequestMethod.DELETE)
    public @ResponseBody String deleteUserUserId(@PathVariable("userId") String userId) throws Exception
    {
        // Tags later log lines on this thread with the user id, as in the add handler.
        MDC.put("tid", "|userId:"+userId);

        // Get the domain for this user
        ConfigDomain configDomain = ConfigDomainTable.instance().getByUserUid(userId);
        // With no domain found for the user, nothing is changed locally or on any POP, and the
        // caller gets a 500 body.
        if( configDomain == null){
            logger.warn("Error deleting user - can not find the domain");
            ResponseView responseView = new ResponseView(500,
                    "Error deleting user - can not find the domain", "ERROR");
            return FEManager.instance().parseJson(responseView);
        }

        // With data center type 1 and domain type 1 the user is also deleted on every POP of this user
        if( (ConfManager.instance().getDataCenterType() == 1) &&
                (configDomain.getType() == 1))
        {
            // Get all the POP that include this user
            List<ConfigPop> configPops = ConfigPopTable.instance().getAllPopsByUserUid(userId);
            for( int cnt = 0; configPops != null && cnt < configPops.size(); cnt++)
            {
                String feUrl = FEManager.instance().getPopUrl(configPops.get(cnt).getFeVip(),
                        USER_PREFIX + "/"+userId);
                // The DELETE is sent without a body, since the path already names the user.
                String result = FEManager.instance().sendRequest(HttpMethod.DELETE, feUrl, null);
                if( result == null || result.contains("-ERR")){
                    logger.warn("Error deleting user in the POP ["+configPops.get(cnt).getRegion()+"]");
                }
            }
        }

        // Now update the database in the local pop
        ConfigUserTable.instance().delete(userId);

        // As with add, a POP failure does not change this success reply.
        ResponseView responseView = new ResponseView(200, "Successfully deleted the user", "SUCCESS");
        return FEManager.instance().parseJson(responseView);
    }

    /**
     * Spring matches literal paths before templated ones, so /rs/svc/user/get reaches this method
     * and not getUserUserId.
     */
    @RequestMapping(value= {USER_PREFIX+"/get", "users"}, method = RequestMethod.GET)
    public @ResponseBody String getUser() throws Exception
    {
        // Serialises the list of user uids from the table straight into the reply.
        return FEManager.instance().parseJson(ConfigUserTable.instance().getUserUids());
    }

    @RequestMapping(value= {USER_PREFIX+"/{userId}", "user/{userId}"}, method = RequestMethod.GET)
    public @ResponseBody String getUserUserId(@PathVariable("userId") String userId) throws Exception
    {
        MDC.put("tid", "|userId:"+userId);

        // The row read from the user table is wrapped in a GetUserModel before being serialised.
        GetUserModel getUserModel = new GetUserModel(ConfigUserTable.instance().
                getUserRow(userId, true) );

        return FEManager.instance().parseJson(getUserModel);
    }

    /**
     * Hands the request body map to a UserDialModel built with backend name dial, then casts its
     * view to ResponseView.
     */
    @TrackExecutionTime
    @RequestMapping(value= {USER_PREFIX+"/{userId}/event/{eventId}/dial",
            "user/{userId}/event/{eventId}/dial"}, method = RequestMethod.PUT)
    public @ResponseBody String dial(@PathVariable("userId") String userId,
                                     @PathVariable("eventId") String eventId, @RequestBody Map<String,Object> data
    ) throws Exception {
        MDC.put("tid", "|userId:" + userId);

        // The third argument picks the backend action, dial here and dialAndRecord in the next
        // handler.
        UserDialModel userDialModel = createUserDialModel(userId, eventId, "dial");
        ResponseView responseView = (ResponseView) userDialModel.getView(data);

        return FEManager.instance().parseJson(responseView);
    }

    @TrackExecutionTime
    @RequestMapping(value= {USER_PREFIX+"/{userId}/event/{eventId}/dialAndRecord",
            "user/{userId}/event/{eventId}/dialAndRecord"}, method = RequestMethod.PUT)
    public @ResponseBody String dialAndRecord(@PathVariable("userId") String userId,
                                     @PathVariable("eventId") String eventId,
                                     @RequestBody Map<String,Object> data ) throws Exception {
        MDC.put("tid", "|userId:" + userId);

        // Same flow as dial, except that the model is created with backend name dialAndRecord.
        UserDialModel userDialModel = createUserDialModel(userId, eventId, "dialAndRecord");
        ResponseView responseView = (ResponseView) userDialModel.getView(data);

        return FEManager.instance().parseJson(responseView);
    }

    /**
     * Keeps model creation in one overridable public method that both dial handlers call.
     */
    public UserDialModel createUserDialModel(String userId, String eventId, String backendApi){
        return new UserDialModel(userId, eventId, backendApi);
    }
}
