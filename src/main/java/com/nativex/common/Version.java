/*
 * Version strings for the advertiser and monetization parts.
 */
package com.nativex.common;

public class Version {
	public final static String ADVERTISER = "4.1.1";
	public final static String MONETIZATION = "4.1.1";
}
