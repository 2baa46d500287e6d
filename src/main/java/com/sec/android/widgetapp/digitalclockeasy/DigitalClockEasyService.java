/*
 * Keeps this app's clock widgets current by running as a sticky started service with a receiver it
 * registers at run time for time, screen, locale, configuration, home-resume and launcher
 * broadcasts. Creating the service and each matching broadcast both call the provider's static
 * updateClock, but the receiver redraws only while the provider's easy-launcher or JP check
 * passes. On destroy the service starts itself again while the provider's static running flag is
 * set, so the provider must clear that flag before calling stopService, as onDisabled does.
 */
package com.sec.android.widgetapp.digitalclockeasy;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.secutil.Log;

public class DigitalClockEasyService extends Service {
   static final String START = "digitalclockeasy.action.startservice";
   static final String STOP = "digitalclockeasy.action.stopservice";
   private final static String TAG = "DigitalClockEasyAppWidgetService";
   private static final String ACTION_ENTER_LAUNCHER = "com.android.launcher.action.ENTER_EASYLAUNCHER";
   private static final String ACTION_HOME_RESUME = "sec.android.intent.action.HOME_RESUME";

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_TIME_TICK);
      filter.addAction(Intent.ACTION_TIME_CHANGED);
      filter.addAction(ACTION_HOME_RESUME);
      filter.addAction(Intent.ACTION_LOCALE_CHANGED);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
	   filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	   filter.addAction(ACTION_ENTER_LAUNCHER);
	   registerReceiver(mReceiver, filter);
	   Context context = getApplicationContext();
	   // Draws once right away so the widgets do not wait up to a minute for the first time tick.
	   DigitalClockEasyWidgetProvider.updateClock(context, AppWidgetManager.getInstance(context));
  }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.secD(TAG, "onStartCommand intent = "+intent);
      // When the system recreates a START_STICKY service it passes a null intent, and this branch
      // then issues an explicit start for the same class.
      if(intent == null) {
         Intent myIntent = new Intent(this, DigitalClockEasyService.class);
         startService(myIntent);
      }
      return Service.START_STICKY;
   }

   @Override
   public void onDestroy() {
      // The receiver is unregistered before the restart check, so it is released on both the
      // restart path and the normal path.
      unregisterReceiver(mReceiver);
      // The flag is cleared by the provider in onDisabled and in standard mode before it calls
      // stopService, and those are the cases where this check lets the service end.
      if (DigitalClockEasyWidgetProvider.getWidgetRunning()){
         Log.secD(TAG, "onDestroy : The widget is alive. service will be reStarted!!!");
         Intent intent = new Intent(this, DigitalClockEasyService.class);
         startService(intent);
         return ;
      }
      Log.secD(TAG, "onDestroy : End");
      super.onDestroy();
   }
   private BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override   
    public void onReceive(Context context, Intent intent) {
       if (intent != null) {
          String action = intent.getAction();
          // The action list matches every action added to the filter in onCreate, so only the mode
          // check decides whether a broadcast redraws; outside easy mode, and off JP devices,
          // nothing is drawn.
          if ((DigitalClockEasyWidgetProvider.isEasyLauncher(context) || DigitalClockEasyWidgetProvider.isJapanSmartPhone()) && (
             action.equals(Intent.ACTION_TIME_CHANGED)
             || action.equals(Intent.ACTION_TIME_TICK)
             || action.equals(Intent.ACTION_SCREEN_ON)
             || action.equals(Intent.ACTION_CONFIGURATION_CHANGED)
             || action.equals(ACTION_HOME_RESUME)
             || action.equals(Intent.ACTION_LOCALE_CHANGED)
             || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
             || action.equals(ACTION_ENTER_LAUNCHER))) {
                DigitalClockEasyWidgetProvider.updateClock(context, AppWidgetManager.getInstance(context));
          }
       }
    }
   };
}
