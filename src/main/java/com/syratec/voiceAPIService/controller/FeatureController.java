/*
 * Exposes HTTP endpoints that set, clear and list per-feature settings stored through the
 * ConfigFeatureTable singleton. Each endpoint answers with a ResponseView rendered to a JSON
 * string by FEManager. The four PUT handlers share one shape: the trimmed names go to isTrue, and
 * its result picks update for an existing entry or add for a new one, each passing a fixed integer
 * value. In those handlers a null DBResultModel becomes a 400 and a non-zero error code becomes a
 * 500. The global handlers pass a null domain uid, while the domain handlers pass the trimmed
 * domain uid. The DELETE handler removes every entry for a feature, and two GET handlers return
 * the enabled or disabled feature list for one domain.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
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
public class FeatureController extends BaseController
{
    /**
     * Most mappings below register both a short relative path and this prefixed form, so the same
     * handler answers either URL; the two list endpoints at the end register only the short form.
     */
    private static final String FEATURE_PREFIX = "/rs/svc/feature";

    Logger logger = LoggerFactory.getLogger(DomainController.class);

    public FeatureController()
    {

    }

    /**
     * Writes the value 2 with a null domain uid. For example, PUT /rs/svc/feature/abc/enableToAll
     * calls isTrue(null, "abc"), then update(null, "abc", 2) if that returned true, or add(null,
     * "abc", 2) otherwise.
     */
    @RequestMapping(value = {"feature/{featureName}/enableToAll", FEATURE_PREFIX + "/{featureName}/enableToAll"}, method = RequestMethod.PUT)
    @ResponseBody
    public String featureEnableToAll(@PathVariable("featureName") String featureName,  @RequestBody(required = false) Map<String, String> data) throws Exception
    {

        DBResultModel result = null;
        if(ConfigFeatureTable.getInstance().isTrue(null,featureName.trim()) == true) //If any entry is present with feature name, update
        {
            result = ConfigFeatureTable.getInstance().update(null,featureName.trim(),2);
        }
        else
        {
            result = ConfigFeatureTable.getInstance().add(null,featureName.trim(),2);
        }
        // A null result is reported as a bad feature name (400), kept apart from a database-level
        // failure, which is signalled by a non-zero error code (500).
        if(result == null)
            return FEManager.instance().parseJson(new ResponseView(400, "Invalid feature name " + featureName, "ERROR"));
        if(result.getErrorCode()!= 0)
            return FEManager.instance().parseJson(new ResponseView(500, "Error enabling the feature:" + featureName, "ERROR"));
        else
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully Enabled the feature:" + featureName, "SUCCESS"));

    }

    /**
     * Same flow as featureEnableToAll, but the value written is 3, still with a null domain uid.
     */
    @RequestMapping(value = {"feature/{featureName}/disableToAll",FEATURE_PREFIX + "/{featureName}/disableToAll"}, method = RequestMethod.PUT)
    @ResponseBody
    public String featureDisableToAll(@PathVariable("featureName") String featureName,  @RequestBody(required = false) Map<String, String> data) throws Exception
    {
        DBResultModel result = null;
        if(ConfigFeatureTable.getInstance().isTrue(null,featureName.trim()) == true) //If already an entry present update
        {
            result = ConfigFeatureTable.getInstance().update(null,featureName.trim(),3);
        }
        else //If not any entry is present
        {
            result = ConfigFeatureTable.getInstance().add(null,featureName.trim(), 3);
        }

        if(result == null)
            return FEManager.instance().parseJson(new ResponseView(400, "Invalid feature name: " + featureName, "ERROR"));
        if(result.getErrorCode()!= 0)
            return FEManager.instance().parseJson(new ResponseView(500, "Error disabling the feature:" + featureName, "ERROR"));
        else
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully Disable the feature:" + featureName, "SUCCESS"));

    }

    /**
     * Domain-scoped variant: both path values are trimmed and passed on, and the stored value is
     * 1; the 400 message echoes both untrimmed inputs.
     */
    @RequestMapping(value = {"feature/{featureName}/domain/{domainUid}/enable", FEATURE_PREFIX + "/{featureName}/domain/{domainUid}/enable"}, method = RequestMethod.PUT)
    @ResponseBody
    public String featureEnableToDomain(@PathVariable("featureName") String featureName,  @PathVariable("domainUid") String domainUid,@RequestBody(required = false) Map<String, String> data) throws Exception
    {
        DBResultModel result = null;
        if(ConfigFeatureTable.getInstance().isTrue(domainUid.trim(),featureName.trim()) == true) //If any entry is present with feature name, update
        {
            result = ConfigFeatureTable.getInstance().update(domainUid.trim(),featureName.trim(),1);
        }
        else
        {
            result = ConfigFeatureTable.getInstance().add(domainUid.trim(),featureName.trim(),1);
        }
        if(result == null)
            return FEManager.instance().parseJson(new ResponseView(400, "Invalid parameters " + featureName + " " +  domainUid, "ERROR"));
        if(result.getErrorCode()!= 0)
            return FEManager.instance().parseJson(new ResponseView(500, "Error enabling the feature:" + featureName + " for the domain:" + domainUid, "ERROR"));
        else
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully Enabled the feature:" + featureName, "SUCCESS"));

    }

    /**
     * Domain-scoped counterpart that writes 0; unlike the enable handler, its success message also
     * names the domain.
     */
    @RequestMapping(value = {"feature/{featureName}/domain/{domainUid}/disable", FEATURE_PREFIX + "/{featureName}/domain/{domainUid}/disable"}, method = RequestMethod.PUT)
    @ResponseBody
    public String featureDisableToDomian(@PathVariable("featureName") String featureName,  @PathVariable("domainUid") String domainUid,@RequestBody(required = false) Map<String, String> data) throws Exception
    {
        DBResultModel result = null;
        if(ConfigFeatureTable.getInstance().isTrue(domainUid.trim(),featureName.trim()) == true) //If already an entry present update
        {
            result = ConfigFeatureTable.getInstance().update(domainUid.trim(),featureName.trim(),0);
        }
        else //If not any entry is present
        {
            result = ConfigFeatureTable.getInstance().add(domainUid.trim(),featureName.trim(),0);
        }

        if(result == null)
            return FEManager.instance().parseJson(new ResponseView(400, "Invalid parameters " + featureName + " " +  domainUid, "ERROR"));
        if(result.getErrorCode()!= 0)
            return FEManager.instance().parseJson(new ResponseView(500, "Error disabling the feature:" + featureName + " for the domain:" + domainUid, "ERROR"));
        else
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully Disable the feature:" + featureName + " for the domain:" + domainUid, "SUCCESS"));
    }

    @RequestMapping(value = {"feature/{featureName}", FEATURE_PREFIX + "/{featureName}"}, method = RequestMethod.DELETE)
    @ResponseBody
    public String featureDeleteAll(@PathVariable("featureName") String featureName,  @RequestBody(required = false) Map<String, String> data) throws Exception
    {
        // The result is used directly here, so this path relies on deleteAll always returning a
        // model rather than null.
        DBResultModel result = ConfigFeatureTable.getInstance().deleteAll(featureName.trim()); //Call for deleting uids with matching feature name
        if(result.getErrorCode()!= 0) //Failure
        {
            // On failure, isValidFeature chooses between client and server error: an unknown name
            // gives 400, and a known one gives 500 unless the error code is 1000005, which is
            // reported as a 200 with a no-rows message.
            if(ConfigFeatureTable.getInstance().isValidFeature(featureName) == true) // Feature name is valid but still not deleted
            {
                if(result.getErrorCode() == 1000005L)
                    return FEManager.instance().parseJson(new ResponseView(200, "No rows deleted for feature " + featureName, "SUCCESS"));
                return FEManager.instance().parseJson(new ResponseView(500, "Error deleting all entries for the feature:" + featureName, "ERROR"));
            }
            else     //Feature name is invalid
                return FEManager.instance().parseJson(new ResponseView(400, "Invalid feature name " + featureName, "ERROR"));
        }
        else //Success
            return FEManager.instance().parseJson(new ResponseView(200, "Successfully deleted all entries for the feature:" + featureName, "SUCCESS"));

    }

    /**
     * The table's getEnabledFeatures result is serialized as it is, with no ResponseView wrapper
     * around it.
     */
    @RequestMapping(value = { "feature/ENABLED_FEATURE_LIST/domain/{domainId}"}, method = RequestMethod.GET)
    @ResponseBody
    public String getEnabledFeatures(@PathVariable("domainId") String domainId) {
        // isEmpty is true for both null and the empty string, so either one answers 400 before any
        // table lookup.
        if (StringUtils.isEmpty(domainId)){
            logger.warn("Null domainID in getEnabledFeatures request");
            return FEManager.instance().parseJson(new ResponseView(400, "Null domainId in request", "ERROR"));
        }

        return FEManager.instance().parseJson(ConfigFeatureTable.getInstance().getEnabledFeatures(domainId));
    }

    @RequestMapping(value = { "feature/DISABLED_FEATURE_LIST/domain/{domainId}"}, method = RequestMethod.GET)
    @ResponseBody
    public String getDisabledFeatures(@PathVariable("domainId") String domainId)
    {
        if (StringUtils.isEmpty(domainId)){
            logger.warn("Null domainId  in getDisabledFeatures request");
            return FEManager.instance().parseJson(new ResponseView(400, "Null domainId in request", "ERROR"));
        }

        // Mirrors getEnabledFeatures but reads the disabled list for the same domain id.
        return FEManager.instance().parseJson(ConfigFeatureTable.getInstance().getDisabledFeatures(domainId));
    }



}
