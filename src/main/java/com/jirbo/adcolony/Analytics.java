/*
 * Tracks user sessions and reports them. configure loads or creates the persisted properties,
 * fills in device and app fields, and starts a background monitor thread. The monitor requests an
 * ad refresh whenever ten minutes pass since the last one, and when the host activity is finishing
 * it flushes reporting and ends the session. updateActiveStatus switches between active and
 * inactive: on start it clears play counts after a long gap, and on finish it adds the session's
 * length to the counters and posts the properties as JSON on a new thread. Property changes are
 * guarded by this object's lock, which the submission thread also takes.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Build;

class Analytics 
{
   boolean active;
   long    start_time_ms;

   JSON.JSObject properties;

   /**
    * The most recently built instance; each constructor call overwrites it.
    */
   static Analytics instance;
   
   /**
    * Ten minutes between automatic refreshes.
    */
   static final long AUTOREFRESH_INTERVAL_MS = 600000;
   
   MonitorThread update_thread;
   
   Analytics()
   {
      instance = this;
   }
   
   public void configure(String version)
   {
      // Loaded only on the first configure; a missing or unreadable file gives an empty property
      // set.
      if ( properties == null )
      {
         try{
            properties = JSON.load( "analytics.properties" );
         }
         catch( Exception e ) {}
         if ( properties == null )
            properties = new JSON.JSObject();
      }

      // Existing counters and the session list are kept, so they add up across launches; only a
      // successful submission clears the list.
      if ( !properties.contains("d_session_times") )
         properties.set( "d_session_times", new JSON.JSArray() );
      
      // Device and app fields are overwritten on every configure.
      properties.set( "device_os", Build.VERSION.RELEASE );
      properties.set( "appver", version );
      properties.set( "device_id", AdColony.getDeviceID() );
      properties.set( "imei", AdColony.imei );
      properties.set( "android_id", AdColony.android_id );
      properties.set( "custom_id", AdColony.getCustomID() );
      properties.set( "device_type", Build.MODEL );
      properties.set( "app_id", AdColony.adManager().app_id );

      if ( !properties.contains("d_plays") )
         properties.set( "d_plays", 0L );

      if ( !properties.contains("d_time") )
         properties.set( "d_time", 0L );

      // A repeated configure logs an error but carries on, restarting the session clock.
      if ( active )
         AdColony.logError( "Activity monitor restarted." );
      
      active = true;
      start_time_ms = System.currentTimeMillis();
      AdColony.logDebug( "Activity monitor started." );
  
      // The old monitor is stopped only by its flag and exits at its next check, so two threads
      // can briefly overlap.
      if ( update_thread != null )
         update_thread.terminate = true;
      
      update_thread = new MonitorThread();
      new Thread( update_thread ).start();
   }
   
   void saveProperties()
   {
      try
      {
         properties.save( "analytics.properties" );
      }
      catch ( Exception e )
      {
         AdColony.logError( "Failed to save analytics.properties" );
      }
   }
   
   class MonitorThread implements Runnable
   {
      volatile boolean terminate = false;
      
      public void run()
      {
         // Waits one second, requests one refresh unless stopped or finishing, then polls once a
         // second.
         Activity activity = AdColony.activity();
         try{
            Thread.sleep( 1000 );
         }
         catch( InterruptedException e ) {}
         
         if ( !terminate && !activity.isFinishing() )
            AdColony.adManager().startRefresh();

         for ( ;; )
         {
            try{
               Thread.sleep( 1000 );
            }
            catch ( InterruptedException e ) {}
            if ( terminate )
               return;
            // On finishing, it flushes reports, unloads state and ends the session, which records
            // and submits it, and then the thread exits.
            if ( activity.isFinishing() )
            {
               ReportingManager.flush();
               StateManager.unload();
               updateActiveStatus( false );
               return;
            }
            // Refreshes when more than AUTOREFRESH_INTERVAL_MS has passed since the manager's last
            // refresh, for example 600001 ms after it.
            if ( System.currentTimeMillis() - AdManager.last_refresh_time_ms > AUTOREFRESH_INTERVAL_MS )
               AdColony.adManager().startRefresh();
         }
      }
   }
   
   void updateActiveStatus(boolean new_active)
   {
      AdManager.VideoZoneInfo zone_info = AdColony.adManager().findVideoZoneInfo();
      // The default zone's id, or an empty string, is the key for the last-session time.
      String zone = "";
      if ( zone_info != null )
         zone = zone_info.zone();
      
      String json = null;
      synchronized( this )
      {
         // Urgent reports are sent on every activation call, even when the state is already
         // active.
         if ( new_active && ReportingManager.urgent && NetworkStatus.isConnected() )
            ReportingManager.synchronizedSubmit();   

         if ( active == new_active )
            return;

         if ( new_active )
            AdColony.logDebug( "User session started." );
         else 
            AdColony.logDebug( "User session finished." );

         active = new_active;

         if ( active )
         { 
            // Play counts are reset if this zone's previous session ended more than 300 seconds
            // ago; a stored null or 0 means there was no previous session.
            if ( StateManager.getLastSession(zone) != null && StateManager.getLastSession(zone) != 0 )
            { 
               long elapsed = System.currentTimeMillis() - StateManager.getLastSession(zone);
               elapsed /= 1000;
               if ( elapsed > 300 ) 
                  StateManager.clearCurPlays();
            }
      
            start_time_ms = System.currentTimeMillis();
            AdColony.adManager().startRefresh();
            return;
         }

         long finish_time_ms = System.currentTimeMillis();
         // Duration in whole seconds; for example, a 125400 ms session records 125.
         int duration = (int)( ( finish_time_ms - start_time_ms ) / 1000 );
         StateManager.setLastSession( zone, finish_time_ms );
         StateManager.saveState();

         properties.set( "d_plays", properties.getInt("d_plays") + 1 );         
         properties.set( "d_time", properties.getInt("d_time") + duration );         
         JSON.JSArray times = (JSON.JSArray) properties.get("d_session_times");
         times.add( new JSON.JSNumber(duration) );

         // Serialised inside the lock but posted outside it, so the network request never holds
         // the lock.
         json = properties.toJSON();      
      }
      if ( json != null )
         new AnalyticsSubmission(json);
   }
   
   class AnalyticsSubmission implements Runnable
   {
      String json_data;
      
      AnalyticsSubmission(String json)
      {
         json_data = json;
         // Runs on its own thread, started from the constructor.
         new Thread( this ).start();
      }
      
      public void run() 
      {
         String url = "http://www.ads.example/clients/index.php?section=tracking&action=appTrack";
         url += "&adcol_version=1.9.13";
         url = URLSigner.sign( url, "SIGNING_KEY_PLACEHOLDER" );
         String response = HTTPRequest.post( url, json_data, "text/json" );
         // On a response containing "success" the session list is cleared before saving, so each
         // duration is sent once; otherwise the list is saved as it is for the next submission.
         if ( response.indexOf("success") != -1 )
         { 
            synchronized( Analytics.this )
            {
               properties.set( "d_session_times", new JSON.JSArray() );
               saveProperties();
            }
         }
         else
         {
            synchronized( Analytics.this )
            {
               saveProperties();
            }
         }
      }
   }
}
