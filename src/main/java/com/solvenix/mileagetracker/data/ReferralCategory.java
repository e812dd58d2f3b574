/*
 * Lists the referral sources a user can choose from, each carrying a descriptive label.
 */
package com.solvenix.mileagetracker.data;

public enum ReferralCategory {
    Social("Social Media: Facebook, Twitter,..."),
    Search("Search Engine: Google, Bing, ... Play store, App store"),
    Site("Website: Ad on website not search engine"),
    Flier("Non-internet: Postcard, Banner, Prof Network, Accountant, Tax Svc, Friends..."),
    Radio("Air/Video: Radio, TV, Youtube, Marketing email"),
    Other("Referral email: Enter the email, phone or code of the person who referred you below:");

    String radioText = null;

    ReferralCategory(String radioText) {
        this.radioText = radioText;
    }

    /**
     * Returns the label rather than the constant name; name() still gives the constant.
     */
    @Override
    public String toString() {
        return radioText;
    }
}
