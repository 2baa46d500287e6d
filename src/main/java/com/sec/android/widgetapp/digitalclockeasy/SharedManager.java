/*
 * Stores a list of widget IDs in a private SharedPreferences file as a count under
 * DigitalClockWidgetID_Length plus one int per entry under DigitalClockWidgetIDs1 through
 * DigitalClockWidgetIDsN, numbered from 1. addWidgetIds appends, removeWidgetIds removes an entry
 * and closes the gap, removeAllWidgetIds clears the list, and getPrefIDs reads it back in order.
 * setPrefIDLength and getPrefIDLength keep their count in a second preferences file named after
 * the count key, separate from the count used by the other methods.
 */
package com.sec.android.widgetapp.digitalclockeasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.secutil.Log;

class SharedManager
{
   private static final String TAG = "SharedManager";
   private static final String Shared_DCIDs = "DigitalClockWidgetIDs";
   private static final String Shared_ID_Length = "DigitalClockWidgetID_Length";
   /**
    * Writes entry i+1 for each array element, so {5, 9} goes to keys 1 and 2. The count is left
    * unchanged, so getPrefIDs returns only as many entries as the stored count allows.
    */
   static void setPrefIDs(Context context, int[] DCIDs) {
      final SharedPreferences pref = context.getSharedPreferences(Shared_DCIDs, Context.MODE_PRIVATE);
      final SharedPreferences.Editor ed = pref.edit();

      for(int i = 0;i < DCIDs.length; i++){
         ed.putInt(Shared_DCIDs+(i+1), DCIDs[i]);
      }    
      ed.commit();
   }
   static int[] getPrefIDs(Context context) {
      final SharedPreferences pref = context.getSharedPreferences(Shared_DCIDs, Context.MODE_PRIVATE);
      // A missing count gives an empty array, and a missing entry reads as 0.
      final int length = pref.getInt(Shared_ID_Length, 0);
      int[] WidgetId = new int[length];
      for(int i = 0;i < length; i++){
         WidgetId[i] =  pref.getInt(Shared_DCIDs+(i+1), 0);
      }    
      return WidgetId;
   }

   static void addWidgetIds(Context context, int id) {
      Log.secD(TAG, "addWidgetIds() : "+id);
      SharedPreferences pref = context.getSharedPreferences(Shared_DCIDs, Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = pref.edit();
      int length = pref.getInt(Shared_ID_Length, 0) + 1;

      // Appends only when the ID differs from the current last entry, so repeating the same add
      // does nothing. Only the last entry is checked: with [5, 9], adding 9 is skipped but adding
      // 5 becomes entry 3. With an empty list the key ending in 0 is absent and reads as 0, so an
      // ID of 0 is not stored.
      if (id != pref.getInt(Shared_DCIDs+(length-1), 0)) {
         ed.putInt(Shared_ID_Length, length);
         ed.putInt(Shared_DCIDs+length, id);
         ed.commit();
      }
   }

   static void removeWidgetIds(Context context, int id) {
      Log.secD(TAG, "removeWidgetIds() : "+id);
      SharedPreferences pref = context.getSharedPreferences(Shared_DCIDs, Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = pref.edit();

      // Nothing happens when no count has been stored.
      if(pref.contains(Shared_ID_Length)) {
         int length = pref.getInt(Shared_ID_Length, 0);
         int[] WidgetId = new int[length];
         int[] tmpWidgetId = new int[length];
         int tmp = 0;
         int widgetPosition = -1;

         // Copies every non-matching entry, in order, into tmpWidgetId; for [5, 9, 7], removing 9
         // leaves [5, 7].
         for(int i = 0;i < length; i++){
            WidgetId[i] =  pref.getInt(Shared_DCIDs+(i+1), 0);
            if(WidgetId[i] == id){
               widgetPosition = i;
            }else{
               tmpWidgetId[tmp] = WidgetId[i];
               tmp++;
            }
         }
         // When the ID is found, the count drops by one, the kept entries are rewritten from key
         // 1, and the now unused last key is removed; when it is not found nothing is written.
         if(widgetPosition != -1) {
            ed.putInt(Shared_ID_Length, (length-1));
            for(int i = 0;i < length-1; i++){
               ed.putInt(Shared_DCIDs+(i+1), tmpWidgetId[i]);
            }
            ed.remove(Shared_DCIDs+(length));
            ed.commit();
         }
      }
   }

   /**
    * Removes entry keys 1 through the stored count, then the count itself, in a single commit.
    */
   static void removeAllWidgetIds(Context context) {
      SharedPreferences pref = context.getSharedPreferences(Shared_DCIDs, Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = pref.edit();

      int length = pref.getInt(Shared_ID_Length, 0);

      for(int i = 0; i < length; i++) {
         ed.remove(Shared_DCIDs+(i+1));
      }
      ed.remove(Shared_ID_Length);
      ed.commit();
   }

   static void setPrefIDLength(Context context, int id_length) {
      final SharedPreferences pref = context.getSharedPreferences(Shared_ID_Length, Context.MODE_PRIVATE);
      final SharedPreferences.Editor ed = pref.edit();
      ed.putInt(Shared_ID_Length, id_length);
      ed.commit();
   }

   static int getPrefIDLength(Context context) {
      final SharedPreferences pref = context.getSharedPreferences(Shared_ID_Length, Context.MODE_PRIVATE);
      return pref.getInt(Shared_ID_Length, 0);
   }
}
