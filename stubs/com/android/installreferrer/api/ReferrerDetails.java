/*
 * Stand-in for the Play Install Referrer details (README): the library is not served here. The
 * referrer text recorded for this install.
 */
package com.android.installreferrer.api;

public class ReferrerDetails {

    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
