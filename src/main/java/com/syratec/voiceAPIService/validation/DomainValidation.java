package com.syratec.voiceAPIService.validation;

import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Validation of the ConfigDomain values. A failure throws an NVoipRuntimeException through
 * ExceptionManager; each method otherwise returns the value to store.
 */
public class DomainValidation {

	private static final Logger logger = LoggerFactory.getLogger(DomainValidation.class);
	private static final ExceptionManager exception = ExceptionManager.instance();

	private static volatile DomainValidation domainValidation = null;

	private DomainValidation() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static DomainValidation instance() {
		if (domainValidation == null) {
			synchronized (DomainValidation.class) {
				if (domainValidation == null) {
					domainValidation = new DomainValidation();
				}
			}
		}
		return domainValidation;
	}

	/**
	 * Validate a domain uid.
	 * 
	 * With isNew the uid must not exist yet (2100006); with isExist it must exist (2100007). Either
	 * flag makes the uid mandatory (2100001). With both false, as in PostDomainModel.validate, an
	 * empty uid is accepted and only the length is checked, so a PUT body may leave it out.
	 * 
	 * @param domainUid
	 * @param isNew
	 * @param isExist
	 * @return the domain uid
	 */
	public String validateDomainUid(String domainUid, boolean isNew, boolean isExist) {

		if (StringUtils.isBlank(domainUid)) {
			if (isNew || isExist) {
				exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_UID_NOT_FOUND, "The domain uid is empty ");
			}
			return domainUid;
		}

		if (domainUid.length() > 51) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_LARGER_THAN_51_CHARACTERS,
					"The domain uid [" + domainUid + "] is larger than 51 characters ");
		}

		if (isNew || isExist) {
			boolean exists = ConfigDomainTable.instance().get(domainUid) != null;

			if (isNew && exists) {
				exception.thrw(ExceptionManager.NVOIP_DOMAIN_ALREADY_EXISTS,
						"The domain uid [" + domainUid + "] already exists ");
			}
			if (isExist && !exists) {
				exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOES_NOT_EXISTS,
						"The domain uid [" + domainUid + "] does not exist ");
			}
		}

		return domainUid;
	}

	/**
	 * Validate a domain name. The name is optional here, because PostDomainModel.validate runs on
	 * PUT bodies too and ConfigDomainTable.update leaves the name unchanged when it is empty. A given
	 * name must not be larger than 51 characters (2100004).
	 * 
	 * @param domainName
	 * @return the domain name
	 */
	public String validateDomainName(String domainName) {

		if (StringUtils.isBlank(domainName)) {
			return domainName;
		}

		if (domainName.length() > 51) {
			exception.thrw(ExceptionManager.NVOIP_DOMAIN_DOMAIN_NAME_LARGER_THAN_51_CHARACTERS,
					"The domain name [" + domainName + "] is larger than 51 characters ");
		}

		return domainName;
	}

	/**
	 * Validate the vcc url of a domain. It is mandatory (2100005) and must be an http or https url
	 * with a host (2100005), since its host name is read with FEManager.getHostname. "0" is also
	 * accepted: FEEnvManager.getVccUrl reads it as "use the default vcc url".
	 * 
	 * @param vccUrl
	 * @return the vcc url
	 */
	public String validateVccUrl(String vccUrl) {

		if (StringUtils.isBlank(vccUrl)) {
			exception.thrw(ExceptionManager.NVOIP_DOMIAN_VCC_URL_NOT_FOUND, "The vcc url is empty ");
		}

		if (vccUrl.contentEquals("0")) {
			return vccUrl;
		}

		String host = null;
		try {
			host = UriComponentsBuilder.fromHttpUrl(vccUrl).build().getHost();
		} catch (IllegalArgumentException e) {
			logger.debug("The vcc url [" + vccUrl + "] could not be parsed [" + e.getMessage() + "] ");
		}

		if (StringUtils.isBlank(host)) {
			exception.thrw(ExceptionManager.NVOIP_DOMIAN_VCC_URL_NOT_FOUND,
					"The vcc url [" + vccUrl + "] is not a valid http url ");
		}

		return vccUrl;
	}

	/**
	 * Validate the global flag of a domain, which is stored as its type. It is mandatory (2100008)
	 * and must be "0" or "1" (2100009).
	 * 
	 * @param type
	 * @return the type
	 */
	public String validateType(String type) {

		if (StringUtils.isBlank(type)) {
			exception.thrw(ExceptionManager.NVOIP_DOMIAN_TYPE_NOT_FOUND, "The domain type (global) is empty ");
		}

		if (!type.contentEquals("0") && !type.contentEquals("1")) {
			exception.thrw(ExceptionManager.NVOIP_DOMIAN_INVALID_TYPE,
					"The domain type (global) [" + type + "] is not 0 or 1 ");
		}

		return type;
	}

	/**
	 * Validate the refer transfer flag. Only 1 turns it on (DomainDialModel compares it with 1), so
	 * any other value is stored as 0.
	 * 
	 * @param referTransfer
	 * @return 1 or 0
	 */
	public int validateReferTransfer(int referTransfer) {
		return toFlag("referTransfer", referTransfer);
	}

	/**
	 * Validate the route to cloud sip proxy flag. Only 1 turns it on (DomainDialModel compares it
	 * with 1), so any other value is stored as 0.
	 * 
	 * @param routeToCloudSipProxy
	 * @return 1 or 0
	 */
	public int validateRouteToCloudSipProxy(int routeToCloudSipProxy) {
		return toFlag("routeToCloudSipProxy", routeToCloudSipProxy);
	}

	private int toFlag(String name, int value) {

		if (value != 0 && value != 1) {
			logger.warn("The domain " + name + " [" + value + "] is not 0 or 1, 0 is used ");
			return 0;
		}

		return value;
	}

}
