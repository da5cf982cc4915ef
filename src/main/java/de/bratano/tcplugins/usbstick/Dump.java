/*
 * Writes hex dumps of byte ranges through DbgLog.d, so the output appears only in debug mode, and
 * offers helpers that render bytes as hex or as printable text. The Struct overloads turn their
 * arguments into an absolute range in struct.buf by adding any given offset to struct.offset.
 */
package de.bratano.tcplugins.usbstick;

public class Dump {

   public static void dump(String msg, DiskDriver.Struct struct) {
      dump(msg, struct.buf, struct.offset, struct.size);
   }
   public static void dump(String msg, DiskDriver.Struct struct, int size) {
      dump(msg, struct.buf, struct.offset, size);
   }
   public static void dump(String msg, DiskDriver.Struct struct, int offset, int size) {
      dump(msg, struct.buf, struct.offset + offset, size);
   }

   public static void dump(String msg, byte[] b) {
      dump( msg, b , 0 , b.length );
   }

   /**
    * Prints 16 bytes per row: a row label, the hex bytes, then the same bytes as characters, with
    * bytes 0 to 0x1F shown as a dot. x counts bytes in the current row and is reset to -1 so that
    * the loop increment brings it back to 0. A final partial row is printed only if bytes remain,
    * so len 20 gives row 00 with 16 bytes and row 01 with 4.
    */
   public static void dump(String msg, byte[] b, int offs, int len) {
      DbgLog.d("", msg);
      DbgLog.d("","      0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F");
      StringBuffer sb = new StringBuffer();
      StringBuffer sb2 = new StringBuffer();
      int x = 0;
      for (int i = 0; i < len; i++, x++) {
         sb.append(hex(b[i + offs]));
         sb.append(" ");
         if ( b[i + offs] >= 0 && b[ i + offs ] <= 0x1F  )
            sb2.append( "." );
         else
            sb2.append( (char) b[ i + offs ] );
         if ( x == 15 ) {
            DbgLog.d("", hex((byte) (i / 16)) + " - " + sb.toString() + "   " + sb2.toString()); 
            sb.setLength(0);
            sb2.setLength(0);
            x = -1;
         }
      }
      if ( x > 0 ) {
         DbgLog.d( "" , hex( (byte) ( len  / 16 ) ) + " - " + sb.toString() + "   " + sb2.toString() );
      }
   }
   
   public static String dumpToHex(byte[] b, int offs, int len) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < len; i++) {
         sb.append(hex(b[i + offs]));
         sb.append(" ");
      }
      return sb.toString();
   }

   public static String dumpToString(byte[] b, int offs, int len) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < len; i++) {
         if ( b[i + offs] >= 0 && b[i + offs] <= 0x1F  )
            sb.append( "." );
         else
            sb.append( (char) b[ i + offs ] );
      }
      return sb.toString();
   }

   /**
    * Pads single-digit values with a leading zero. Other values are masked to 0..255 first, so -1
    * gives ff.
    */
   public static String hex(byte b) {
      if ((b & 0xF0) == 0)
         return "0" + Integer.toString(b, 16);
      else 
         return Integer.toString(b & 0xFF, 16);
   }

   /**
    * Uses only the low 16 bits and zero-pads the result to four digits. For example, 0x1A becomes
    * 001a, because "000".substring(1) supplies two zeros.
    */
   public static String hexWord(int i) {
      String s = Integer.toString(i & 0xFFFF, 16);
      if ( s.length() < 4 )
         return "000".substring(s.length() - 1) + s;
      else return s;
   }
}
