/*
 * Draws a large digital clock into every instance of this app widget through RemoteViews, and
 * keeps DigitalClockEasyService running while the device is in easy mode or its country code is
 * JP. Easy mode comes from two sources: the static LauncherMode, set from the launcher broadcast's
 * "easyMode" extra, and the easy_mode_switch system setting. The static mbWidgetRunning flag is
 * the state shared with the service, which reads it on destroy to decide whether to start itself
 * again. The flag is set in onEnabled and cleared in onDisabled, in onDeleted once no instance
 * remains, and in onReceive when the mode check fails. updateClock is the one drawing entry point
 * and is called both from here and from the service.
 */
package com.sec.android.widgetapp.digitalclockeasy;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.secutil.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DigitalClockEasyWidgetProvider extends AppWidgetProvider {
   private static final String TAG = "DigitalClockEasyAppWidget";
   /**
    * Static, so it lasts only as long as the process; a fresh process starts with false until
    * onEnabled runs again.
    */
   private static boolean mbWidgetRunning = false;
   private static final String ACTION_EASY_LAUNCHER = "com.android.launcher.action.ENTER_EASYLAUNCHER";
   public static String description = null;
   public static final String ACTION_EASY_MODE = "com.android.launcher.action.EASY_MODE_CHANGE";
   /**
    * Only onReceive writes it, from the launcher broadcast. While true it overrides the system
    * setting, and a later broadcast without the extra resets it to false.
    */
   public static boolean LauncherMode = false;

   public DigitalClockEasyWidgetProvider() {
   }
   @Override
   public void onEnabled(Context context) {
      super.onEnabled(context);
		if (isEasyLauncher(context) || isJapanSmartPhone()) {
         mbWidgetRunning = true;
         Intent widgetService = new Intent(context, DigitalClockEasyService.class);
         context.startService(widgetService);
      }
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
   	// Redraws every instance of the provider, not just the IDs passed in.
   	updateClock(context, AppWidgetManager.getInstance(context));
      // Starting the service again is skipped when it already appears among running services.
      if(!isDigitalClockWidgetServiceRunning(context)) {
         Intent intent = new Intent(context, DigitalClockEasyService.class);
         context.startService(intent);
      }
   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds) {
      super.onDeleted(context, appWidgetIds);
      Log.secD(TAG, "onDeleted : "+appWidgetIds);
      // The flag is cleared only once no widget of this provider remains.
      int[] widgetIDs = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, DigitalClockEasyWidgetProvider.class));
      if (widgetIDs == null || widgetIDs.length == 0) {
         mbWidgetRunning = false;
      }
   }

   @Override
   public void onDisabled(Context context) {
      super.onDisabled(context);
      mbWidgetRunning = false;
      Intent widgetService = new Intent(context, DigitalClockEasyService.class);
      context.stopService(widgetService);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      if (intent != null && intent.getAction() != null) {
         AppWidgetManager awm = AppWidgetManager.getInstance(context);
         int[] widgetIDs = awm.getAppWidgetIds(new ComponentName(context, DigitalClockEasyWidgetProvider.class));
         Log.secD(TAG, "intent : "+intent);
		   // LauncherMode is updated before the mode check below, so the same broadcast that
		   // switches modes also decides the branch taken.
		   if (intent.getAction().equals(ACTION_EASY_LAUNCHER)) {
			   LauncherMode = intent.getBooleanExtra("easyMode", false);
			   Log.secD(TAG, "EasyLauncher : " + LauncherMode);
		   }
		   if (isEasyLauncher(context) || isJapanSmartPhone()) {
            Log.secD(TAG, "This is Easymode : "+mbWidgetRunning);
            // The service is started only if at least one instance exists.
            if (widgetIDs != null && widgetIDs.length != 0) {
               if(!isDigitalClockWidgetServiceRunning(context)) {
                  Intent widgetService = new Intent(context, DigitalClockEasyService.class);
                  context.startService(widgetService);
               }
            }
         } else {
            Log.secD(TAG, "change to standard mode, mbWidgetRunning : "+mbWidgetRunning);
            // The flag is cleared before stopService so the service's onDestroy sees false and
            // does not start itself again.
            mbWidgetRunning = false;
            Intent widgetService = new Intent(context, DigitalClockEasyService.class);
            context.stopService(widgetService);
            // Each instance ID gets its own onDeleted and onDisabled call, so with two instances
            // onDisabled runs twice and stops the service twice.
            for(int i = 0; i < widgetIDs.length; i++){
               onDeleted(context, new int[] {widgetIDs[i]});
               onDisabled(context);
            }
         }
         // Passes every broadcast with an action on to AppWidgetProvider, which dispatches the
         // standard widget actions to onUpdate, onDeleted and the others after the mode handling
         // above.
         super.onReceive(context,intent);
      }
   }

   public static boolean getWidgetRunning(){
      return mbWidgetRunning;
   }

	/**
	 * Returns true when LauncherMode is set. Otherwise it reads the setting with a default of 1,
	 * so a missing setting counts as off, and only the exact value 0 gives true.
	 */
	public static boolean isEasyLauncher(Context context) {
		boolean easyModeSwitch;

		if (LauncherMode)
			easyModeSwitch = true;
		else {
			// a switch value of 0 means easy mode is on
			if (Settings.System.getInt(context.getContentResolver(),
					"easy_mode_switch", 1) == 0) {
				easyModeSwitch = true;
			} else {
				easyModeSwitch = false;
			}
		}
		if (easyModeSwitch)
			Log.secD(TAG, "EasyMode: true");
		else
			Log.secD(TAG, "EasyMode: false");
		return easyModeSwitch;
	}

	public static boolean isJapanSmartPhone() {
		// The comparison ignores case, so "jp" also matches; calling equalsIgnoreCase on the
		// literal means a null property yields false.
		return "JP".equalsIgnoreCase(SystemProperties.get("ro.csc.country_code"));
	}

   private static void updateWidget(AppWidgetManager aw, int[] widgetIds, RemoteViews views) {
      if (aw != null && widgetIds != null) {
         for (int i = 0; i < widgetIds.length; ++i) {
            int widgetId = widgetIds[i];
            aw.updateAppWidget(widgetId, views);
         }
      }
   }

   /**
    * Finds the instances by package name plus this class and builds a fresh RemoteViews for each;
    * with no instances it draws nothing.
    */
   public static void updateClock(Context context, AppWidgetManager aw) {
      ComponentName thisWidget = new ComponentName(context.getPackageName(), DigitalClockEasyWidgetProvider.class.getName());
      int widgetIds[] = aw.getAppWidgetIds(thisWidget);
      for(int i = 0; i < widgetIds.length; i++){
         updateViews(context, aw, widgetIds[i]);
      }   
   }

   private static void updateViews(Context context, AppWidgetManager aw, int widgetId) {	
      // The time is read once, so hour, minute and AM/PM all come from the same instant even if a
      // minute boundary passes while drawing.
      Date date =  new Date( System.currentTimeMillis() );
      Locale mLocale = context.getResources().getConfiguration().locale;
      String lancode = mLocale.getLanguage();
      boolean b24HourFormat = DateFormat.is24HourFormat(context);

      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

      drawHour(context, views, date, b24HourFormat);
      drawColon(context, views);
      drawMinute(context, views, date, lancode);
      // drawAmPm runs after drawHour, so the AM/PM visibility it sets replaces the GONE that
      // drawHour sets in 24-hour mode.
      drawAmPm(context, views, date, lancode, b24HourFormat);
      views.setViewVisibility(R.id.clock_title,View.VISIBLE);
      views.setContentDescription(R.id.clock_title, ",");
      views.setViewVisibility(R.id.open_clock,View.VISIBLE);
      views.setContentDescription(R.id.open_clock, context.getResources().getString(R.string.open_clock));

		// Clock
		Intent clockIntent = new Intent(Intent.ACTION_MAIN);
		clockIntent.setComponent(new ComponentName("com.sec.android.app.clockpackage",
				"com.sec.android.app.clockpackage.ClockPackage"));
      clockIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // NEW_TASK is needed because the PendingIntent starts an activity from outside any activity
      // context; tapping the clock opens the named clock app's launcher activity.
      clockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      views.setOnClickPendingIntent(R.id.clock_layout, PendingIntent.getActivity(context, 0, clockIntent, 0));
      if(aw !=null) {
         aw.updateAppWidget(widgetId, views);
      }
   }
   private static int getClockNumberResourceId(int number) {
      return R.drawable.easy_clock_0 + number;
   }

   /**
    * Splits the hour into tens and units digits. In 24-hour mode both are shown, so 9 gives "09".
    * In 12-hour mode the tens digit is dropped when it is zero, so 11 gives "11", 15 gives "3",
    * and 0 or 12 gives "12", or "0" when the default locale's language is Japanese.
    */
   private static void drawHour(Context context, RemoteViews views, Date date, boolean b24HourFormat) {
      int hour = date.getHours();
      if(views!=null) {
         int hh1, hh2;

         if(b24HourFormat) {
            hh1 = (hour)/10;
            hh2 = (hour)%10;
            views.setViewVisibility(R.id.ampm_text,View.GONE);
         } else {
            if (hour == 0 || hour == 12) {
               Locale locale = Locale.getDefault();
               String str = locale.getLanguage();
               if(str.equals(Locale.JAPAN.getLanguage())) {
                  hh1 = hh2 = 0; //0:00
               } else {
                  hh1 = 1; hh2 = 2; //12:00
               }
            } else if(hour > 0 && hour < 12) {
               hh1 = (hour)/10;
               hh2 = (hour)%10;
            }
            else {
               // Afternoon hours 13 to 23 map to 1 to 11; for example 23 becomes 11 and is split
               // into 1 and 1.
               hh1 = (hour-12)/10;
               hh2 = (hour-12)%10;}
         }
         String hourstr;

         if (b24HourFormat) {
            hourstr = String.format("%d", hh1) + String.format("%d", hh2);
         } else {
            if(hh1==0) {
               hourstr = String.format("%d", hh2);
            }else {
               hourstr = String.format("%d", hh1) + String.format("%d", hh2);
            }
         }
         views.setTextViewText(R.id.clock_hour,hourstr);
      }
   }

   private static void drawColon(Context context, RemoteViews views) {
      views.setImageViewResource(R.id.clock_colon , R.drawable.easy_clock_dot);
   }

   /**
    * Always two digits, so minute 7 gives "07".
    */
   private static void drawMinute(Context context, RemoteViews views, Date date, String lancode) {
      int minute = date.getMinutes();
      int mm1 = minute/10;
      int mm2 = minute%10;
      String minuteStr = String.format("%d", mm1) + String.format("%d", mm2);
      views.setTextViewText(R.id.clock_minute, minuteStr);
   }

   /**
    * In 24-hour mode the label stays visible but empty. Otherwise hours below 12 count as AM. The
    * DateFormatSymbols text is replaced by whichever language branch follows: zh, es, ja and ar
    * use the app's am and pm string resources, and other languages use the SimpleDateFormat "aaaa"
    * pattern in the default locale, so 14:00 under "en" shows "PM".
    */
   private static void drawAmPm(Context context, RemoteViews views, Date date, String lancode, boolean b24HourFormat) {
      boolean bAm;
      if (b24HourFormat) {
         views.setViewVisibility(R.id.ampm_text,View.VISIBLE);
         views.setTextViewText(R.id.ampm_text, "");
      }else {
         views.setViewVisibility(R.id.ampm_text,View.VISIBLE);
         if(date.getHours()<0||date.getHours()>=12)
            bAm = false;
         else
            bAm = true;
         DateFormatSymbols mDateFormatSymbol = new DateFormatSymbols();
         String[] mAmPmStrings = mDateFormatSymbol.getAmPmStrings();
         SimpleDateFormat sdf;
         if(bAm)
            views.setTextViewText(R.id.ampm_text,mAmPmStrings[0]);
         else
            views.setTextViewText(R.id.ampm_text,mAmPmStrings[1]);
         if("zh".equals(lancode) || "es".equals(lancode) ||"ja".equals(lancode) || "ar".equals(lancode)) {
            views.setViewVisibility(R.id.ampm_text, View.VISIBLE);
            if(bAm)
               views.setTextViewText(R.id.ampm_text, context.getResources().getString(R.string.am));
            else
               views.setTextViewText(R.id.ampm_text, context.getResources().getString(R.string.pm));
         }else {
            views.setViewVisibility(R.id.ampm_text, View.VISIBLE);
            sdf = new SimpleDateFormat("aaaa");
            views.setTextViewText(R.id.ampm_text, sdf.format(date));
         }
      }
   }

   private static void setDescription(Context context, RemoteViews v, Date date, boolean is24Hour, String lancode) { 
      SimpleDateFormat sdf;
      context.getResources().getString(R.string.digital_date);
      String readDescription;
      if ("ko".equals(lancode)) {
         if (is24Hour){
            sdf = new SimpleDateFormat("kk:mm");
            readDescription = sdf.format(date);
         }else {
            sdf = new SimpleDateFormat("aaa KK:mm");
            readDescription = sdf.format(date);
         }
      }else {
         if (is24Hour){
            sdf = new SimpleDateFormat("kk mm");
            readDescription = sdf.format(date);
         }else {
            sdf = new SimpleDateFormat("KK mm aaa");
            readDescription = sdf.format(date);
         }
      }
      v.setContentDescription( R.id.parent , readDescription);
   }

   /**
    * Asks for up to 100 running services and matches this service's fully qualified class name. A
    * null list, or no match within those 100, gives false.
    */
   private boolean isDigitalClockWidgetServiceRunning(Context context) {
      int MAX_NUM = 100;
      boolean foundResult = false;

      ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningServiceInfo> service_list = manager.getRunningServices(MAX_NUM);
      if(service_list == null)
         return foundResult;
      for(ActivityManager.RunningServiceInfo serviceInfo : service_list) {
         if(serviceInfo.service.getClassName().equals("com.sec.android.widgetapp.digitalclockeasy.DigitalClockEasyService")) {
            foundResult = true;
            break;
         }
      }
      return foundResult;
   }
}
