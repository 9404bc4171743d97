/*
 * Every call to require throws UninitializedException; the cached provider is never set.
 */
package app.init;

public final class Holder
{
   private static Provider cached = null;
  
   public static Object require(String path) throws UninitializedException {
     throw new UninitializedException("uninitialized");
   }
}
