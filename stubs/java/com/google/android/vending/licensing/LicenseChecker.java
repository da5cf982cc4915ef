// STAND-IN for the licence server's client library, which no registry serves here.
// There is no licence server: every check is refused as not licensed.
package com.google.android.vending.licensing;

import android.content.Context;

/** Asks the licence server; this stand-in always answers "not licensed". */
public class LicenseChecker {

    /** The server's answer for an application the user has not bought. */
    public static final int NOT_LICENSED = 0x231;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
