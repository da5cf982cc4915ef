// STAND-IN for the licence server's client library, which no registry serves here.
package com.google.android.vending.licensing;

import android.content.Context;

/** The policy a checker asks; the stand-in's checker never allows, so it holds nothing. */
public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
