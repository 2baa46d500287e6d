/*
 * Pins how SharedManager keeps the list of widget ids for the application context between calls.
 * It uses only the add, remove, set and get methods and the stored length.
 */
package com.sec.android.widgetapp.digitalclockeasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedManagerTest {
   private final Context context = RuntimeEnvironment.getApplication();

   private void add(int... ids) {
      for (int id : ids) {
         SharedManager.addWidgetIds(context, id);
      }
   }

   @Test
   public void storesWidgetIds() {
      // Adding 5, 7, 7, 5, 0 keeps 5, 7, 5, 0: the repeated 7 is dropped while the later 5 is
      // kept.
      add(5, 7, 7, 5, 0);
      assertArrayEquals(new int[] {5, 7, 5, 0}, SharedManager.getPrefIDs(context));
      SharedManager.removeWidgetIds(context, 7);
      assertArrayEquals(new int[] {5, 5, 0}, SharedManager.getPrefIDs(context));
      SharedManager.setPrefIDs(context, new int[] {8, 9, 10, 11});
      // Setting four ids reads back only the first three.
      assertArrayEquals(new int[] {8, 9, 10}, SharedManager.getPrefIDs(context));
      SharedManager.removeAllWidgetIds(context);
      assertArrayEquals(new int[0], SharedManager.getPrefIDs(context));
      add(0);
      // After removeAllWidgetIds, adding 0 reads back no ids, and setting the length to 4 alone
      // still yields none.
      assertArrayEquals(new int[0], SharedManager.getPrefIDs(context));
      SharedManager.setPrefIDLength(context, 4);
      assertEquals(4, SharedManager.getPrefIDLength(context));
      assertArrayEquals(new int[0], SharedManager.getPrefIDs(context));
   }

   @Test
   public void removingAnIdThatIsNotStoredChangesNothing() {
      add(5);
      SharedManager.removeWidgetIds(context, 9);
      assertArrayEquals(new int[] {5}, SharedManager.getPrefIDs(context));
      SharedManager.removeWidgetIds(context, 5);
      // Removing an id that is absent, whether 9 or the second 5, leaves the list as it was.
      SharedManager.removeWidgetIds(context, 5);
      assertArrayEquals(new int[0], SharedManager.getPrefIDs(context));
   }
}
