package com.syratec.voiceAPIService.validation;

/**
 * Validation of the ConfigSipProviderErrorCodes values. A failure throws an NVoipRuntimeException
 * through ExceptionManager; each method otherwise returns the value to store.
 */
public class SipProviderErrorCodesValidation {

	private static volatile SipProviderErrorCodesValidation sipProviderErrorCodesValidation = null;

	private SipProviderErrorCodesValidation() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static SipProviderErrorCodesValidation instance() {
		if (sipProviderErrorCodesValidation == null) {
			synchronized (SipProviderErrorCodesValidation.class) {
				if (sipProviderErrorCodesValidation == null) {
					sipProviderErrorCodesValidation = new SipProviderErrorCodesValidation();
				}
			}
		}
		return sipProviderErrorCodesValidation;
	}

	/**
	 * Validate the provider uid an error code refers to. The rule is the one of the providers
	 * themselves, see SipProviderValidation.validateProviderUid.
	 * 
	 * @param providerUid
	 * @param isNew
	 * @param isExist
	 * @return the provider uid
	 */
	public String validateProviderUid(String providerUid, boolean isNew, boolean isExist) {
		return SipProviderValidation.instance().validateProviderUid(providerUid, isNew, isExist);
	}

}
