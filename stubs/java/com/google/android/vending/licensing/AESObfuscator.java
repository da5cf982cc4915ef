// STAND-IN for the licence server's client library, which no registry serves here.
package com.google.android.vending.licensing;

/** Holds what a policy would obscure its stored answers with; the stand-in stores nothing. */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
