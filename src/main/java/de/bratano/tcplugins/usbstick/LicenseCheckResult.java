/*
 * Records the outcome of a license check for one device id and decides whether use is allowed,
 * falling back to a result cached in SimplePersistence storage. Callers set the outcome with one
 * of the set methods, then ask checkForAllow or isManualLicense. Those methods turn fresh results
 * into CACHED_ states, writing the cache for a fresh allow or manual license and reading it
 * otherwise. A cache entry holds a timestamp, an info string and an MD5 hash of device id, info,
 * timestamp and ConstData.SECRET, and it is accepted only when the recomputed hash matches.
 */
package de.bratano.tcplugins.usbstick;

import android.content.Context;
import android.util.Log;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.security.MessageDigest;

public class LicenseCheckResult {
   enum LCResult {
      UNKNOWN,
      ALLOW,
      NOT_LICENSED,
      DONT_ALLOW,
      ERROR,
      MANUAL_LICENSE,
      CACHED_ALLOW,
      CACHED_NOT_LICENSED,
      CACHED_MANUAL_LICENSE
   }

   public static final String TAG     = "USBSTICK.LIC";

   private String             message;

   private LCResult           lcResult;

   /**
    * Set only for ALLOW, NOT_LICENSED and manual-license results and stays 0 from the constructor
    * until then. It is the timestamp that is stored and hashed when the cache is written.
    */
   private long               licenseCheckTimestamp;

   private String             deviceId;

   public LicenseCheckResult(String deviceId) {
      this.deviceId = deviceId;
      lcResult = LCResult.UNKNOWN;
      licenseCheckTimestamp = 0;
      message = "not connected";
   }

   /**
    * Only reason 0x100 counts as a fresh allow and records the time. Any other reason becomes
    * CACHED_ALLOW, which checkForAllow accepts without touching the cache.
    */
   public void setAllow(int reason) {
      message = "allow " + reason;
      if (reason == 0x100) {
         lcResult = LCResult.ALLOW;
         licenseCheckTimestamp = System.currentTimeMillis();
      } else {
         lcResult = LCResult.CACHED_ALLOW;
      }
   }

   public void setManualLicense(LCResult LCResult) {
      message = "manual license " + LCResult;
      lcResult = LCResult;
      licenseCheckTimestamp = System.currentTimeMillis();
   }

   /**
    * Reason 0x231 becomes NOT_LICENSED with a timestamp, and any other reason becomes DONT_ALLOW.
    * Both fall through to the cache lookup in checkForAllow, so a valid cached license still
    * allows use.
    */
   public void setDontAllow(int reason) {
      message = "do not allow " + reason;
      if (reason == 0x231) {
         lcResult = LCResult.NOT_LICENSED;
         licenseCheckTimestamp = System.currentTimeMillis();
      } else {
         lcResult = LCResult.DONT_ALLOW;
      }
   }

   public void setError(int l) {
      message = "error " + l;
      lcResult = LCResult.ERROR;
   }

   public String getMessage() {
      return message;
   }

   /**
    * CACHED_ states answer at once. For ALLOW the cache is read first so that a cached manual
    * license is kept, and the cache is rewritten only when it did not hold one. UNKNOWN,
    * NOT_LICENSED, DONT_ALLOW and ERROR rely on the cache alone; if reading it throws, the state
    * stays unchanged and false is returned.
    */
   public boolean checkForAllow(Context cx) {
      if (lcResult == LCResult.CACHED_MANUAL_LICENSE) {
         return true;
      } else if (lcResult == LCResult.CACHED_ALLOW) {
         return true;
      } else if (lcResult == LCResult.CACHED_NOT_LICENSED) {
         return false;
      } else if (lcResult == LCResult.MANUAL_LICENSE) {
         // Switching to the cached state makes later calls return at the first branch without
         // writing to storage again.
         lcResult = LCResult.CACHED_MANUAL_LICENSE;
         Log.i(TAG, "MANUAL LICENSE");
         updateLicenseCache(cx);
         return true;
      } else if (lcResult == LCResult.ALLOW) {
         readLicenseFromCache(cx);
         if (lcResult != LCResult.CACHED_MANUAL_LICENSE) {
            lcResult = LCResult.CACHED_ALLOW;
            Log.i(TAG, "VALID LICENSE");
            updateLicenseCache(cx);
         }
         return true;
      } else {
         readLicenseFromCache(cx);
         return lcResult == LCResult.CACHED_ALLOW || lcResult == LCResult.CACHED_MANUAL_LICENSE;
      }
   }

   public boolean isManualLicense(Context cx) {
      // Runs checkForAllow first unless a CACHED_ state is already set, so the answer can come
      // from storage.
      if (lcResult != LCResult.CACHED_ALLOW
            && lcResult != LCResult.CACHED_NOT_LICENSED
            && lcResult != LCResult.CACHED_MANUAL_LICENSE) {
         checkForAllow(cx);
      }
      return (lcResult == LCResult.CACHED_MANUAL_LICENSE || lcResult == LCResult.MANUAL_LICENSE);
   }

   private void updateLicenseCache(Context cx) {
      try {
         String info = getInfoString();
         String hash = calcLicenseHash(info, licenseCheckTimestamp);
         storeLicenseHash(cx, info, licenseCheckTimestamp, hash);
      } catch (Exception e) {
         Log.e(TAG, "updateLicenseCache failed", e);
      }
   }

   private void readLicenseFromCache(Context cx) {
      try {
         Log.i(TAG, "reading cached license for " + lcResult.toString());
         SimplePersistence p = new SimplePersistence(cx, ConstData.PERSIST_NAME_LICENSE_INFO);
         long ts = p.getLong("t", 0L);
         String info = p.getString("i", "");
         String hash = p.getString("h", "?");

         // getLong is given 0 as its default, so a timestamp of 0 means no entry has been stored.
         if (ts == 0) {
            Log.i(TAG, "no cached license found");
            lcResult = LCResult.CACHED_NOT_LICENSED;
            return;
         }

         // The hash is recomputed with this object's device id, so an entry written for another
         // device or with another SECRET is rejected. If the hash cannot be computed, hash2 is
         // null and the resulting exception leaves the state unchanged.
         String hash2 = calcLicenseHash(info, ts);
         if (!hash2.equals(hash)) {
            Log.i(TAG, "cached license has invalid hash");
            lcResult = LCResult.CACHED_NOT_LICENSED;
            return;
         }
         Log.i(TAG, "using cached license");
         lcResult = LCResult.CACHED_ALLOW;
         parseInfoString(info);
      } catch (Exception e) {
         Log.e(TAG, "readLicenseFromCache failed", e);
      }
   }

   /**
    * Only manual licenses are marked, with m; every other result stores an empty string.
    */
   private String getInfoString() {
      return lcResult == LCResult.MANUAL_LICENSE || lcResult == LCResult.CACHED_MANUAL_LICENSE ? "m"
            : "";
   }

   private void parseInfoString(String s) {
      if ("m".equals(s)) {
         lcResult = LCResult.CACHED_MANUAL_LICENSE;
      }
   }

   private void storeLicenseHash(Context cx,
         String info,
         long timestamp,
         String licenseHash) {
      SimplePersistence p = new SimplePersistence(cx, ConstData.PERSIST_NAME_LICENSE_INFO);
      p.putLong("t", timestamp);
      p.putString("i", info);
      p.putString("h", licenseHash);
      p.commit();
   }

   private static final String HEX = "0123456789ABCDEF";

   /**
    * The input is the device id, info, timestamp and SECRET concatenated; for example, id abc,
    * info m and time 1000 give abcm1000 followed by SECRET. The 16-byte MD5 digest becomes 32
    * uppercase hex characters, or the method returns null if hashing fails.
    */
   private String calcLicenseHash(String info, long timestamp) {
      String input = deviceId + (info == null ? "" : info) + Long.toString(timestamp)
            + ConstData.SECRET;
      try {
         byte[] bytes = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
         return toHex(bytes);
      } catch (Exception e) {
         return null;
      }

   }

   private static String toHex(byte[] raw) {
      if (raw == null)
         return "";
      final StringBuffer hex = new StringBuffer(2 * raw.length);
      for (int i = 0; i < raw.length; i++) {
         appendHex(hex, raw[i]);
      }
      return hex.toString();
   }

   /**
    * Shifting and then masking with 0x0f keeps sign extension out of the high nibble, so byte -1
    * yields FF.
    */
   private static void appendHex(StringBuffer hex, byte b) {
      hex.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
   }

}
