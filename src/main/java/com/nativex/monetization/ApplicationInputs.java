/*
 * Carries the identifying data an application hands over when the SDK is initialized: name,
 * package, publisher user id and a numeric app id.
 */
package com.nativex.monetization;

public class ApplicationInputs {
	
	private String applicationName;
	private String packageName;
	private String publisherUserId;
	private int appId;
	
	/**
	 * The three strings start empty rather than null. appId keeps the int default of 0 until
	 * setAppId is called. The setters do not guard against null.
	 */
	public ApplicationInputs() {
		applicationName = "";
		publisherUserId = "";
		packageName = "";
	}
	public int getAppId() {
		return appId;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public String getPackageName() {
		return packageName;
	}
	public String getPublisherUserId() {
		return publisherUserId;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}

}
