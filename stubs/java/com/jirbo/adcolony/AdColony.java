// Stand-in for the AdColony SDK's core class (the SDK is not served by any registry): configure, the
// device and app fields the in-tree AdColony code reads (never null), the current activity, the ad
// manager, private files, pause/resume, V4VC listeners and logging. configure starts what the in-tree
// code expects started: the result handlers, StateManager, the AdManager, ReportingManager and
// Analytics.
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class AdColony
{
   static boolean configured;
   static Activity activity;
   static AdManager ad_manager;
   static ArrayList<AdColonyV4VCListener> v4vc_listeners = new ArrayList<AdColonyV4VCListener>();

   static boolean ads_disabled, is_tablet, skippable, vc_post_popup;
   static String device_id = "", custom_id = "";
   static String app_version = "", origin_store = "", available_stores = "";
   static String carrier_name = "", imei = "", android_id = "", language = "";

   static Handler on_vc_result_handler, on_vc_success_handler;
   static AdColonyURLListener url_listener;

   /** app_info: "version:V,store:S[,skippable]"; ids: the app id, then the zone ids. */
   public static void configure( Activity activity, String app_info, String... ids )
   {
      AdColony.activity = activity;
      skippable = false;
      for ( String item : app_info.split( "," ) )
      {
         if ( item.startsWith( "version:" ) ) app_version = item.substring( 8 );
         else if ( item.startsWith( "store:" ) ) origin_store = available_stores = item.substring( 6 );
         else if ( item.equals( "skippable" ) ) skippable = true;
      }

      int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
      is_tablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
      language = Locale.getDefault().getLanguage();
      android_id = text( Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID ) );
      TelephonyManager phone = (TelephonyManager) activity.getSystemService( Context.TELEPHONY_SERVICE );
      carrier_name = text( phone.getNetworkOperatorName() );
      try
      {
         imei = text( phone.getDeviceId() );
      }
      catch ( RuntimeException e )
      {
         imei = "";
      }

      on_vc_result_handler = new OnVCResultHandler();
      on_vc_success_handler = new OnVCSuccessHandler();
      StateManager.configure();
      ad_manager = new AdManager( activity );
      ad_manager.configure( ids );
      ReportingManager.configure();
      new Analytics().configure( app_version );
      configured = true;
   }

   static String text( String value )
   {
      return value == null ? "" : value;
   }

   public static boolean isConfigured()
   {
      return configured;
   }

   public static void setDeviceID( String id )
   {
      device_id = text( id );
   }

   static String getDeviceID()
   {
      return device_id;
   }

   static String getCustomID()
   {
      return custom_id;
   }

   public static boolean isTablet()
   {
      return is_tablet;
   }

   static Activity activity()
   {
      return activity;
   }

   static AdManager adManager()
   {
      return ad_manager;
   }

   public static void addV4VCListener( AdColonyV4VCListener listener )
   {
      v4vc_listeners.add( listener );
   }

   /** n: the confirmed V4VC impressions, 0 when the reward failed. */
   static void onV4VCResult( int n )
   {
      for ( AdColonyV4VCListener listener : v4vc_listeners )
         listener.onV4VCResult( n > 0, AdColonyVideoAd.vc_name, n * AdColonyVideoAd.vc_amount );
   }

   public static void pause()
   {
      if ( configured )
         Analytics.instance.updateActiveStatus( false );
   }

   public static void resume( Activity activity )
   {
      if ( !configured )
         return;
      AdColony.activity = activity;
      Analytics.instance.updateActiveStatus( true );
   }

   static InputStream openPrivateInputFile( String name ) throws IOException
   {
      return activity.openFileInput( name );
   }

   static FileOutputStream openPrivateOutputFile( String name ) throws IOException
   {
      return activity.openFileOutput( name, Context.MODE_PRIVATE );
   }

   static void logDebug( String message )
   {
      Log.d( "AdColony", message );
   }

   static void logInfo( String message )
   {
      Log.i( "AdColony", message );
   }

   static void logError( String message )
   {
      Log.e( "AdColony", message );
   }
}
