/*
 * Shared compile-time constants for the plugin: names for its persistent storage, a value that
 * feeds the license hash, a table of release notes, and fixed resource ids grouped in nested
 * classes that follow the layout of an Android R class. The license code uses
 * PERSIST_NAME_LICENSE_INFO as its storage name and appends SECRET to every hashed input. Changing
 * either makes previously cached license entries unreadable or rejected.
 */
package de.bratano.tcplugin;

import de.bratano.tcplugins.full.usb.R;

public class ConstData {

   public static final String      VERSION_NAME                   = "FULL";
   /**
    * Built by concatenation, so it changes with VERSION_NAME; with the values shown it is
    * TCUSBSTICKPLUGINFULL.
    */
   public static final String      PERSIST_NAME                   = "TCUSBSTICKPLUGIN" + VERSION_NAME;
   /**
    * Storage name for the cached license: the persistence name plus a trailing L, which gives it a
    * name distinct from PERSIST_NAME.
    */
   public static final String      PERSIST_NAME_LICENSE_INFO      = PERSIST_NAME + "L";

   public static final String      BASE64_PUBLIC_KEY              = "YOUR_BASE64_PUBLIC_KEY";

   public static final boolean     CHECKLICENSEINDEBUGMODE        = true;

   public static final boolean     DEBUGMODE                      = false;
   
   public static final String      EXPIRATION_DATE                = "FULL";
   

   /** The length of the cache in days. */
   public static final long        CACHE_DAYS                     = -1;

   public static final byte[]      SALT                           = new byte[] {
         0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 };

   /**
    * LicenseCheckResult appends this after the device id, info string and timestamp before MD5
    * hashing, so a stored hash depends on this value as well as on the device.
    */
   public static final String      SECRET                         = "YOUR_SECRET";

   public static final String      PLUGIN_ROOT_PATH_IN_TC         = "///usb";

   /**
    * Each inner array holds exactly two strings, the version label at index 0 and its description
    * at index 1, and the rows are ordered newest first.
    */
   public static final String[][]  RELEASE_NOTES                  = new String[
         ][] {
               {
               "v1.3.30" , "Fix Android 9 problem" },
   		{
               "v1.3.28" , "Security Upgrade for target SDK 28 (Android 9)" },{
         "v1.3.21" , "Fix for Multi-Card-Readers, Plugin-to-Plugin Support in Total Commander." },{
         "v1.3.13", "Autostart delay to fix initialization problems." },{
         "v1.3.11", "Fix Eject button and concurrency problems on first start of Total Commander." },{
         "v1.3.9", "Fix autostart TC problem, support peripheral device type 0x10." },{
         "v1.3.6", "Autostart Total Commander, Eject USB Devices." },{
         "v1.3.5", "Bugfixes for FAT and exFAT." },{
         "v1.3.2", "Write to exFAT formatted sticks, show thumbnails for JPG / PNG, ." },{
         "v1.2.1", "Fix exFAT problems reading fragmented files." },{
         "v1.2.0", "exFAT read support, show volume info, Fix NTFS problems (fragmented MasterFileTable)." },{
         "v1.1.10", "Fix chkdsk problems for created directories, Main-App for activating debug mode. Handling for defect USB-Sticks." },{
         "v1.1.7", "Fix for some Bootloaders, support peripheral device 21 (0x15), correct NTSF date, show properties, show debuginfo for unreadable folders." },{
         "v1.1.2", "Support for Multicard Readers and multiple devices (USB-Hub)." },{
         "v1.1.0", "Read support for NTFS drives, Support GUID partition table." },{
         "v1.0.8", "Fix file size > 2GB." },{
         "v1.0.7", "Support for multiple (FAT) partitions, support for U3 sticks, fix streaming with filenames containing special chars (umlaut), cache license info, fix disappearing release dialog." },{
         "v1.0.0", "Initial release." } };

   /**
    * Resource ids are written as literal numbers instead of references to the generated R class,
    * so they do not follow R if the resources are regenerated. Only the two styleable arrays are
    * taken from R, when the class is initialized.
    */
   public static class R2 {
      public static final class drawable {
         public static final int  icon                    = 2131165268;

         public static final int  infoicon                = 2131165269;
      }

      public static final class layout {
         public static final int  main                    = 2131361820;
      }

      public static final class string {
         public static final int  app_name                = 2131427367;

         public static final int  hello                   = 2131427368;

         public static final int  remote_service_started  = 2131427369;

         public static final int  remote_service_stopped  = 2131427370;
      }

      public static final class id {
         public static final int  tvInfoTitle               = 2131230860;

         public static final int  etInfoText                = 2131230781;

         public static final int  cbAutostartTC             = 2131230759;

         public static final int  cbImageThumbnails         = 2131230763;

         public static final int  cbExtendedDebugMode       = 2131230762;

         public static final int  cbDumpAllReadAccess       = 2131230761;

         public static final int  btStartTC                 = 2131230757;

         public static final int  btEject                   = 2131230754;

         public static final int  btMailProblem             = 2131230755;

         public static final int  btPermissions             = 2131230756;

         public static final int  cbDebugMode               = 2131230760;
         
         public static final int  spAutostartDelay          = 2131230837;

      }

      public static final class attr {
      }

      /**
       * The int arrays come from R, but the index constants beside them are literals. Each index
       * is therefore valid only while the attribute order in the matching R array stays the same;
       * for example, FloatingLayoutLP_layout_position picks element 1 of FloatingLayoutLP.
       */
      public static final class styleable {
         public static final int[]    FloatingLayoutLP          = R.styleable.FloatingLayoutLP;

         public static final int   FloatingLayoutLP_android_layout_gravity = 0;

         public static final int   FloatingLayoutLP_layout_position = 1;

         public static final int[]    FloatingLayoutAttrs       = R.styleable.FloatingLayoutAttrs;

         public static final int   FloatingLayoutAttrs_row_format_h = 0;

         public static final int   FloatingLayoutAttrs_row_format_v = 1;
      }

      public static final class xml {
         public static final int  device_filter             = 2131623936;
      }
   }
}
