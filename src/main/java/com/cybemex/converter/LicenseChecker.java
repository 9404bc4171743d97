/*
 * Decides the license text shown for a product: trialMessage hands the trial string to
 * checkLicense, which loads a serialized RSA public key, reads up to 200 bytes of a .lic file,
 * turns its base-41 text into bytes with decodeKey and decrypts them. If the decrypted text starts
 * with the product name and has a " 4:" marker past index 4, it becomes the result with "4:"
 * swapped for a licensed-to phrase. An expired or unparseable date gives an empty string. Every
 * other failure keeps the trial string.
 */
package com.cybemex.converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.Key;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;

import org.joda.time.LocalDate;

public class LicenseChecker
{
   /**
    * Holds 41 symbols, and a character's digit value is its index here, so '$' is 0 and '1' is 1.
    */
   private static char[] base41Alphabet = "$123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabhmr".toCharArray();
   /**
    * Expiry dates are parsed as month/day/four-digit year.
    */
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
   private String productName;
  
   /**
    * The trial text is both the input and the fallback result of checkLicense; for product "X" the
    * fallback is "X Converter Trial".
    */
   public final String trialMessage() {
     return checkLicense(productName + " Converter Trial");
   }
   

   public LicenseChecker(String productName)
   {
     this.productName = productName;
   }
   
   private String checkLicense(String message) {
     String result = message;
     // Product names with a "2" after their first character get "Converter licensed to"; all
     // others get "licensed to".
     String licensedTo = (productName.indexOf("2") > 0 ? "Converter " : "") + "licensed to";
     Key publicKey;
     try {
       InputStream keyFile;
       // The key is looked up first as a system class-path resource, then as a file in the working
       // directory; if neither exists, FileInputStream throws and the trial text is returned.
       if ((keyFile = ClassLoader.getSystemResourceAsStream("public.key")) == null) {
         keyFile = new FileInputStream("public.key");
       }
       ObjectInputStream inputStream = new ObjectInputStream(keyFile);
       // The source must hold a Java-serialized Key object, or readObject fails and the trial text
       // is returned.
       publicKey = (Key)inputStream.readObject();
       inputStream.close();
     } catch (IOException err) {
       System.out.println("Key file not found");
       return result;
     } catch (ClassNotFoundException err) {
       System.out.println("Key class not found");
       return result;
     }
     
     int size = 0;
     // Only the first 200 bytes of a license file are used, taken by a single read call.
     byte[] key = new byte[200];
     
     boolean found = false;
     
     try
     {
       try {
         FileInputStream licenseFile;
         // The working-directory copy is tried first, and a failure there is ignored so the
         // APPDATA copy is tried next.
         size = (licenseFile = new FileInputStream(productName + ".lic")).read(key);
         licenseFile.close();
         found = true;
       }
       catch (IOException err) {}
       
       if (!found) {
         String dir = System.getenv("APPDATA");
         if (dir != null) {
           File file;
           // Creates the CybeMex folder under APPDATA if absent, although the read that follows
           // still fails when the file is missing.
           if (!(file = new File(dir, "CybeMex")).exists()) {
             file.mkdir();
           }
           FileInputStream licenseFile;
           // With no APPDATA variable, or if this read throws, found stays false.
           size = (licenseFile = new FileInputStream(new File(file, productName + ".lic"))).read(key);
           licenseFile.close();
           found = true;
         }
       }
     }
     catch (IOException err) {}
     
     // An empty file makes read return -1, which is also below 10, so short or missing licenses
     // keep the trial text.
     if ((size < 10) || (!found)) {
       return result;
     }
     
     // Dashes, spaces, commas, semicolons, tabs and line breaks are removed, so grouped or wrapped
     // license text decodes the same way.
     String licenseText = new String(key, 0, size).replaceAll("-| |,|;|\n|\r|\t", "");
     
     if (licenseText.length() > 97) {
       // At most 97 characters are decoded, which decodeKey turns into 64 bytes.
       licenseText = licenseText.substring(0, 97);
     }
     
     byte[] kb = decodeKey(licenseText);
     
     byte[] by2;
     
     try
     {
       Cipher cipher;
       // mode 2 is Cipher.DECRYPT_MODE
       (cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")).init(2, publicKey);
       

       // Any exception from the cipher, such as bad padding from data that doesn't match the key,
       // returns the trial text.
       by2 = cipher.doFinal(kb);
     } catch (Exception err) {
       return result;
     }
     
     String key2;
     // The marker must appear after index 4, so it comes after the product-name prefix checked
     // next.
     boolean hasLicensee = (key2 = new String(by2)).indexOf(" 4:") > 4;
     if (!key2.startsWith(productName)) {
       return result;
     }
     
     // If there is no marker, result stays the trial text even when the license text matched.
     if (hasLicensee) {
       result = key2.replace("4:", licensedTo);
     }
     
     // Only texts containing "/201" are checked for expiry; others are never treated as expired
     // here.
     if (key2.contains("/201")) {
        // The date is the text from the last space to the end.
        String expireDate = key2.substring(key2.lastIndexOf(" "));
       Date expire;
        try {
          expire = new Date(dateFormat.parse(expireDate).getTime());
        } catch (ParseException err) {
          // An unparseable date returns an empty string, not the trial text.
          return "";
        }
       
       LocalDate licenseExpire = LocalDate.fromDateFields(expire);
       // A date before today counts as expired; on the expiry day itself compareTo returns 0, so
       // the license still passes.
       if (licenseExpire.compareTo(new LocalDate()) < 0) {
         return "";
       }
     }
     
     return result;
   }
   


  // Each group of three base-41 digits encodes two bytes.
  private static byte[] decodeKey(String stringKey)
   {
     // Characters are taken in groups of three, and each group yields a high and a low byte.
     char[] keyChars = stringKey.toCharArray();
     // keyChars.length / 3 is integer division, so 97 characters size the array to 32*2 = 64
     // bytes; the last partial group still runs, but the guards below skip bytes outside the
     // array.
     byte[] rawKey = new byte[(int)Math.ceil(keyChars.length / 3) << 1];
     int index = 0;
     for (int i = 0; i < keyChars.length; i += 3) {
       int[] digits = new int[3];
       for (int j = 0; (j < 3) && (i + j < keyChars.length); j++) {
         int k;
         // Linear search for the character's index; a character not in the alphabet counts as
         // digit 0.
         for (k = 0; (k < base41Alphabet.length) && (keyChars[(i + j)] != base41Alphabet[k]); k++) {}
         digits[j] = (k >= base41Alphabet.length ? 0 : k);
       }
       // Example: "123" gives digits 1, 2, 3 and (1*41+2)*41+3 = 1766, stored as high byte 6 and
       // low byte 230, since 1766 = 6*256+230.
       long lv = (digits[0] * base41Alphabet.length + digits[1]) * base41Alphabet.length + digits[2];
       if (index < rawKey.length) {
         rawKey[index] = ((byte)(int)(lv / 256L));
       }
       if (index < rawKey.length - 1) {
         rawKey[(index + 1)] = ((byte)(int)(lv % 256L));
       }
       index += 2;
     }
     
     return rawKey;
   }
}
