/*
 * Keeps per-zone playback counters and per-file timestamps in memory, loaded once from
 * state.properties and written back by saveState. Loaded data sits in the old_ maps. findZoneState
 * and getTimestamp copy an entry into the live maps on first access, and only the live maps are
 * saved, so entries not touched this session are dropped at the next save. configure must run
 * before any other method, since it creates lock and the maps.
 */
package com.jirbo.adcolony;

import java.util.HashMap;

// Persists per-zone state and timestamps across sessions in state.properties.

class StateManager
{
	static Object lock;

	static HashMap<String,Long> timestamps;
	static HashMap<String,Long> old_timestamps;

	static volatile boolean loaded;
	/**
	 * True until saveState has written at least one zone. While it is true, a save that holds only
	 * timestamps writes nothing.
	 */
	static boolean empty;

	static class ZoneState
	{
		ZoneState(String zone)
		{
			zone_id = zone;
		}

		/**
		 * cur_plays and cur_interval are never stored, so they restart at 0 each session. A
		 * missing playlist_index reads as 0.
		 */
		ZoneState(JSON.JSObject obj)
		{
			zone_id = obj.getString("zone_id");
			last_vc_date = obj.getString("last_vc_date");
			cur_vc_plays = obj.getInt("cur_vc_plays");
			playlist_index = obj.getInt("playlist_index",0);
			last_session = obj.getLong("last_session");

			cur_plays = 0;
			cur_interval = 0;
		}

		void store(JSON.JSObject obj)
		{
			obj.set("zone_id",zone_id);
			obj.set("last_vc_date",last_vc_date);
			obj.set("cur_vc_plays",cur_vc_plays);
			obj.set("playlist_index",playlist_index);
			obj.set("last_session",last_session);
		}

		String zone_id;
		String last_vc_date = "never";
		int cur_vc_plays;
		int cur_plays;
		int playlist_index;
		int cur_interval;
		long last_session;
		int cur_video_plays;
	}

	static HashMap<String,ZoneState> zone_state;
	static HashMap<String,ZoneState> old_zone_state;

	static void clearCurPlays()
	{
		synchronized (lock)
		{
			for (ZoneState s : zone_state.values()) s.cur_plays = 0;
			for (ZoneState s : old_zone_state.values()) s.cur_plays = 0;
		}
	}

	static void configure()
	{
		// A second call does nothing until unload clears loaded. The next call then rebuilds every
		// map from the file.
		if (loaded) return;

		empty = true;
		lock = new Object();

		timestamps = new HashMap<String,Long>();
		old_timestamps = new HashMap<String,Long>();
		zone_state = new HashMap<String,ZoneState>();
		old_zone_state = new HashMap<String,ZoneState>();

		try
		{
			JSON.JSObject root = JSON.load("state.properties");

			if (root.contains("timestamps"))
			{
				JSON.JSObject timestamps_obj = root.get("timestamps");
				for (String filepath : timestamps_obj.keys())
					old_timestamps.put(filepath,timestamps_obj.getLong(filepath));
			}
			if (root.contains("zone_state"))
			{
				JSON.JSObject zones_obj = root.get("zone_state");
				for (String key : zones_obj.keys())
				{
					ZoneState zone = new ZoneState(zones_obj.get(key));
					old_zone_state.put(zone.zone_id,zone);
				}
			}
		}
		catch (Exception exc)
		{
		}

		// loaded is set even if reading failed, so saveState can still write new state.
		loaded = true;
	}

	/**
	 * Callers must hold lock. The lookup moves a saved state into zone_state, or creates a fresh
	 * one, so every zone asked about is saved next time.
	 */
	static ZoneState findZoneState(String zone_id)
	{
		ZoneState s = zone_state.get(zone_id);
		if (s == null)
		{
			s = old_zone_state.get(zone_id);
			if (s == null)
			{
				s = new ZoneState(zone_id);
			}
			zone_state.put(zone_id,s);
		}
		return s;
	}

	static int getCurInterval(String zone_id)
	{
		synchronized (lock)
		{
			return findZoneState(zone_id).cur_interval;
		}
	}

	static int getCurPlays(String zone_id)
	{
		synchronized (lock)
		{
			return findZoneState(zone_id).cur_plays;
		}
	}

	static int getCurVCPlays(String zone_id)
	{
		synchronized (lock)
		{
			return findZoneState(zone_id).cur_vc_plays;
		}
	}

	static Long getLastSession(String zone_id)
	{
		synchronized (lock)
		{
			return findZoneState(zone_id).last_session;
		}
	}

	static String getLastVCPlayDate(String zone_id)
	{
		synchronized (lock)
		{
			return findZoneState(zone_id).last_vc_date;
		}
	}

	static int getPlaylistIndex(String zone_id)
	{
		synchronized (lock)
		{
			return findZoneState(zone_id).playlist_index;
		}
	}

	static long getTimestamp(String filepath)
	{
		synchronized (lock)
		{
			// Unknown paths read as 0 and are recorded, so that 0 is saved too.
			long result = 0;

			if (timestamps.containsKey(filepath))
				result = timestamps.get(filepath);
			else
			{
				if (old_timestamps.containsKey(filepath))
					result = old_timestamps.get(filepath);
				timestamps.put(filepath,result);
			}
			return result;
		}
	}

	static void saveState()
	{
		if (!loaded) 
			return;

		synchronized (lock)
		{
			try
			{
				JSON.JSObject root = new JSON.JSObject();

				JSON.JSObject timestamps_obj = new JSON.JSObject();
				root.set("timestamps",timestamps_obj);

				for (String filepath : timestamps.keySet())
					timestamps_obj.set(filepath,new JSON.JSNumber(timestamps.get(filepath).longValue()));

				JSON.JSObject zones_obj = new JSON.JSObject();
				root.set("zone_state",zones_obj);

				for (ZoneState s : zone_state.values())
				{
					// Any zone state sets empty to false for good, so later saves write the file
					// even with no zones.
					empty = false;
					JSON.JSObject zone_obj = new JSON.JSObject();
					zones_obj.set(s.zone_id,zone_obj);
					s.store(zone_obj);
				}

				if (!empty)
				{
					root.save("state.properties");
					AdColony.logInfo("Saved state.properties.");
				}
			}
			catch (Exception exc)
			{
				AdColony.logError("Failed to save state.properties");
			}
		}
	}

	static void setCurInterval(String zone_id, int value)
	{
		synchronized (lock)
		{
			findZoneState(zone_id).cur_interval = value;
		}
	}

	static void setCurPlays(String zone_id, int value)
	{
		synchronized (lock)
		{
			findZoneState(zone_id).cur_plays = value;
		}
	}

	static void setCurVCPlays(String zone_id, int value)
	{
		synchronized (lock)
		{
			findZoneState(zone_id).cur_vc_plays = value;
		}
		// VC play counts are written to disk at once, unlike the other setters.
		saveState();
	}

	static void setLastSession(String zone_id, long value)
	{
		synchronized (lock)
		{
			findZoneState(zone_id).last_session = value;
		}
	}

	static void setLastVCPlayDate(String zone_id, String value)
	{
		synchronized (lock)
		{
			findZoneState(zone_id).last_vc_date = value;
		}
	}

	static void setPlaylistIndex(String zone_id, int value)
	{
		synchronized (lock)
		{
			findZoneState(zone_id).playlist_index = value;
		}
	}

	static void setTimestamp(String filepath, long value)
	{
		synchronized (lock)
		{
			timestamps.put(filepath,value);
		}
	}

	static void unload()
	{
		if (loaded == false) return;
		// Saves before clearing loaded, since saveState does nothing once loaded is false.
		saveState();
		synchronized (lock)
		{
			loaded = false;
		}
	}
}
