/*
 * Checks DigitalClockEasyWidgetProvider as the launcher and system drive it. Widgets are placed
 * through WidgetHost, broadcasts are sent to the provider component and delivered by idling the
 * main looper, and results are read back from the views that the shadow AppWidgetManager holds.
 * The time shown is fixed by moving the default time zone with setTime, which the service test
 * also calls. Static provider state, the LauncherMode field and the widget-running flag, carries
 * across tests, so tests set or reset it before relying on it.
 */
package com.sec.android.widgetapp.digitalclockeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DigitalClockEasyWidgetProviderTest {
   private final Context context = RuntimeEnvironment.getApplication();
   private final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
   private final AppWidgetManager awm = AppWidgetManager.getInstance(context);

   @Before
   public void setUp() {
      // LauncherMode is set by the ENTER_EASYLAUNCHER broadcast in easyModeDetection, so it is
      // cleared to keep later tests in the mode their settings give.
      DigitalClockEasyWidgetProvider.LauncherMode = false;
   }

   /** Sets the time of day that the widget reads, half a minute past hour:minute, through the default time zone. */
   static void setTime(int hour, int minute) {
      long day = 86400000L;
      // Takes the target time of day plus 30 s and subtracts the current UTC time of day. Adding a
      // day before the final % keeps the result between 0 and one day, since Java's % keeps a
      // negative sign. Example: UTC 10:00:00 is 36,000,000 ms and 9:05:30 is 32,730,000 ms, so
      // (32,730,000 − 36,000,000 + 86,400,000) % 86,400,000 = 83,130,000. That is a zone 23:05:30
      // ahead, whose local time is 9:05:30.
      long offset = ((hour * 60 + minute) * 60000L + 30000 - System.currentTimeMillis() % day + day) % day;
      TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
   }

   private String drawn(int id) {
      DigitalClockEasyWidgetProvider.updateClock(context, awm);
      return WidgetHost.shows(shadowOf(awm).getViewFor(id));
   }

   /** Sends a broadcast to the provider as the system does, naming the widget it concerns. */
   private void send(String action, int id) {
      // The explicit component sends the broadcast to the provider alone. Both the single id and
      // the id array are set, so a handler reading either extra finds the widget.
      context.sendBroadcast(new Intent(action).setComponent(WidgetHost.PROVIDER)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void placedWidgetsShowTheTimeAndStartTheService() {
      WidgetHost.setModes(context, true, false);
      setTime(9, 5);
      // Clears earlier starts so the start checked at the end comes from placing the widgets.
      app.clearStartedServices();
      for (int id : WidgetHost.place(context, 2)) {
         View widget = shadowOf(awm).getViewFor(id);
         assertEquals("9:05 AM", WidgetHost.shows(widget));
         // The colon is an image, so the check is on the resource its drawable was created from.
         assertEquals(R.drawable.easy_clock_dot,
               shadowOf(((android.widget.ImageView) widget.findViewById(R.id.clock_colon)).getDrawable()).getCreatedFromResId());
         assertEquals(",", widget.findViewById(R.id.clock_title).getContentDescription());
         assertEquals("Open clock", widget.findViewById(R.id.open_clock).getContentDescription());
      }
      assertEquals(DigitalClockEasyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
   }

   @Test
   public void tapOpensTheClockApp() {
      int id = WidgetHost.place(context, 1)[0];
      shadowOf(awm).getViewFor(id).findViewById(R.id.clock_layout).performClick();
      Intent started = app.getNextStartedActivity();
      assertEquals(Intent.ACTION_MAIN, started.getAction());
      assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
      assertEquals(new ComponentName("com.sec.android.app.clockpackage",
            "com.sec.android.app.clockpackage.ClockPackage"), started.getComponent());
      // assertEquals on the whole flag set means no other launch flag may be added.
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
   }

   @Test
   public void updateStartsTheServiceOnlyWhenItIsNotRunning() {
      WidgetHost.setModes(context, true, false);
      WidgetHost.place(context, 1);
      // WidgetHost.startService consumes the start that placing queued and lists the service as
      // running, so the UPDATE after it must not queue another.
      assertTrue(WidgetHost.startService(context) != null);
      send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 1);
      assertNull(app.getNextStartedService());
   }

   @Test
   public void hourRules() {
      WidgetHost.setModes(context, false, false);
      int id = WidgetHost.place(context, 1)[0];
      setTime(0, 7);
      // 12-hour rules: hour 0 shows as 12 AM, noon as 12 PM and 15 as 3 PM, with no leading zero.
      assertEquals("12:07 AM", drawn(id));
      setTime(12, 0);
      assertEquals("12:00 PM", drawn(id));
      setTime(15, 30);
      assertEquals("3:30 PM", drawn(id));
      WidgetHost.setModes(context, false, true);
      setTime(9, 5);
      // In 24-hour mode the hour has two digits and the marker text is empty, which gives the
      // trailing space, while the marker view itself stays visible.
      assertEquals("09:05 ", drawn(id));
      assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.ampm_text).getVisibility());
   }

   @Test
   public void languageRules() {
      WidgetHost.setModes(context, false, false);
      int id = WidgetHost.place(context, 1)[0];
      RuntimeEnvironment.setQualifiers("es");
      setTime(21, 0);
      assertEquals("9:00 p. m.", drawn(id));
      RuntimeEnvironment.setQualifiers("ja");
      setTime(0, 0);
      // Under the Japanese locale both midnight and noon show hour 0, told apart only by the
      // marker.
      assertEquals("0:00 午前", drawn(id));
      setTime(12, 0);
      assertEquals("0:00 午後", drawn(id));
   }

   @Test
   public void enabledStartsTheServiceInEasyModeOnly() {
      WidgetHost.setModes(context, false, false);
      // DISABLED is sent first so that the ENABLED below starts from a disabled provider. The
      // starts queued so far are then dropped.
      send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 1);
      app.clearStartedServices();
      send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 1);
      assertFalse(DigitalClockEasyWidgetProvider.getWidgetRunning());
      assertNull(app.getNextStartedService());
      WidgetHost.setModes(context, true, false);
      send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 1);
      assertTrue(DigitalClockEasyWidgetProvider.getWidgetRunning());
      assertEquals(DigitalClockEasyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
   }

   @Test
   public void easyModeDetection() {
      // With no easy_mode_switch setting the provider reports standard mode. WidgetHost.setModes
      // writes 0 for easy.
      assertFalse(DigitalClockEasyWidgetProvider.isEasyLauncher(context));
      WidgetHost.setModes(context, true, false);
      assertTrue(DigitalClockEasyWidgetProvider.isEasyLauncher(context));
      WidgetHost.setModes(context, false, false);
      assertFalse(DigitalClockEasyWidgetProvider.isEasyLauncher(context));
      context.sendBroadcast(new Intent("com.android.launcher.action.ENTER_EASYLAUNCHER").putExtra("easyMode", true));
      shadowOf(Looper.getMainLooper()).idle();
      // An ENTER_EASYLAUNCHER broadcast with easyMode true sets LauncherMode, and that alone makes
      // isEasyLauncher true although the setting still says standard.
      assertTrue(DigitalClockEasyWidgetProvider.LauncherMode);
      assertTrue(DigitalClockEasyWidgetProvider.isEasyLauncher(context));

      assertFalse(DigitalClockEasyWidgetProvider.isJapanSmartPhone());
      // isJapanSmartPhone reads ro.csc.country_code: unset and KR give false, jp gives true.
      ShadowSystemProperties.override("ro.csc.country_code", "jp");
      assertTrue(DigitalClockEasyWidgetProvider.isJapanSmartPhone());
      ShadowSystemProperties.override("ro.csc.country_code", "KR");
      assertFalse(DigitalClockEasyWidgetProvider.isJapanSmartPhone());
   }

   @Test
   public void modeBroadcastStartsTheServiceInEasyModeWithWidgetsOnly() {
      WidgetHost.setModes(context, true, false);
      send(DigitalClockEasyWidgetProvider.ACTION_EASY_MODE, 1);
      // With no widget bound, the mode broadcast queues no start.
      assertNull(app.getNextStartedService());
      WidgetHost.place(context, 1);
      app.clearStartedServices();
      send(DigitalClockEasyWidgetProvider.ACTION_EASY_MODE, 1);
      assertEquals(DigitalClockEasyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
   }

   @Test
   public void modeBroadcastInStandardModeStopsAndRemovesEachWidget() {
      WidgetHost.setModes(context, true, false);
      WidgetHost.place(context, 2);
      assertTrue(DigitalClockEasyWidgetProvider.getWidgetRunning());
      WidgetHost.setModes(context, false, false);
      send(DigitalClockEasyWidgetProvider.ACTION_EASY_MODE, 1);
      assertFalse(DigitalClockEasyWidgetProvider.getWidgetRunning());
      for (int i = 0; i < 3; i++) {
         // Exactly three stop requests are expected for the two placed widgets, and none after
         // them.
         assertEquals(DigitalClockEasyService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
      }
      assertNull(app.getNextStoppedService());
   }

   @Test
   public void removingWidgetsClearsTheFlagAndTheLastStopsTheService() {
      WidgetHost.setModes(context, true, false);
      // As on the phone, the host has already unbound the last widget when DELETED arrives.
      send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 1);
      assertTrue(DigitalClockEasyWidgetProvider.getWidgetRunning());
      send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 1);
      assertFalse(DigitalClockEasyWidgetProvider.getWidgetRunning());
      // DELETED only clears the flag; the stop comes with DISABLED.
      assertNull(app.getNextStoppedService());
      send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 1);
      assertEquals(DigitalClockEasyService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
   }
}
