package com.syratec.voiceAPIService.validation;

import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation of the ConfigFarm and ConfigPop values. A failure throws an NVoipRuntimeException
 * through ExceptionManager; each method otherwise returns the value to store.
 */
public class FarmValidation {

	private static final ExceptionManager exception = ExceptionManager.instance();

	private static volatile FarmValidation farmValidation = null;

	private FarmValidation() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static FarmValidation instance() {
		if (farmValidation == null) {
			synchronized (FarmValidation.class) {
				if (farmValidation == null) {
					farmValidation = new FarmValidation();
				}
			}
		}
		return farmValidation;
	}

	/**
	 * Validate a farm uid.
	 * 
	 * With isNew the uid must not exist yet (2000027); with isExist it must exist (2000028). Either
	 * flag makes the uid mandatory (2000020). With both false, as in PostDomainModel.validate, an
	 * empty uid is accepted and only the length is checked, so a PUT body may leave it out.
	 * 
	 * @param farmUid
	 * @param isNew
	 * @param isExist
	 * @return the farm uid
	 */
	public String validateFarmUid(String farmUid, boolean isNew, boolean isExist) {

		if (StringUtils.isBlank(farmUid)) {
			if (isNew || isExist) {
				exception.thrw(ExceptionManager.NVOIP_FARM_FARM_UID_NOT_FOUND, "The farm uid is empty ");
			}
			return farmUid;
		}

		if (farmUid.length() > 51) {
			exception.thrw(ExceptionManager.NVOIP_FARM_FARM_UID_LARGER_THAN_51_CHARACTERS,
					"The farm uid [" + farmUid + "] is larger than 51 characters ");
		}

		if (isNew || isExist) {
			boolean exists = ConfigFarmTable.instance().get(farmUid) != null;

			if (isNew && exists) {
				exception.thrw(ExceptionManager.NVOIP_FARM_FARM_ID_ALREADY_EXIST,
						"The farm uid [" + farmUid + "] already exists ");
			}
			if (isExist && !exists) {
				exception.thrw(ExceptionManager.NVOIP_FARM_FARM_ID_DOES_NOT_EXIST,
						"The farm uid [" + farmUid + "] does not exist ");
			}
		}

		return farmUid;
	}

	/**
	 * Validate the core vip. It is mandatory (2000001) and is a comma separated list of IPv4
	 * addresses, one per FreeSWITCH core (FEEnvManager.getCoreIp splits it on ","). Every entry
	 * must be a valid address, without blanks (2000002).
	 * 
	 * @param coreVip
	 * @return the core vip
	 */
	public String validateCoreVip(String coreVip) {

		if (StringUtils.isBlank(coreVip)) {
			exception.thrw(ExceptionManager.NVOIP_FARM_CORE_IP_NOT_FOUND, "The core vip is empty ");
		}

		// The limit -1 keeps trailing empty entries, so "a," is rejected as well.
		for (String coreIp : coreVip.split(",", -1)) {
			if (ValidationManager.instance().validateIpAddress(coreIp, false) <= 0) {
				exception.thrw(ExceptionManager.NVOIP_FARM_CORE_IP_INVALID,
						"The core ip [" + coreIp + "] of the core vip [" + coreVip + "] is invalid ");
			}
		}

		return coreVip;
	}

	/**
	 * Validate the back end vip, a single IPv4 address. A missing address raises 2700001 and an
	 * invalid one 2700002.
	 * 
	 * @param beVip
	 * @return the back end vip
	 */
	public String validateBeVip(String beVip) {

		ValidationManager.instance().validateIpAddress(beVip, true);

		return beVip;
	}

	/**
	 * Validate the front end vip, the IPv4 address the POP requests are sent to
	 * (FEManager.getPopUrl). A missing vip raises 2000015 and an invalid address 2700002.
	 * 
	 * @param feVip
	 * @return the front end vip
	 */
	public String validateFeVip(String feVip) {

		if (StringUtils.isBlank(feVip)) {
			exception.thrw(ExceptionManager.NVOIP_FARM_FRONTEND_URL_NOT_FOUND, "The front end vip is empty ");
		}

		ValidationManager.instance().validateIpAddress(feVip, true);

		return feVip;
	}

	/**
	 * Validate the outbound proxy. It is mandatory (2000004) and must be an IPv4 address (2000005):
	 * the POPs are looked up by comparing it with the provider ip of a dial request.
	 * 
	 * @param outboundProxy
	 * @return the outbound proxy
	 */
	public String validateOutboundProxy(String outboundProxy) {

		if (StringUtils.isBlank(outboundProxy)) {
			exception.thrw(ExceptionManager.NVOIP_FARM_OUTBOUND_PROXY_NOT_FOUND, "The outbound proxy is empty ");
		}

		if (ValidationManager.instance().validateIpAddress(outboundProxy, false) <= 0) {
			exception.thrw(ExceptionManager.NVOIP_FARM_OUTBOUND_PROXY_INVALID,
					"The outbound proxy [" + outboundProxy + "] is invalid ");
		}

		return outboundProxy;
	}

	/**
	 * Validate the station registrar, a single IPv4 address like the vips. A missing address
	 * raises 2700001 and an invalid one 2700002.
	 * 
	 * @param stationRegistrar
	 * @return the station registrar
	 */
	public String validateStationRegistrar(String stationRegistrar) {

		ValidationManager.instance().validateIpAddress(stationRegistrar, true);

		return stationRegistrar;
	}

	/**
	 * Validate a region, such as "SCL". It is mandatory (2000008) and must not be larger than 51
	 * characters (2000023).
	 * 
	 * @param region
	 * @return the region
	 */
	public String validateRegion(String region) {

		if (StringUtils.isBlank(region)) {
			exception.thrw(ExceptionManager.NVOIP_FARM_DATA_CENTER_NOT_FOUND, "The region is empty ");
		}

		if (region.length() > 51) {
			exception.thrw(ExceptionManager.NVOIP_FARM_DATA_CENTER_LARGER_THAN_51_CHARACTERS,
					"The region [" + region + "] is larger than 51 characters ");
		}

		return region;
	}

}
