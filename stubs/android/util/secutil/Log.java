/*
 * Stand-in for the device framework's log class, which no package registry serves. Only the
 * member this project calls is here; it hands on to android.util.Log.
 */
package android.util.secutil;

public final class Log {
   public static int secD(String tag, String msg) {
      return android.util.Log.d(tag, msg);
   }
}
