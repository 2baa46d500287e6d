/*
 * run() is a manual driver that applies the system properties, places widgets, runs the service,
 * delivers one TIME_TICK and prints each widget's state. The static helpers are shared with the
 * other tests. setModes writes the two settings that decide the mode, and place binds ids 1 to
 * count and then sends ENABLED and UPDATE. startService plays the system's side of service starts,
 * and shows reads a widget's text.
 */
package com.sec.android.widgetapp.digitalclockeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import java.time.Instant;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part, as the phone and its launcher play it, and no more: it places widgets of this
 * provider, starts the service that the provider asks for, delivers a minute tick and prints what
 * each widget shows and where a tap on it leads. Kept out of the default test run; README says how
 * to start it. Inputs: -Dwidgets=2 -Deasy=true -D24h=false -Dlang=en
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {
   /**
    * Names the provider by its full component, so broadcasts that set it reach only the provider.
    */
   static final ComponentName PROVIDER = new ComponentName(BuildConfig.APPLICATION_ID,
         DigitalClockEasyWidgetProvider.class.getName());

   @Test
   public void run() {
      Context context = RuntimeEnvironment.getApplication();
      RuntimeEnvironment.setQualifiers(System.getProperty("lang", "en"));
      setModes(context, Boolean.parseBoolean(System.getProperty("easy", "true")),
            Boolean.parseBoolean(System.getProperty("24h", "false")));
      // Moves the emulated clock to the present instant before anything is drawn.
      SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());

      int[] ids = place(context, Integer.getInteger("widgets", 2));
      ServiceController<DigitalClockEasyService> service = startService(context);
      System.out.println("service: " + (service == null ? "not started" : "running"));
      context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
      shadowOf(Looper.getMainLooper()).idle();
      for (int id : ids) {
         View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
         // The click comes before the print so that getNextStartedActivity returns the activity
         // this widget's tap asked for.
         widget.findViewById(R.id.clock_layout).performClick();
         System.out.println("widget " + id + ": " + shows(widget)
               + " | clock_title \"" + widget.findViewById(R.id.clock_title).getContentDescription()
               + "\" | open_clock \"" + widget.findViewById(R.id.open_clock).getContentDescription()
               + "\" | tap -> " + shadowOf((Application) context).getNextStartedActivity());
      }
   }

   static void setModes(Context context, boolean easy, boolean hour24) {
      // The switch is inverted: 0 means easy mode and 1 means standard.
      Settings.System.putInt(context.getContentResolver(), "easy_mode_switch", easy ? 0 : 1);
      Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, hour24 ? "24" : "12");
   }

   /** Places widgets the way the launcher does: binds their ids, then the system's broadcasts. */
   static int[] place(Context context, int count) {
      int[] ids = new int[count];
      for (int i = 0; i < count; i++) {
         // Ids run from 1 to count, so the first placed widget is always id 1, which other tests
         // read. Placing again rebinds the same ids.
         ids[i] = i + 1;
         shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(ids[i], PROVIDER);
      }
      // ENABLED carries no ids and comes before the single UPDATE that carries all of them.
      context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(PROVIDER));
      context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(PROVIDER)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
      shadowOf(Looper.getMainLooper()).idle();
      return ids;
   }

   /**
    * Does what the system does with the provider's start requests: creates the service once, hands
    * it each request and lists it as running.
    */
   static ServiceController<DigitalClockEasyService> startService(Context context) {
      ShadowApplication app = shadowOf((Application) context.getApplicationContext());
      ServiceController<DigitalClockEasyService> service = null;
      // Consumes every queued start request, so afterwards getNextStartedService returns null
      // until the provider asks again.
      for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
         if (service == null) {
            // Only the first request creates the service and makes ActivityManager list it as
            // running, which the provider's running-service check then sees.
            service = Robolectric.buildService(DigitalClockEasyService.class, intent).create();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = intent.getComponent();
            shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                  .setServices(Collections.singletonList(info));
         }
         // Every request, including the first, gets one startCommand with the same flags and start
         // id. Null is returned when nothing was queued.
         service.startCommand(0, 1);
      }
      return service;
   }

   /** What the widget shows: hour, colon, minutes and marker. */
   static String shows(View widget) {
      // For example, hour 9, minute 05 and marker AM give 9:05 AM; an empty marker leaves a
      // trailing space.
      return text(widget, R.id.clock_hour) + ":" + text(widget, R.id.clock_minute) + " "
            + text(widget, R.id.ampm_text);
   }

   static String text(View widget, int id) {
      return ((TextView) widget.findViewById(id)).getText().toString();
   }
}
