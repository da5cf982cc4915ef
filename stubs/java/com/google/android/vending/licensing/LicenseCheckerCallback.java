// STAND-IN for the licence server's client library, which no registry serves here.
package com.google.android.vending.licensing;

/** Told the outcome of a licence check. */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
