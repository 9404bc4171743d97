/*
 * Stores window and file settings in Java user preferences. nodeFor picks a node under
 * "com.cybemex.", and saveSettings writes non-null values under the key names below, then flushes.
 */
package com.cybemex.converter;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.cybemex.io.IntQuad;

public final class Prefs
{
   public static String switchSignKey = "switchsign";
   public static String lastDirKey = "lastdir";
   private static String lastFileKey = "lastfile";
   /**
    * Used as a prefix, with "_x", "_y", "_width" and "_height" added for the four bounds values.
    */
   public static String lastBoundsKey = "lastbounds";
   public static String readUsDatesKey = "readusdates";
   public static String writeUsDatesKey = "writeusdates";
   
   public static Preferences nodeFor(String key)
   {
     // Each key gets its own user-preference node under "com.cybemex.".
     return Preferences.userRoot().node("com.cybemex." + key);
   }
   
   public static void saveSettings(Preferences prefs, IntQuad bounds, File lastDir, File lastFile) {
     // Null arguments are skipped, so any value saved before under that key stays in place.
     if (lastFile != null)
       prefs.put(lastFileKey, lastFile.getPath());
     if (lastDir != null)
       prefs.put(lastDirKey, lastDir.getPath());
     if (bounds != null) {
       // IntQuad's first to fourth values map to x, y, width and height.
       prefs.putInt(lastBoundsKey + "_x", bounds.first);
       prefs.putInt(lastBoundsKey + "_y", bounds.second);
       prefs.putInt(lastBoundsKey + "_width", bounds.third);
       prefs.putInt(lastBoundsKey + "_height", bounds.fourth);
     }
     try {
       // Flushing writes the values to the backing store; a failure is only printed and is not
       // passed to the caller.
       prefs.flush();
     } catch (BackingStoreException err) {
       err.printStackTrace();
     }
   }
}
