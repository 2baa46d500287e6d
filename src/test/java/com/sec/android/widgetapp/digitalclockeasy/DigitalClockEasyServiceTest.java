/*
 * Drives DigitalClockEasyService under Robolectric. It fixes the clock with
 * DigitalClockEasyWidgetProviderTest.setTime and uses WidgetHost for the mode settings, for
 * binding and for reading widget 1. Broadcasts reach receivers only once the main looper is idled,
 * so each check idles first. The tests pin when the service registers its receiver, when it
 * redraws, what onStartCommand returns and when the service asks to be started again.
 */
package com.sec.android.widgetapp.digitalclockeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DigitalClockEasyServiceTest {
   /**
    * Every action the service's receiver must listen for. listening() checks that the filter holds
    * each one, and the redraw test sends them in this order, one minute apart.
    */
   private static final String[] ACTIONS = {Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED,
         "sec.android.intent.action.HOME_RESUME", Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_SCREEN_ON,
         Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
         "com.android.launcher.action.ENTER_EASYLAUNCHER"};
   private final Context context = RuntimeEnvironment.getApplication();
   private final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
   private final ServiceController<DigitalClockEasyService> controller =
         Robolectric.buildService(DigitalClockEasyService.class);

   @Before
   public void setUp() {
      // LauncherMode is static and can be set by an ENTER_EASYLAUNCHER broadcast, so it is reset
      // before each test to leave easy mode decided by the settings alone.
      DigitalClockEasyWidgetProvider.LauncherMode = false;
   }

   /**
    * Without the looper idle the broadcast stays queued and the old text would be read.
    */
   private String tick(int hour, int minute, String action) {
      DigitalClockEasyWidgetProviderTest.setTime(hour, minute);
      context.sendBroadcast(new Intent(action));
      shadowOf(Looper.getMainLooper()).idle();
      return WidgetHost.shows(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(1));
   }

   /**
    * Finds the receiver whose class is nested in DigitalClockEasyService and fails if its filter
    * lacks any of ACTIONS. False means no such receiver is registered.
    */
   private boolean listening() {
      for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
         if (wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == DigitalClockEasyService.class) {
            IntentFilter filter = wrapper.getIntentFilter();
            for (String action : ACTIONS) {
               assertTrue(action, filter.hasAction(action));
            }
            return true;
         }
      }
      return false;
   }

   @Test
   public void redrawsOnCreateAndOnEachBroadcastInEasyModeOnly() {
      WidgetHost.setModes(context, true, false);
      // Binding without the provider's broadcasts leaves the drawing of widget 1 to the service
      // alone.
      shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(1, WidgetHost.PROVIDER);
      DigitalClockEasyWidgetProviderTest.setTime(9, 5);
      controller.create();
      assertTrue(listening());
      assertEquals("9:05 AM", WidgetHost.shows(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(1)));
      int minute = 6;
      for (String action : ACTIONS) {
         // minute runs from 6 to 13 over the eight actions, so each broadcast must redraw with the
         // new minute; for example, TIME_TICK at 9:06 must show 9:06 AM.
         assertEquals(action, "9:" + (minute < 10 ? "0" : "") + minute + " AM", tick(9, minute++, action));
      }
      WidgetHost.setModes(context, false, false);
      // In standard mode the tick at 9:30 brings no redraw, so the widget keeps 9:13 AM from the
      // last easy-mode broadcast.
      assertEquals("9:13 AM", tick(9, 30, Intent.ACTION_TIME_TICK));
   }

   @Test
   public void startCommandIsStickyAndRestartsOnNullIntent() {
      DigitalClockEasyService service = controller.create().get();
      assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
      assertNull(app.getNextStartedService());
      // A null intent, as the system passes on a sticky restart, makes the service queue a start
      // of itself.
      assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
      assertEquals(DigitalClockEasyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
   }

   @Test
   public void destroyUnregistersAndRestartsWhileTheWidgetRuns() {
      WidgetHost.setModes(context, true, false);
      new DigitalClockEasyWidgetProvider().onEnabled(context);
      // Drops the start that onEnabled queued, so the next started service seen is the one asked
      // for during destroy.
      app.clearStartedServices();
      controller.create().destroy();
      assertFalse(listening());
      assertEquals(DigitalClockEasyService.class.getName(), app.getNextStartedService().getComponent().getClassName());

      new DigitalClockEasyWidgetProvider().onDisabled(context);
      // A fresh service is built because the first controller is already destroyed. With the
      // widget flag cleared by onDisabled, destroying this one queues no restart.
      Robolectric.buildService(DigitalClockEasyService.class).create().destroy();
      assertFalse(listening());
      assertNull(app.getNextStartedService());
   }
}
