/*
 * Holds the property key strings used when exchanging account profile data with the service. The
 * opt-in keys name check-box settings, and the rest name profile, timing and activation fields.
 */
package com.solvenix.mileagetracker.account;

interface AccountProfileKeys {
    String REFERRER_ACCOUNT = "referrerAccount";

    String SEND_MFT_OFFER_CHECK_BOX = "optInSendMftOffer";
    String NOTIFY_NO_PING_CHECK_BOX = "optInAlertNoPing";
    String NOTIFY_NO_MILEAGE_CHECK_BOX = "optInAlertNoMileage";
    String NOTIFY_ACCOUNT_CHANGES_CHECK_BOX = "optInAlertOnChanges";
    String SEND_WEEKLY_SUMMARY_CHECK_BOX = "optInReportWeekly";
    String SEND_MONTHLY_SUMMARY_CHECK_BOX = "optInReportMonthly";

    String REQUEST_TIME = "time";

    String FIRST_NAME = "firstName";
    String LAST_NAME = "lastName";
    String SPECIAL_DATE = "specialDate";
    String BIRTH_DAY_MILLIS = "birthDayMillis";

    String ACTIVATION_CODE = "activationCode";
    String CUSTOMER_PIN = "customerPin";
}
