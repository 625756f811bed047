/*
 * Represents one video ad request for a zone. It checks that dialog art and a playable video are
 * ready, offers or shows a video (optionally one that pays virtual currency), and hands itself to
 * the player activity through static fields. The outcome comes back through onFinished. Zone data
 * is looked up again from the shared ad manager on most queries rather than cached, so reward
 * values follow the manager's current state. The static video_playing flag is shared by all
 * instances and blocks a second show until onFinished clears it.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Intent;

public final class AdColonyVideoAd 
{
   /**
    * Reward name and amount of the last offer or reward show, kept static so they outlive this
    * instance and can be read without a reference to it.
    */
   static int        vc_amount;
   static String     vc_name;
   /**
    * Volatile because it is cleared in onFinished, which may run from the player side, and read by
    * the next show call.
    */
   static volatile boolean video_playing;
   
   AdManager.VideoInfo video_info;
   AdManager.VideoZoneInfo zone_info;
   
   // Interface variables -----------------------------------
   
   AdColonyImage img_exit_normal;
   AdColonyImage img_exit_pressed;
   
   /**
    * Set once per show and substituted into every tracking URL, so all events of one play share
    * the same timestamp and random value.
    */
   String tracking_timestamp,
          tracking_rand;
   
   /**
    * True only when started through showV4VC; onFinished awards currency only when this is set and
    * the video was watched to the end.
    */
   boolean for_vc;
   
   AdColonyVideoListener listener;
   
   String zone_id;
   
   public AdColonyVideoAd()
   {
      // With no zone given, the manager's default zone is used; if none exists zone_id stays null
      // and the V4VC getters return their fallback values.
      zone_info = AdColony.adManager().findVideoZoneInfo();
      if ( zone_info != null )
         zone_id = zone_info.zone();

      // Called for its side effect of creating the close-button images if the resources are
      // already available; the result is discarded.
      isReady();
   }
   
   public AdColonyVideoAd(String in_zone_id)
   {
      zone_id = in_zone_id;
      isReady();
   }

   public int getV4VCAmount()
   {
      // Each getter looks the zone up again by id; with no id or an unknown zone they return 0,
      // false or "undefined".
      if ( !refreshZoneInfo() )
         return 0;
      return zone_info.vcRewardAmount();
   }

   public boolean getV4VCAvailable()
   {
      if ( !refreshZoneInfo() )
         return false;
      return zone_info.V4VCAvailable();
   }

   public String getV4VCName()
   {
      if ( !refreshZoneInfo() )
         return "undefined";
      return zone_info.vcRewardName();
   }

   public int getV4VCPlayCap()
   {
      if ( !refreshZoneInfo() )
         return 0;
      return zone_info.vcPlaycap();
   }

   public int getV4VCPlays()
   {
      if ( !refreshZoneInfo() )
         return 0;
      return zone_info.getCurVCPlays();
   }

   /**
    * Needs both dialog classes to have their art, then creates the close-button images once (a
    * non-null img_exit_normal marks this), then needs the manager to report a playable video.
    */
   public boolean isReady()
   {
      if ( AdColonyDialog.isReady() &&
           AdColonyVideoDialog.isReady() )
      {
         if ( img_exit_normal == null )
         {
            AdManager.ResourceGroup resources = AdColony.adManager().resources;
            // Returning here leaves the images unset, so a later call tries again.
            if ( !resources.isReady("close-button-normal") ) return false;
            if ( !resources.isReady("close-button-pushed") ) return false;
            img_exit_normal = new AdColonyImage( resources.get("close-button-normal").filepath() );
            img_exit_pressed = new AdColonyImage( resources.get("close-button-pushed").filepath() );
         }

         if ( !AdColony.adManager().isVideoAvailable() ) return false;

         return true;
      }
      else
         return false;
   }

   public void offerV4VC(AdColonyVideoListener listener, boolean post_popup)
   {
      // Stores reward info and the listener, remembers the post-popup choice, and opens the
      // pre-popup dialog with text such as "10 coins." (amount, space, name, period).
      if ( getV4VCAvailable() )
      {
         vc_name = zone_info.vcRewardName();
         vc_amount = zone_info.vcRewardAmount();
         this.listener = listener;
         AdColony.vc_post_popup = post_popup;
         new AdColonyDialog( vc_amount + " " + vc_name + ".", AdColonyDialog.pre_popup, this );
      }
      else if ( isReady() )
      {
         // If no reward is available but ads are ready, the maxed-out dialog is shown instead; if
         // neither holds, nothing happens and the listener is not called.
         new AdColonyDialog( "", AdColonyDialog.maxed_out, this );
      }
   }
   
   void onFinished(boolean viewedAll)
   {
      // Cleared first so that a new show can start even if the listener or handler below triggers
      // one.
      video_playing = false;
      
      if ( viewedAll && for_vc )
      {
         zone_info.awardVirtualCurrency();
        
         if ( AdColony.vc_post_popup )
         {
            // When a post-popup is wanted, the listener call is skipped here and this ad is posted
            // to the success handler instead.
            AdColony.on_vc_success_handler.obtainMessage( 0, this ).sendToTarget();
            return;
         }
      }
      
      if ( listener != null )
         listener.onAdColonyVideoFinished();
   }
   
   boolean refreshZoneInfo()
   {
      // On failure zone_info may be left null when zone_id was set, so callers must check the
      // result before using zone_info.
      if ( zone_id != null )
      {
         zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);
         if ( zone_info != null )
            return true;
      }
      
      return false;
   }
   
   String replace(String str, String from, String to)
   {
      // Searches again from the start after each substitution, so every occurrence is replaced;
      // for example, replacing "[X]" with "1" in "a[X]b[X]" gives "a1b1".
      for ( int index = str.indexOf(from); index >= 0; index = str.indexOf(from) )
          str = str.substring(0, index) + to + str.substring(index + from.length());

      return str;
   }
   
   public boolean show(AdColonyVideoListener listener)
   {
      return show( listener, false );
   }
   
   boolean show(AdColonyVideoListener listener, boolean for_vc_in)
   {
      // A second show during playback fails at once but still gives the listener its finished
      // callback, without changing this ad's state.
      if ( video_playing )
      {
         if ( listener != null )
            listener.onAdColonyVideoFinished();
         return false;
      }
      this.listener = listener;
      for_vc = for_vc_in;

      // The zone is looked up fresh on every show; with no id the manager's default zone is used.
      if ( zone_id == null )
         zone_info = AdColony.adManager().findVideoZoneInfo();
      else
         zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);

      if ( !AdColony.ads_disabled && zone_info != null && !video_playing )
      {
         video_info = zone_info.chooseVideo();

         // updateCurInterval is only evaluated once a ready video exists, and a false result from
         // it also cancels the show.
         if ( video_info != null && video_info.isReady() && zone_info.updateCurInterval() )
         {
            // Issue the video request.

            tracking_timestamp = (System.currentTimeMillis()/1000) + ""; 
            tracking_rand = ( (int)(Math.random()*32768.0) ) + ""; 
            ReportingManager.logVideoRequest( this );
            // The play count is raised before playback; the skip-confirm dialog lowers it again if
            // the user abandons a reward video.
            zone_info.setCurPlays( zone_info.getCurPlays() + 1 );
            video_playing = true;
            ReportingManager.logVideoStart( this );

            Activity activity = AdColony.activity();
            
            // The player reaches this ad only through these static fields, so they must be reset
            // before the activity is started.
            AdColonyVideo.video_ad = this;
            AdColonyVideo.video_finished = false;
            AdColonyVideo.video_seek_to_ms = 0;
            AdColonyVideo.video_width = 0;
            AdColonyVideo.video_height = 0;
            AdColonyVideo.is_replay = false;

            if ( listener != null )
               listener.onAdColonyVideoStarted();

            if ( AdColony.is_tablet )
            {
               Intent intent = new Intent( activity, AdColonyOverlay.class );
               activity.startActivity( intent );
            }
            else
            {
               Intent intent = new Intent( activity, AdColonyFullscreen.class );
               activity.startActivity( intent );
            }
            
            return true;
         }
      }

      // Any failed check ends here: the playing flag is cleared and the listener is told the video
      // finished, with no reward.
      onFinished( false );

      return false;
   }

   public boolean showV4VC( AdColonyVideoListener listener )
   {
      return showV4VC( listener, false );
   }

   public boolean showV4VC( AdColonyVideoListener listener, boolean post_popup )
   {
      // The post-popup flag is set even when the reward turns out to be unavailable.
      AdColony.vc_post_popup = post_popup;

      if ( !getV4VCAvailable() )
      {
         this.listener = listener;
         // With no reward available, the listener still gets its finished callback through
         // onFinished with viewedAll false.
         onFinished( false );
         return false;
      }
            
      vc_name = zone_info.vcRewardName();
      vc_amount = zone_info.vcRewardAmount();
      
      return show( listener, true );
   }

   void track(String event_name)
   {
      // Needs video_info, so it is only meaningful after show has chosen a video; events with no
      // URL list are ignored.
      JSON.JSObject tracking_urls = video_info.properties.get(event_name);

      if ( tracking_urls != null )
      {                
         for ( int i = 0; i < tracking_urls.count(); i++ )
         {
            String url = tracking_urls.get(i).toString();
            url = replace(url,"[ADCOLONY_TIMESTAMP]",tracking_timestamp);      
            url = replace(url,"[ADCOLONY_RAND]",tracking_rand);
            ReportingManager.submitTrackingURL(url);
         }
      }
   }
}
