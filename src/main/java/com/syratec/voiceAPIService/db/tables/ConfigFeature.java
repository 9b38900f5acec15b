package com.syratec.voiceAPIService.db.tables;

/**
 * One feature row for a domain, keyed by featureId. The setters accept any value without checks.
 */
public class ConfigFeature {

	/**
	 * Feature ID of the row
	 */
	private long featureId;

	/**
	 * domain UID = Domain Id of the domain as a string
	 * 
	 */
	private String domainUid;

	/**
	 * Feature to be enabled or disabled
	 * 
	 */
	private String feature;

	/**
	 * Status of the feature
	 * 
	 */
	private int featureStatus;

	/**
	 * Default constructor
	 */
	public ConfigFeature() {
		featureId = 0;
		domainUid = null;
		feature = null;
		featureStatus = 0;

	}

	/**
	 * Constructor setting all fields
	 */
	public ConfigFeature(long featureId, String domainUid, String feature, int featureStatus) {
		// Values are stored as given, so a null domainUid or feature is kept as null.
		this.featureId = featureId;
		this.domainUid = domainUid;
		this.feature = feature;
		this.featureStatus = featureStatus;

	}

	/**
	 * featureId setter
	 * 
	 * @param featureId
	 */
	public void setFeatureId(long featureId) {
		this.featureId = featureId;
	}

	/**
	 * featureId getter
	 * 
	 * @return featureId
	 */
	public long getFeatureId() {
		return this.featureId;
	}

	/**
	 * domainUid setter
	 * 
	 * @param domainUid
	 */
	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}

	/**
	 * domainUid getter
	 * 
	 * @return domainUid
	 */
	public String getDomainUid() {
		return this.domainUid;
	}

	/**
	 * feature setter
	 * 
	 * @param feature
	 */
	public void setFeature(String feature) {
		this.feature = feature;
	}

	/**
	 * feature getter
	 * 
	 * @return feature
	 */
	public String getFeature() {
		return this.feature;
	}

	/**
	 * featureStatus setter
	 * 
	 * @param featureStatus
	 */
	public void setFeatureStatus(int featureStatus) {
		this.featureStatus = featureStatus;
	}

	/**
	 * featureStatus getter
	 * 
	 * @return featureStatus
	 */
	public int getFeatureStatus() {
		return this.featureStatus;
	}

	/**
	 * toString - Print the feature parameters
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		// The output begins with the label "StateFeature", so log searches must use that label.
		return "StateFeature [featureId=" + featureId + "][domainUid=" + domainUid + "][feature=" + feature + "][featureStatus="
				+ featureStatus + "]";

	}

}
