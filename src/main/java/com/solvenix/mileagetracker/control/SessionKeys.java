/*
 * String keys under which session, account, trial and version attributes are named, so code that
 * shares them can use the same constant instead of repeating a literal. Most keys carry a prefix
 * such as "session.", "account." or "trial." that groups them, while some (opsMode, signedIn,
 * authorized, account, username, password, email, emei, versionName, versionCode) have none.
 */
package com.solvenix.mileagetracker.control;

public interface SessionKeys {
	
	public static final String SESSION_START_TIME_MILLIS = "session.startTimeMillis";
	public static final String SESSION_RENEW_TIME_MILLIS = "session.renewTimeMillis";
	public static final String SESSION_EXPIRE_TIME_MILLIS = "session.expireTimeMillis";
	public static final String SESSION_AUTHENTICATED = "session.authenticated";
	public static final String SESSION_SIGNED_IN = "session.signedIn";
	public static final String SESSION_OPS_MODE = "opsMode";
	/**
	 * This bare "signedIn" key and the "session.signedIn" key of SESSION_SIGNED_IN are different
	 * strings, so a value stored under one is not found under the other.
	 */
	public static final String SESSION_SIGNED_IN_OLD = "signedIn";
	public static final String SESSION_AUTHORIZED = "authorized";
	public static final String SESSION_ACCOUNT = "session.account";
	
	public static final String EMEI_KEY = "emei";
	
	public static final String ACCOUNT = "account";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String EMAIL = "email";
	
	public static final String MILESFORTAX_DEACTIVATE_ACCOUNT = "account.deactivated";
	public static final String MILESFORTAX_UPGRADES_ACTIVE = "account.upgradeActive";
	
	// auto-billing
	public static final String MILESFORTAX_AUTO_BILL_ENABLED = "account.autoBillingEnabled";
	
	/**
	 * Trial keys share the "trial." prefix; the expiry is kept under two keys, one in milliseconds
	 * and one as a GMT date string, and setting one does not set the other.
	 */
	public static final String TRIAL_AVAILABLE_FLAG = "trial.available";
	public static final String TRIAL_PRODUCT = "trial.product";
	public static final String TRIAL_PRODUCT_TYPE = "trial.productType";
	public static final String TRIAL_PERIOD_DAYS = "trial.period";
	public static final String TRIAL_START_TIME_MILLIS = "trial.startTimeMillis";
	public static final String TRIAL_EXPIRE_TIME_MILLIS = "trial.expireTimeMillis";
	public static final String TRIAL_EXPIRE_DATE_GMT = "trial.expireDateGmt";
	public static final String TRIAL_ACTIVE = "trial.active";
	public static final String TRIAL_KEY = "trial.key";
	
	public static final String SESSION_ENABLE_DEBUG = "session.debugEnabled";
	public static final String SESSION_ENABLE_UPLOAD = "session.uploadEnabled";
	
	public static final String VERSION_NAME_KEY = "versionName";
	public static final String VERSION_CODE_KEY = "versionCode";

}
