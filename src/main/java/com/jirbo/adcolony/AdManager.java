/*
 * Keeps the ad metadata for an app's zones and the files those ads need. configure records the app
 * id and zone ids, picks a data folder, loads saved zone and resource metadata, then starts a
 * background refresh. The refresh downloads a resource list and per-zone ad configuration, builds
 * video or banner zone objects whose constructors queue files on the shared Downloader, saves
 * zone.properties and deletes files no longer referenced. Lookups such as findAdZoneInfo and
 * chooseVideo read zone_info, while play counts, intervals and playlist positions live in
 * StateManager keyed by zone id. Nested types reach the single instance through adManager(), so
 * data_dir must be set before any of them is built.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.jirbo.adcolony.JSON.JSArray;
import com.jirbo.adcolony.JSON.JSObject;
import com.jirbo.adcolony.JSON.JSString;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import static com.jirbo.adcolony.AdColony.adManager;
import static com.jirbo.adcolony.AdColony.ads_disabled;
import static com.jirbo.adcolony.AdColony.android_id;
import static com.jirbo.adcolony.AdColony.app_version;
import static com.jirbo.adcolony.AdColony.available_stores;
import static com.jirbo.adcolony.AdColony.carrier_name;
import static com.jirbo.adcolony.AdColony.getCustomID;
import static com.jirbo.adcolony.AdColony.getDeviceID;
import static com.jirbo.adcolony.AdColony.imei;
import static com.jirbo.adcolony.AdColony.language;
import static com.jirbo.adcolony.AdColony.logDebug;
import static com.jirbo.adcolony.AdColony.logError;
import static com.jirbo.adcolony.AdColony.logInfo;
import static com.jirbo.adcolony.AdColony.origin_store;
import static com.jirbo.adcolony.NetworkStatus.status;
import static com.jirbo.adcolony.NetworkStatus.url_encoded;

// The AdManager acts as the communication hub between the AdColony web
// servers and client side code. 
class AdManager
{
    /**
     * The activity is kept for its internal files directory, which is used when external storage
     * is not mounted.
     */
    AdManager( Activity a )
    {
        activity = a; 
    }
    
	// Main routine for configuring the AdManager.
    void configure( String[] zids )
	{
	    // zids[0] is the app id and the rest are zone ids in slot order, so slot 1 is zids[1]; an
	    // empty array throws here.
	    app_id = zids[0];
        for ( int i = 1; i < zids.length; i++ )
            zone_ids.add( zids[i] );
        
        // Order matters: load builds VideoInfo paths from data_dir and queues their files, so the
        // folder must exist first, and the refresh thread starts last so it replaces what load
        // read.
        setUpAdColonyFolder();
        load();
        startRefresh();
	}

	// Locate an AdZoneInfo object of the given slot index and type,
	// or return null if no such zone info can be found and show an
	// error. Note that indices start from 1, not 0.
    public AdZoneInfo findAdZoneInfo( int slot_index, String type )
	{
        // Slots are 1-based: with three zone ids, valid slots are 1 to 3 and slot 3 maps to
        // zone_ids.get(2).
        if ( slot_index < 1 || slot_index > zone_ids.size() )
	    {
            // A new exception's stack trace is printed only to show the caller in the log; nothing
            // is thrown.
            logError( "Invalid slot index " + slot_index );
            ( new RuntimeException() ).printStackTrace();
			return null;
	    }
        String zone_id = zone_ids.get(slot_index-1);
        
        // The first entry for the zone decides the result; if its type differs, null is returned
        // without looking at later entries.
        for ( AdZoneInfo info : zone_info )
        if ( info.zone().equals( zone_id ) )
        {
            if ( info.type().equals( type ) )
                return info;
            else
            {    
                logError( "Slot " + slot_index + " is not of type " + type + "." );
                ( new RuntimeException() ).printStackTrace();
                return null;
            }
        }
        
        // Reached when the last refresh or load produced no record for this zone, for example
        // because create_from dropped it as inactive or of an unknown type.
        logError( "No ad for zone " + zone_id + " is currently available." );
        return null;
    }
    
    // Locate a compatible BannerZoneInfo object for the given zone. If
	// zone is null, return the first available BannerZoneInfo found.
	public BannerZoneInfo findBannerZoneInfo( String zone )
	{
		// Entries are checked in list order, so with a null zone the first banner zone received
		// wins.
		for ( AdZoneInfo info : zone_info )
		if ( info.type().equals( "banner_zone" ) && ( zone == null || info.zone().equals( zone ) ) )
			return (BannerZoneInfo)info;
		
		logError( "No banner ads are currently available." );
		return null;
	}

	// Locate a compatible VideoZoneInfo object. First, look through
	// the current zone_info for any VideoZoneInfo objects with videos
	// that have not been played recently. If none are found, clear the
	// list of recently played videos and search a second time for any
	// VideoZoneInfo with an unplayed video. If that fails as well,
	// there must be no currently available videos.
	public VideoZoneInfo findVideoZoneInfo()
	{
		for ( AdZoneInfo info : zone_info )
		if ( info.type().equals( "video_zone" ) && (  ( (VideoZoneInfo)info).hasLessRecentlyPlayedVideos() ) )
            return (VideoZoneInfo)info;
		
		// recently_played is one list shared by all video zones, so clearing it resets rotation
		// for every zone, not just one.
		recently_played.clear();
		
		for ( AdZoneInfo info : zone_info )
		if ( info.type().equals( "video_zone" ) && (  (VideoZoneInfo)info).hasLessRecentlyPlayedVideos() )
            return (VideoZoneInfo)info;
		
		logError( "No video ads are currently available." );
        return null;
	}
    
	// Locate a compatible VideoZoneInfo for the given zone, or return
	// null if no such zone info can be found.
	public VideoZoneInfo findVideoZoneInfo( String zone )
	{                
		// Only the first entry whose zone matches is considered; if it is a banner zone, null is
		// returned.
		for ( AdZoneInfo info : zone_info )
		{
			if ( info.zone().equals( zone ) )
			{
				if ( info.type().equals( "video_zone" ) )
                    return (VideoZoneInfo)info;
				else
				{
					logError( "Zone " + zone + " exists but is not a video zone." );
					return null;
				}
			}
		}
		logDebug( "No fill for zone: " + zone );
		return null;		
	}


	// Returns true if a video can be immediately played (i.e. it
	// has been downloaded and has not expired).
	boolean isVideoAvailable()
	{
		// Returns on the first ready video of any video zone; isReady covers expiration, the
		// shared button resources, the play cap and both files on disk.
		for ( AdZoneInfo info : zone_info )
			if ( info.type().equals( "video_zone" ) )
				for ( VideoInfo video : ((VideoZoneInfo)info).videos )
					if ( video.isReady() )
						return true;

		return false;
	}
    

//  LOAD & SAVE ----------------------------------------------------------------

	// Load local metadata into the AdManager. This does not retrieve
	// ads off the web, which is the duty of the refresh method.
	void load()
	{
		try
		{
			JSObject file_root = null;
			
			// This return leaves load entirely, so resource.properties is not read either when
			// there are no zone ids.
			if ( zone_ids.size() == 0 )
			return;
			
			logDebug( "Loading zone.properties" );
			// Any exception from here to the end of the loop lands in the catch below, which
			// empties zone_info.
			file_root = JSON.load( "zone.properties" );
			
			// A file of another version is skipped and zone_info keeps whatever it already held.
			if ( !file_root.getString( "version" ).equals( "v1" ) )
			{
				logError( "Wrong zone.properties version, aborting load." );
				return;
			}
			
			JSObject info_array = file_root.get( "zone_info" );
			for ( int i = 0; i < info_array.count(); i++ )
			{
				JSObject info_root = info_array.get( i );
				String type = info_root.getString( "type" );
				
				// Internal storage means the saved object becomes the zone's properties as is,
				// with no field mapping.
				if ( type.equals( "video_zone" ) )
					zone_info.add( new VideoZoneInfo( info_root, AdZoneInfo.internal ) );
				else if ( type.equals( "banner_zone" ) )
					zone_info.add( new BannerZoneInfo( info_root, AdZoneInfo.internal ) );
				else
				{
					// One unknown type throws away every zone already added, so a partially loaded
					// list is never kept.
					logError( "Unrecognized zone type: " + type );
					zone_info.clear();
					return;
				}
			}
		}
		catch ( Exception e )
		{
			// This also catches VideoInfo.init throwing on a URL with no filename part, again
			// leaving no zones.
			logError( "Error loading ADC metadata (zone.properties):\n" );
			zone_info.clear();
		}

		// Resources load independently of zones; ResourceGroup.load already logs and swallows its
		// own errors.
		try
		{
			// Load local resource metadata
			resources.load( "resource.properties" );
		}
		catch ( Exception e )
		{
			logError( "Error loading resource.properties\n" );
		}
	}

	// Save the current zone metadata to zone.properties.
	void save()
	{
	    try
	    {
	        logDebug( "Saving zone.properties" );
	        JSObject file_root = new JSObject();
	        // The "v1" tag written here is what load checks before reading the file back.
	        file_root.set( "version", "v1" );
	        JSArray info_array = new JSArray();
	        file_root.set( "zone_info", info_array );
	        
	        // For video zones toJSObject first rebuilds the "videos" array, which the internal
	        // VideoZoneInfo constructor reads on the next load.
	        for ( AdZoneInfo info : zone_info )
	            info_array.add( info.toJSObject() );
	        
	        file_root.save( "zone.properties" );
	    }
	    catch ( Exception e )
	    {
	        logError( "Error saving zone.properties." );
	    }
	}

	/**
	 * Sent unencoded as the appzid request parameter.
	 */
	String app_id;
	/**
	 * Zone ids in slot order; findAdZoneInfo maps slot n to index n-1.
	 */
	ArrayList<String> zone_ids = new ArrayList<String>();
	/**
	 * The refresh replaces this with a new list at the end rather than changing it in place.
	 */
	ArrayList<AdZoneInfo> zone_info = new ArrayList<AdZoneInfo>();
	/**
	 * Always ends with "/" once set, so file names are appended directly.
	 */
	String data_dir;
	/**
	 * Set only by setUpAdColonyFolder; while true, downloadAll clears its queue and returns false.
	 */
	boolean storage_full;
	ResourceGroup resources = new ResourceGroup();
	Downloader downloader = new Downloader();
	
	/**
	 * Video URLs of recently chosen videos, shared across all video zones.
	 */
	ArrayList<String> recently_played = new ArrayList<String>();
	/**
	 * Updated by every startRefresh call, even one that starts no thread.
	 */
	static long last_refresh_time_ms = System.currentTimeMillis();
	/**
	 * Written under the downloader lock; marks that a refresh thread is running.
	 */
	volatile boolean refreshing;
	/**
	 * Checked by downloadAll before each item.
	 */
	boolean terminated;
	
	static boolean using_internal_storage;

	/**
	 * The format is fixed-width with Locale.US, so comparing two such strings as text orders them
	 * by date, which expired relies on.
	 */
	static String todaysDate()
	{
		Date today = new Date();
		SimpleDateFormat date_format = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
		return date_format.format(today);
	}

	// Get rid of all files which are no longer referred to by the
	// current metadata set.
	void deleteUnusedFiles()
	{    
	    // list returns null when the folder is missing or unreadable, in which case nothing is
	    // deleted.
	    File root = new File( data_dir );
	    String[] entries = root.list();
	    if ( entries == null ) return;
	    
	    for ( String filename : entries )
	    {    
	        // Hidden entries and adc.txt are always kept.
	        if ( filename.charAt( 0 ) == '.' || filename.equals( "adc.txt" ) ) continue;
	        String filepath = data_dir + filename;
	        // filenames holds the full paths queued or registered this session; the path is built
	        // the same way, data_dir plus name, so the two match.
	        if ( downloader.filenames.contains( filepath ) ) continue;
	        
	        logInfo( "Deleting unused file: " + filepath );
	        (new File( filepath )).delete();
	    }
	}
    
	Activity activity;
	
	/**
	 * Holds one video ad's fields in a JSObject together with the local paths of its video and
	 * image files.
	 */
	static class VideoInfo
	{
		VideoZoneInfo zone;
		JSObject properties = new JSObject();

		String adID()
		{
			return properties.getString( "ad_id" );
		}

		String videoID()
		{
			return properties.getString( "video_id" );
		}

		boolean hasVideoURL( String url )
		{
			return properties.getString( "video_url" ).equals( url );
		}

		String videoURL()
		{
			return properties.getString( "video_url" );
		}

		boolean hasImageURL( String url )
		{
			return properties.getString( "image_url" ).equals( url );
		}

		String infoLink()
		{
			return properties.getString( "info_link" );
		}

		// Returns the first ten characters (the date part) of the
		// expiration, or "0000-00-00" if the ad has no expiration.
		String expiration()
		{
			if ( !properties.contains( "expiration" ) )
				return "0000-00-00";
			else
				return properties.getString( "expiration" ).substring(0,10);
		}
		
		boolean expired()
		{
			String exp = expiration();
			if ( exp.equals("0000-00-00") )
				return false;
			// An ad is expired only when its date is strictly before today, so it is still
			// playable on the expiration day itself.
			return exp.compareTo( todaysDate() ) < 0;
		}

		/**
		 * Calling resources.isReady also sets missing_resources when a resource file is absent, as
		 * a side effect.
		 */
		boolean isReady()
		{
			ResourceGroup resources = adManager().resources;
			
			// A negative max_plays means no cap; with max_plays 3 and 3 plays counted, the video
			// is not ready. With max_plays 0, no video of the zone is ever ready.
			return ( !expired()
					&& resources.isReady("info-icon-normal")
					&& resources.isReady("info-icon-pushed")
					&& resources.isReady("buy-icon-normal")
					&& resources.isReady("buy-icon-pushed")
					&& resources.isReady( "replay-icon-normal" )
					&& resources.isReady( "replay-icon-pushed" )
					&& resources.isReady( "continue-icon-normal" )
					&& resources.isReady( "continue-icon-pushed" )
					&& resources.isReady( "close-button-normal" )
					&& resources.isReady( "close-button-pushed" )
					&& ( zone.getMaxPlays() < 0 || zone.getCurPlays() < zone.getMaxPlays() ) 
					&& ( new File( video_filepath ).exists() )
					&& ( new File( image_filepath ).exists() ) );
		}

		String downloadLink()
		{        
			return properties.getString( "download_link" );
		}

		/**
		 * Set by init to data_dir plus the last URL segment; isReady checks these files exist.
		 */
		String video_filepath;
		String image_filepath;

		JSObject toJSObject()
		{
			return properties;
		}

		/**
		 * external means a server record with its own field names, internal means an object saved
		 * earlier by toJSObject.
		 */
		static final int internal = 1, external = 0;

		VideoInfo( VideoZoneInfo zone, JSObject obj, int storage )
		{
			this.zone = zone;
			
			// Server field names are mapped to the stored names that the accessors and the saved
			// file use.
			if ( storage == external )
			{
				properties = new JSObject();

				// Save the video and image urls and information about the ad.
				properties.set( "video_url", obj.get( "url" ).toString() );
				properties.set( "image_url", obj.get( "image" ).toString() );
				properties.set( "info_link", obj.get( "sponserpage" ).toString() );
				properties.set( "download_link", obj.get( "appstorelink" ).toString() );

				// External tracking URLs.
				JSObject ext_tracking = obj.get( "ext_tracking_urls" );
				// Tracking URLs are optional; without them no ext_tracking_* keys are stored.
				if ( ext_tracking != null )
				{
					properties.set( "ext_tracking_start", ext_tracking.get( "start" ) );
					properties.set( "ext_tracking_impression", ext_tracking.get( "impression" ) );
					properties.set( "ext_tracking_download", ext_tracking.get( "click1" ) );
					properties.set( "ext_tracking_info", ext_tracking.get( "click2" ) );        
				}

				// Stash the ad id, video id, file hashes, and the optional expiration date.
				properties.set( "ad_id", obj.get( "adid" ).toString() );
				properties.set( "video_id", obj.get( "videoid" ).toString() );
				properties.set( "video_hash", obj.get( "vidhash" ).toString() );
				properties.set( "image_hash", obj.get( "imghash" ).toString() );
				// Without an expiration date, expiration() reports "0000-00-00" and the ad never
				// expires.
				if ( obj.contains( "expirationdate" ) )
					properties.set( "expiration", obj.get( "expirationdate" ).toString() );
				
				init();
			}
			else
			{
				// The saved object is used directly, so later changes to properties also change
				// the object it came from.
				properties = obj;
				init();
			}
		}
		
		// Derive local file paths from the video and image URLs and
		// queue both files for download.
		void init()
		{
			// For a URL such as a/b/clip.mp4 the file becomes data_dir plus "clip.mp4"; a URL
			// ending in "/" throws, and one with no "/" uses the whole string.
			String video_url = properties.getString( "video_url" );
			String image_url = properties.getString( "image_url" );
			String video_hash = properties.getString( "video_hash" );
			String image_hash = properties.getString( "image_hash" );
			String data_dir = adManager().data_dir;

			// Video file
			video_filepath = video_url.substring( video_url.lastIndexOf( '/' ) + 1 );
			if ( video_filepath.length() == 0 )
				throw new RuntimeException( "No filename in URL: " + video_url );
			video_filepath = data_dir + video_filepath;

			// Image file
			image_filepath = image_url.substring( image_url.lastIndexOf( '/' ) + 1 );
			if ( image_filepath.length() == 0 )
				throw new RuntimeException( "No filename in URL: " + image_url );
			image_filepath = data_dir + image_filepath;
			
			// Queuing also records both paths in the downloader's filenames, which keeps
			// deleteUnusedFiles from removing them; the hash travels with the item to
			// DataDownloader.
			adManager().downloader.queue( video_url, video_filepath, video_hash );
			adManager().downloader.queue( image_url, image_filepath, image_hash );
		}           
		
		public String toString()
		{
			return properties.toString();
		}
	}

	/**
	 * Base of the zone records; each subclass adds its "type" and its own fields on top of zone
	 * and active.
	 */
	static abstract class AdZoneInfo
	{
		JSObject properties;

		String zone()
		{
			return properties.getString( "zone" );
		}

		String type()
		{
			return properties.getString( "type" );
		}

		JSObject toJSObject()
		{
			return properties;
		}
		
		static final int internal = 1, external = 0;

		AdZoneInfo( JSObject obj, int storage )
		{
			if ( storage == internal )
			{
				properties = obj;
			}
			else
			{
				// From server data only the zone id and active flag are copied here; any active
				// value other than "NO" is stored as "YES".
				properties = new JSObject();

				properties.set( "zone", obj.get( "zone" ).toString() );

				JSObject active = obj.get( "active" );        
				if ( active != null && active.toString().equals( "NO" ) )
					properties.set( "active", new JSString( "NO" ) );
				else
					properties.set( "active", new JSString( "YES" ) );
			}
		}
		
		// Factory method.
		static AdZoneInfo create_from( JSObject obj )
		{
			// A record with no active field counts as active; inactive records and types other
			// than the two below give null, which the refresh skips.
			if ( !obj.contains( "active" ) || obj.get( "active" ).toString().equals( "YES" ) )
			{
				String type = obj.get( "type" ).toString();

				if ( type.equals( "fullscreen-video" ) )
				{
					logInfo( "Received video zone info." );
					return new VideoZoneInfo( obj, external );
				}
				
				if ( type.equals( "stable-banner" ) )
				{
					logInfo( "Received banner zone info." );
					return new BannerZoneInfo( obj, external );
				}
			}
			return null;
		}
	        
		public String toString()
		{
			return properties.toString();
		}
	}

	/**
	 * A video zone with its videos, playlist and play-count settings; counters are read and
	 * written through StateManager by zone id.
	 */
	static class VideoZoneInfo extends AdZoneInfo
	{
		// Video metadata is stored in a list.
		ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>(4);

		// Builds the zone from web data (external) or from saved
		// metadata (internal), creating a VideoInfo object for every video.
		public VideoZoneInfo( JSObject obj, int storage )
		{
			super( obj, storage );

            // Get the zone name
            zone();
            
			if ( storage == external )
			{
			    // Set the correct type
				properties.set( "type", "video_zone" );

				// Obtain virtual currency information
				if ( obj.contains( "uses_virtual_currency" ) &&
						obj.contains( "vc_playcap" ) &&
						obj.contains( "vc_reward_name" ) &&
						obj.contains( "vc_reward_amount" ) )
				{
					properties.set("uses_virtual_currency", obj.get("uses_virtual_currency"));
					properties.set("vc_playcap", obj.get("vc_playcap"));
					properties.set("vc_reward_name", obj.get("vc_reward_name"));
					properties.set("vc_reward_amount", obj.get("vc_reward_amount"));

					if ( obj.contains( "vc_client_side" ) )
						properties.set( "vc_client_side", obj.get( "vc_client_side" ) );
				}

				// Build a playlist of ad ids ordered by their play queue positions.
				JSObject playlist = obj.get("zone_play_queue");
				if (playlist != null)
				{
					// zone_play_queue maps each ad id to an array of positions. For
					// {"A":[0,2],"B":[1]}, entry_count is 3, total_videos becomes 2 and the
					// playlist is A, B, A.
					int total_videos = 0;
					int entry_count = 0;
					
					for ( String zone_key : playlist.keys() )
						entry_count += playlist.get(zone_key).count();
					
					for ( String zone_key : playlist.keys() )
					{
						JSObject arr = playlist.get(zone_key);
						for ( int i = 0; i < arr.count(); i++ )
						{
							int index = arr.get(i).toInt();
							// Positions below 0 or above entry_count are ignored when sizing the
							// array.
							if ( index >= 0 && index <= entry_count && index > total_videos )
								total_videos = index;
						}
					}
					
					String[] video_ids = new String[total_videos+1];
					
					for ( String zone_key : playlist.keys() )
					{
						JSObject arr = playlist.get(zone_key);
						for ( int i = 0; i < arr.count(); i++ )
						{
							int index = arr.get(i).toInt();
							// A position claimed by two ad ids keeps the later one, and positions
							// nobody claims stay null.
							if ( index >= 0 && index <= total_videos )
								video_ids[index] = zone_key;
						}
					}
					
					JSArray sane_playlist = new JSArray();
					for ( String s : video_ids )
						sane_playlist.add(s);

					properties.set("playlist", sane_playlist);
				}

				// Stash frequency and display interval information.
				JSObject data = obj.get("data");
				// Stored as strings and read back with getInt by getMaxPlays and getMaxInterval.
				properties.set("max_plays", data.get("frequency").toString());
				properties.set("max_interval", data.get("interval").toString());

				// Save auto-rotate information
				properties.set("allow_rotation", data.get("allow_rotation"));

				// Parse the campaign information and generate a VideoInfo object
				// for each video.
				JSObject campaign = data.get("campaign").get(0).get(0);
				for ( int i = 0; i < campaign.count(); i++ )
					videos.add( new VideoInfo( this, campaign.get( i ), VideoInfo.external ) );
			}
			else
			{
			    // Load up the video metadata
				JSObject arr = properties.get( "videos" );
				for ( int i = 0; i < arr.count(); i++ )
					videos.add( new VideoInfo( this, arr.get( i ), VideoInfo.internal ) );
			}
		}

		// Advances the interval count, wrapping to 0 once it exceeds the
		// maximum interval. Returns true if and only if the count was 0
		// before this call, i.e. this is the first interval in a cycle.
		boolean updateCurInterval()
		{
			// With max_interval 2 the count runs 0, 1, 2 and then wraps to 0, so true comes back
			// on every third call.
			int cur_interval = getCurInterval();
			boolean first_interval = (cur_interval == 0);
			cur_interval++;

			if ( cur_interval > getMaxInterval() )
				cur_interval = 0;

			setCurInterval( cur_interval );

			return first_interval;
		}

		// Virtual currency handling
		boolean V4VCAvailable()
		{
			if ( !usesVirtualCurrency() )
				return false;
			
			// A negative vc_playcap means no daily cap, and the cap only applies when the last
			// play was today, so a new day makes currency available again. With a cap of 5 and 5
			// plays today, this returns false.
			if ( vcPlaycap() >= 0 && getLastVCPlayDate().equals( AdManager.todaysDate() ) )
			{
			    logDebug("CUR PLAYS:" + getCurVCPlays() + " DAILY MAX:" + vcPlaycap() );
				if ( getCurVCPlays() >= vcPlaycap() )
					return false;
			}

			return true;
		}

		void awardVirtualCurrency()
		{
			// The first award of a new day stores the date and restarts the count at 1.
			if ( !getLastVCPlayDate().equals( AdManager.todaysDate() ) )
			{
				setLastVCPlayDate( AdManager.todaysDate() );
				setCurVCPlays( 1 );
			}
			else
				setCurVCPlays( getCurVCPlays() + 1 );
		}

		public VideoInfo chooseVideo()
		{
			ArrayList<String> recent_ads = adManager().recently_played;
			JSArray playlist = (JSArray)properties.get("playlist");
			// The playlist position is kept per zone in StateManager and wraps to 0 when it runs
			// past the end.
			int play_index = StateManager.getPlaylistIndex( zone() );
			
			if (playlist != null && playlist.count() > 0)
			{
			    if (play_index >= playlist.count())
			        play_index = 0;
			    String ad_id_string = playlist.getString(play_index, "error");
			    // The position advances even when the ad at that position is not ready, so the
			    // next call tries the following entry.
			    play_index++;
			    StateManager.setPlaylistIndex( zone(), play_index );
			    
    			for ( VideoInfo info : videos )
    			{
    	            if (info.adID().equals(ad_id_string) && info.isReady())
    	            {
    					// A playlist hit leaves only this video's URL in the shared recent list.
    					recent_ads.clear();
    					recent_ads.add( info.videoURL() );
    	                return info;
    	            }
    		    }
			}
			
			// Fallback: the first ready video not played recently; if every ready video is recent,
			// the list is cleared and the first ready video is taken.
			for ( VideoInfo info : videos )
			if ( !recent_ads.contains( info.videoURL() ) && info.isReady() )
			{
				recent_ads.add( info.videoURL() );
				return info;
			}
			
			recent_ads.clear();
			
			for ( VideoInfo info : videos )
			if ( info.isReady() )
			{
				recent_ads.add( info.videoURL() );
				return info;
			}
			
			logError( "No ad for zone " + zone() + " is currently available." );
			return null;
		}

		public boolean hasLessRecentlyPlayedVideos()
		{
			ArrayList<String> recent_ads = adManager().recently_played; 
			// Uses the same test as chooseVideo's second pass, so a true result means that pass
			// can find a video.
			for ( VideoInfo info : videos )
			if ( !recent_ads.contains( info.videoURL() ) && info.isReady() )
				return true;
			return false;
		}

		boolean shouldAutoRotate()
		{
			JSObject wrapper = properties.get( "allow_rotation" );
			// Rotation is allowed only when allow_rotation is present and equals "YES".
			return wrapper != null && wrapper.toString().equals( "YES" );
		}

		int getCurPlays()
		{
			// Play counts live in StateManager by zone id, not in properties, so they are not
			// written to zone.properties.
			return StateManager.getCurPlays( zone() );
		}

		void setCurPlays( int plays )
		{
			StateManager.setCurPlays( zone(), plays );
		}

		int getMaxPlays()
		{
			return properties.getInt( "max_plays", 0 );
		}

		int getMaxInterval()
		{
			return properties.getInt( "max_interval", 0 );
		}

		int getCurInterval()
		{
			return StateManager.getCurInterval( zone() );
		}

		void setCurInterval( int interval )
		{
			StateManager.setCurInterval( zone(), interval );
		}

		// V4VC helpers
		boolean usesVirtualCurrency()
		{
			// The currency flags count as on only for the exact string "YES"; a missing key reads
			// as "NO".
			return properties.getString( "uses_virtual_currency", "NO" ).equals( "YES" );
		}
		
		boolean clientSideVC()
        {
            return properties.getString( "vc_client_side", "NO" ).equals( "YES" );
        }

		int vcPlaycap()
		{
			// With no vc_playcap stored this is 0, and V4VCAvailable then treats a day with any
			// plays as capped.
			return properties.getInt( "vc_playcap", 0 );
		}

		String vcRewardName()
		{
			return properties.getString( "vc_reward_name", "undefined" );
		}

		int vcRewardAmount()
		{
			return properties.getInt( "vc_reward_amount", 0 );
		}

		int getCurVCPlays()
		{
			return StateManager.getCurVCPlays( zone() );
		}

		void setCurVCPlays( int plays )
		{
			StateManager.setCurVCPlays( zone(), plays );
		}

		String getLastVCPlayDate()
		{
			return StateManager.getLastVCPlayDate( zone() );
		}

		void setLastVCPlayDate( String date )
		{
			StateManager.setLastVCPlayDate( zone(), date );
		}

		JSObject toJSObject()
		{
			// The "videos" array is rebuilt on every call and holds the videos' own property
			// objects.
			JSArray arr = new JSArray();
			properties.set( "videos", arr );
			for ( VideoInfo info : videos )
				arr.add( info.toJSObject() );
			return properties;
		}
	} // !VideoZoneInfo

	static class BannerZoneInfo extends AdZoneInfo
	{
		BannerZoneInfo( JSObject obj, int storage )
		{
			super( obj, storage );

			// Banner records keep their display URL and reload period; saved banner records are
			// used as is.
			if ( storage == external )
			{
				properties.set( "type", "banner_zone" );
				properties.set( "url", obj.get( "display-url" ).toString() );
				properties.set( "reload_period", obj.get( "reload-period" ).toString() );
			}
		}

		String url()
		{
			return properties.getString( "url" );
		}
	}

	/**
	 * A downloadable UI asset whose local file is data_dir plus the last URL segment, so two URLs
	 * ending in the same name share one file.
	 */
	static class Resource
	{
		JSObject properties;

		Resource( String key, String url )
		{
			properties = new JSObject();
			properties.set( "key", key );
			properties.set( "url", url );
			properties.set( "filepath", adManager().data_dir + url.substring( url.lastIndexOf( '/' ) + 1 ) );
		}

		Resource( JSObject properties )
		{
			this.properties = properties;
		}

		JSObject toJSObject()
		{
			return properties;
		}

		String key()
		{
			return properties.getString( "key" );
		}

		String url()
		{
			return properties.getString( "url" );
		}

		String filepath()
		{
			return properties.get( "filepath" ).toString();
		}

		Bitmap bitmap()
		{
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
			return BitmapFactory.decodeFile( filepath() );
		}
	}

	/**
	 * Keyed UI assets that video readiness depends on; being an inner class, it queues on the
	 * outer downloader.
	 */
	class ResourceGroup
	{
		boolean missing_resources;

		HashMap<String, Resource> resources = new HashMap<String, Resource>();

		void add( String key, String url )
		{
			Resource res = new Resource( key, url );
			resources.put( key, res );
			// isReady runs first and may set missing_resources, so once one file is found missing
			// every later add is queued again; otherwise the path is only registered so
			// deleteUnusedFiles keeps it.
			if ( !isReady( key ) || missing_resources )
				downloader.queue( url, res.filepath(), null );
		    else
		        downloader.addFilename( res.filepath() );     
		}

		Resource get( String key )
		{
			return resources.get( key );
		}

		boolean isReady( String key )
		{
			// An unknown key counts as not ready and leaves missing_resources unchanged.
			Resource res = resources.get( key );
			if ( res == null )
				return false;  
								
			boolean exists = ( new File( res.filepath() ) ).exists();

			// This flag is cleared only by queueResources after it has downloaded.
			if ( !exists )
			    missing_resources = true;

			return exists;
		}

		boolean contains( String key )
		{
			return resources.containsKey( key );
		}

		void load( String filename )
		{
			try
			{
				// The file is a JSON array of saved resource objects; a later entry with the same
				// key replaces an earlier one.
				JSObject arr = JSON.load( filename );
				int n = arr.count();
				for ( int i = 0; i < n; i++ )
				{
					Resource res = new Resource( arr.get( i ) );
					resources.put( res.key(), res );
				}
			}
			catch ( Exception e )
			{
				logError( "Error loading " + filename + ":\n" + e );
			}
		}

		void save( String filename ) throws IOException
		{
			JSArray arr = new JSArray();
			// HashMap order is unspecified, so the saved array order can differ between saves.
			for ( Resource res : resources.values() )
				arr.add( res.toJSObject() );
			arr.save( filename );
		}
	}   

	//---------------------------------------------------------------------------
	void queueResources( JSObject arr )
	{
		try
		{
			for ( int i = 0; i < arr.count(); i++ )
			{
				JSObject obj = arr.get( i );
				String key = obj.get( "key" ).toString();
				String location = obj.get( "location" ).toString();

				resources.add( key, location );
			}
			
			// Runs the whole queue synchronously, including any video or image files queued
			// earlier, before the list is saved.
			downloader.downloadAll();
			
			// The flag is cleared whether or not every download succeeded.
			resources.missing_resources = false;
			
			logDebug( "Saving resource.properties" );
			resources.save( "resource.properties" );
		}
		catch ( Exception e )
		{
			// On any exception, resource.properties is left as it was.
			logError( "Error queuing resources:\n" + e );
		}
	}

	/**
	 * Runs on the thread started by startRefresh; every early return leaves zone_info as it was.
	 */
	void runRefresh()
	{
		// First fetches whatever load queued from the saved metadata.
		downloader.downloadAll();
		
		// Checks up to four times over about 6.5 seconds of waiting before giving up.
		if ( !NetworkStatus.isConnected() )
		{
		    // Try several times with progressively larger gaps, re-checking for connect
		    try { Thread.sleep( 500 ); } catch ( InterruptedException e ) { }
		    if ( ! NetworkStatus.isConnected() )
		    {
		        try { Thread.sleep( 1000 ); } catch ( InterruptedException e ) { }
	            if ( ! NetworkStatus.isConnected() )
	            {
	                try { Thread.sleep( 5000 ); } catch ( InterruptedException e ) { }
	                if ( ! NetworkStatus.isConnected() )
	                {
	                    logError( "Not connected to network." );
	                    return;
    	            }
	            }
		    }
		}
		
		if ( zone_ids.size() == 0 )
		{
			logError( "No Zone IDs defined." );
			return;
		}
        
        byte[] data;
	    {                
	        // Get any new resources.    
	        data = DataDownloader.download( "http://ads.example/clients/skins/resource_json_iphone.json" );
	        // A response of 10 bytes or fewer ends the whole refresh, not just the resource step.
	        if ( data == null || data.length <= 10 )
	            return;
	        
	        JSObject root = JSON.parse( new String( data ) );
	        queueResources( root.get( "resources" ) );
        }
        
        ArrayList<AdZoneInfo> new_zone_info = new ArrayList<AdZoneInfo>();        
        
        // Requests one configuration per zone id, collecting all zones before replacing zone_info.
        for ( int i = 0; i < zone_ids.size(); i++ )
        {
            //-----------------------------------------------
            // Get new ad metadata.
            StringBuilder request = new StringBuilder();
            // Each parameter starts with "&" because the string is appended after the base URL's
            // own query.
            request.append( "&os_name=android" );
            request.append( "&os_version=" ).append( url_encoded( Build.VERSION.RELEASE ) );
            request.append( "&device_brand=" ).append( url_encoded( Build.MANUFACTURER ) );
            request.append( "&device_model=" ).append( url_encoded( Build.MODEL ) );       
            
            
            request.append( "&device_type=" );
            if ( AdColony.isTablet() )
                request.append( "tablet" );
            else
                request.append( "phone" );
            
            request.append( "&adc_version=" ).append( url_encoded( "1.9.13" ) );
            request.append( "&app_version=" ).append( url_encoded( app_version ) );
            request.append( "&origin_store=" ).append( url_encoded( origin_store ) );
            request.append( "&available_stores=" ).append( url_encoded( available_stores ) );            
            request.append( "&dev_id=" ).append( url_encoded( getDeviceID() ) );
            request.append( "&custom_id=" ).append( url_encoded( getCustomID() ) );
            // app_id and the zone id are appended without url_encoded, unlike the other values.
            request.append( "&appzid=" ).append( app_id );
            request.append( "&network_status=" ).append( status() );
            request.append( "&zid=" ).append( zone_ids.get(i) );
            request.append( "&network=" ).append( url_encoded( carrier_name ) );
            request.append( "&language=" ).append( url_encoded( language ) );
            request.append( "&imei=" ).append( url_encoded( imei ) );
            request.append( "&android_id=" ).append( url_encoded( android_id ) );      
               
            String config_url = "http://ads.example/clients/index.php?section=serve&action=adConfig" + request.toString();
            // The URL is signed after all parameters are added, since the signature is computed
            // over the finished URL.
            config_url = URLSigner.sign( config_url, "URL_SIGNING_KEY_PLACEHOLDER" );
            data = DataDownloader.download( config_url );
            // A failed download ends the refresh and drops the zones gathered for earlier ids.
            if ( data == null )
                return;
            // A short response is only logged; parsing still goes ahead.
            if ( data.length < 10 )
                logError( "*** Received empty JSON ***" );
    
            // Parse new metadata.
            JSObject root = JSON.parse( new String( data ) );                     
            if ( root == null )
                return;
	        
	        // Parse zone records.
	        try
	        {
	            // Each top-level element is one zone record; VideoInfo constructors queue their
	            // files during this loop, so those items stay queued even if a later record fails.
	            for ( int j = 0; j < root.count(); j++ )
	            {
	                AdZoneInfo info = AdZoneInfo.create_from( root.get( j ) );
	                if ( info != null )
	                    new_zone_info.add( info );        
	            }
	        } 
	        catch ( RuntimeException e )
	        {
	            logError( "Error parsing zone info:" + e );
	            e.printStackTrace();
	            return;
	        }
        }
        
		// Replace the zone info, fetch its files, and persist it.
		{
			// Zones are swapped in before downloading, so videos show as not ready until their
			// files exist.
			zone_info = new_zone_info;

			downloader.downloadAll();
			
			save();
            // Runs after downloadAll and save so every path queued for the new zones is already in
            // filenames.
            deleteUnusedFiles();
		}
	}  

	//---------------------------------------------------------------------------
	class Downloader
	{
		/**
		 * One pending download: the source URL, the local path and the expected hash, which is
		 * null for resources.
		 */
		class Item
		{
			String url;
			String filepath;
			String sha1_hash;

			Item( String url, String filepath, String sha1_hash )
			{
				this.url = url;
				this.filepath = filepath;
				this.sha1_hash = sha1_hash;
			}
		}
		ArrayList<Item> pending_items = new ArrayList<Item>();
		
		/**
		 * Every path queued or registered; guarded by the pending_items lock like the queue
		 * itself.
		 */
		HashSet<String> filenames = new HashSet<String>();

		void addFilename( String filename )
		{
		    synchronized ( pending_items )
		    {
		        filenames.add( filename );
		    }
		}
		
		void queue( String url, String filepath, String sha1_hash )
		{
			synchronized ( pending_items )
			{
			    pending_items.add( new Item( url, filepath, sha1_hash ) );
			    filenames.add( filepath );
			}
		}

		/**
		 * Items are taken one at a time under the lock and downloaded outside it, so other threads
		 * can queue meanwhile. Returns false if any item failed, on terminate, or when storage is
		 * full, in which case the remaining queue is dropped.
		 */
		public boolean downloadAll()
		{
			boolean result = true;
			
			while ( true )
			{
				if ( terminated )
				    return false;
				
				Item item;
				synchronized ( pending_items )
				{
				    if ( storage_full )
				    {
				        pending_items.clear();
				        return false;
				    }
	                if ( pending_items.size() == 0 )
	                    return result;
					item = pending_items.remove( 0 );
				}
				// The stored timestamp goes to DataDownloader with the item and is updated only
				// after a successful download.
				long timestamp = StateManager.getTimestamp( item.filepath );
				DataDownloader downloader = new DataDownloader( item.url, item.filepath, timestamp, item.sha1_hash );
				downloader.run();
				if ( downloader.success )
					StateManager.setTimestamp( item.filepath, downloader.timestamp );
				else
					result = false;
			}
		}
	}

	void startRefresh()
	{
		// The downloader object doubles as the lock for refreshing, so only one refresh thread
		// runs at a time.
		synchronized ( downloader )
		{
			last_refresh_time_ms = System.currentTimeMillis();		
			if ( refreshing )
				return;
			
			if ( ads_disabled )
			    return;
			
			refreshing = true;
		}
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					runRefresh();
				}
				catch ( Exception e )
				{
					logError( "Error refreshing AdColony\n" );
				}

				// State is saved even when the refresh threw; refreshing is cleared last so a new
				// refresh can start.
				StateManager.saveState();

				synchronized ( downloader )
				{
					refreshing = false;
				}
			}
		}
		).start();
	}
	
	public void terminate()
	{
	    // downloadAll sees this only between items, so a download already running finishes.
	    terminated = true;
	}

	void setUpAdColonyFolder()
	{
		try
		{
			String sdcard = Environment.getExternalStorageState();
			if ( Environment.MEDIA_MOUNTED.equals( sdcard ) )
			{
				// External storage OK
				logInfo( "Storing ADC data externally." );
				// The external folder is preferred when storage is mounted, and any internal copy
				// is then removed.
				data_dir = Environment.getExternalStorageDirectory() + "/" + ".adc/";
				(new File( data_dir )).mkdirs();
				
				// If we previously used internal storage, delete this folder.
				File old_folder = new File( activity.getFilesDir().getAbsolutePath() + "/.adc" );
				Dir.delete( old_folder );     
				
				using_internal_storage = false;
			}
			else
			{
				// Use internal storage
				logInfo( "Storing ADC data internally." );
				data_dir = activity.getFilesDir().getAbsolutePath() + "/.adc/";
				(new File( data_dir )).mkdirs();
				using_internal_storage = true;
			}     
		}
		catch ( RuntimeException e )
		{
			logError( "Unexpected exception while inspecting filesystem:\n" + e.toString() );
		}        
		
		try
		{
		    // Free space is blocks times block size; bytes_per_block is long, so the product does
		    // not overflow int. For example, 1000 blocks of 4096 bytes is 4,096,000 bytes, under
		    // the limit, so storage_full is set.
		    StatFs stat = new StatFs( data_dir );
		    long bytes_per_block = stat.getBlockSize();
		    long available_bytes = stat.getAvailableBlocks() * bytes_per_block;
		    
		    // Stop new downloads when less than 20 MB are free.
		    if ( available_bytes < 20971520L ) 
		    {
		        storage_full = true;
		        logError( "Running out of storage space on device - no new video downloads." );
		    }
        }
        catch ( RuntimeException e )
        {
            logError( "Unexpected exception during StatFs:\n" + e.toString() );
        }
	}
}
