/*
 * Debug logging that sends messages to Android's Log and also copies them into one static text
 * buffer, doing both only while PluginFunctions.isUserDebugMode is set. The buffer keeps growing
 * until clearDebuginfo is called, which also drops the exception kept by setException.
 * getDebuginfo returns the buffer's whole content as one string.
 */
package de.bratano.tcplugins.usbstick;

import android.util.Log;

public class DbgLog {
   private static StringBuffer debuginfolog = new StringBuffer();

   private static Throwable    exception    = null;

   public static boolean isActive() {
      return PluginFunctions.isUserDebugMode;
   }

   /**
    * Both extended checks also require the main debug flag, so turning debug mode off disables
    * them whatever their own settings are.
    */
   public static boolean extendedDebuggingIsActive() {
      return PluginFunctions.isUserDebugMode && PluginFunctions.isUserExtendedDebugMode;
   }

   public static boolean dumpAllReadAccessActive() {
      return PluginFunctions.isUserDebugMode && PluginFunctions.isUserDumpAllReadAccess;
   }

   /**
    * Arguments are joined with no separator and null becomes <null>; for example, d(TAG, "size=",
    * 5) logs size=5.
    */
   public static void d(String TAG , Object... args) {
      if ( isActive() ) {
         StringBuffer sb = new StringBuffer();
         for ( Object o : args )
            sb.append( o == null ? "<null>" : o.toString() );
         String s = sb.toString();
         Log.d( TAG , s );
         debuginfo( "DEBUG: " , s );
      }
   }

   public static void i(String TAG , String string) {
      if ( isActive() ) {
         Log.i( TAG , string );
         debuginfo( "INFO:  " , string );
      }
   }

   /**
    * The Android log receives the full stack trace, while the buffer gets only e.toString(). e
    * must therefore be non-null whenever debug mode is on.
    */
   public static void i(String TAG , String string , Exception e) {
      if ( isActive() ) {
         Log.i( TAG , string , e );
         debuginfo( "INFO: " , string , e.toString() );
      }
   }

   public static void e(String TAG , String string , Exception e) {
      if ( isActive() ) {
         Log.e( TAG , string , e );
         debuginfo( "ERROR: " , string , e.toString() );
      }
   }

   public static void e(String TAG , String string) {
      if ( isActive() ) {
         Log.e( TAG , string );
         debuginfo( "ERROR: " , string );
      }
   }

   /**
    * All parts go onto one line with a single newline at the end, and callers pass their own
    * prefix as the first part.
    */
   public static void debuginfo(String... msg) {
      if ( isActive() ) {
         for ( String m : msg )
            debuginfolog.append( m );
         debuginfolog.append( '\n' );
      }
   }

   public static String getDebuginfo() {
      return debuginfolog.toString();
   }

   public static void clearDebuginfo() {
      debuginfolog.setLength( 0 );
      exception = null;
   }

   /**
    * The exception is stored whatever the debug state, but it is logged only when debug mode is
    * active. Passing null clears it without logging.
    */
   public static void setException(Throwable e) {
      exception = e;
      if ( e != null ) e( "" , "SETEXCEPTION(" + e.toString() + ")" );
   }

   public static Throwable getException(){
      return exception;
   }
}
