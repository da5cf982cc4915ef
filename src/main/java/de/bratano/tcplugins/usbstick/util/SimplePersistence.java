/*
 * Wraps one app-private SharedPreferences file chosen by name. Getters read the stored values
 * directly. Every put goes to one editor made in the constructor, so getters, here or elsewhere,
 * see a put only after commit.
 */
package de.bratano.tcplugins.usbstick.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named settings over SharedPreferences; puts are kept until commit.
 */
public class SimplePersistence {

   private SharedPreferences      prefs;

   /**
    * Lives as long as the object, so puts from several calls add up and a single commit stores
    * them all together.
    */
   private SharedPreferences.Editor editor;

   public SimplePersistence(Context cx, String name) {
      prefs = cx.getSharedPreferences( name , Context.MODE_PRIVATE );
      editor = prefs.edit();
   }

   public boolean getBoolean(String key , boolean defValue) {
      return prefs.getBoolean( key , defValue );
   }

   public int getInt(String key , int defValue) {
      return prefs.getInt( key , defValue );
   }

   public long getLong(String key , long defValue) {
      return prefs.getLong( key , defValue );
   }

   public String getString(String key , String defValue) {
      return prefs.getString( key , defValue );
   }

   public void putBoolean(String key , boolean value) {
      editor.putBoolean( key , value );
   }

   public void putInt(String key , int value) {
      editor.putInt( key , value );
   }

   public void putLong(String key , long value) {
      editor.putLong( key , value );
   }

   public void putString(String key , String value) {
      editor.putString( key , value );
   }

   /**
    * Writes synchronously and returns whether the values were stored.
    */
   public boolean commit() {
      return editor.commit();
   }
}
