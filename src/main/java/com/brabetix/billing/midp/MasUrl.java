/*
 * Mutable public static fields hold billing and trial settings shared across the program, so any
 * class can read or overwrite them at run time. The strings start as null and the counts and
 * expiration value as -1. The exceptions are the launch count, which starts at 1, and the message
 * and URL fields, which carry fixed text.
 */
package com.brabetix.billing.midp;

public class MasUrl {
	public static String MAS_PACKET_BASE_BILLING_URL = null;
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
	public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
	public static String OTA_NOTIFICATION_RECORD_STORE = null;
	public static String OTA_NOTIFICATION_URL = null;
	public static long MAS_EXPIRATION_DATE = -1L;
	public static int MAS_EXPIRATION_LAUNCHES = 1;
	public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
	public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
	public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
	public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
	public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
	public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=nokia3100&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_APP_KEY";
}
