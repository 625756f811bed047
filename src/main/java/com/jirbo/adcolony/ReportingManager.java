/*
 * Queues video and tracking events, folds them into per-type JSON saved as reporting.properties,
 * and posts each type to its endpoint on a background thread. Logging methods add a PendingEntry
 * under the pending_entries lock and call submit when no submission is running. submit drains the
 * queue into properties, calls processVideoEvents for every type and then processExtTracking, and
 * saves whatever was not delivered. A type is removed from properties only after the server
 * reports success, so failed posts accumulate and are retried. handleResult also decides V4VC
 * outcomes and reports them through AdColony.on_vc_result_handler.
 */
package com.jirbo.adcolony;

import android.os.Build;

import java.util.ArrayList;

// Class designed to handle video event tracking and external tracking URLs.
// Spawn a download request to upload the events and otherwise keep track of 
// status/progress.
//
// Pending events are either buffered up, or sent immediately if internet
// connectivity is available.
//
// For V4VC, we need to know if the batch of events we sent had at least a
// single successful impression event for a V4VC ad.

class ReportingManager
{
	/**
	 * Events not yet merged into properties. The list is also the lock shared by every producer
	 * and by the submit thread's merge step.
	 */
	static ArrayList<PendingEntry> pending_entries = new ArrayList<PendingEntry>();
	/**
	 * Undelivered data keyed by event type ("request", "impression", ..., "ext_tracking_url"). It
	 * is loaded once, then changed by the submit thread and saved after each pass.
	 */
	static JSON.JSObject properties;

	/**
	 * True from the moment submit starts a thread until that thread ends, whether it succeeds or
	 * fails. Producers check it so they don't start a second thread.
	 */
	static volatile boolean submitting_entries;
	/**
	 * Set when an undelivered V4VC impression is known (on load, when logged, or when sent).
	 * Cleared only when such an impression is confirmed.
	 */
	static volatile boolean urgent;

	/**
	 * Properties must be loaded before submit, because the submit thread reads and writes them.
	 * Submitting right away sends anything left from an earlier session.
	 */
	static void configure()
	{
		loadProperties();
		submit();
	}

	static void flush()
	{
		// Polls every 500 ms while a submission runs. It returns once the queue is empty or after
		// starting a new submission, without waiting for that submission to finish.
		for (;;)
		{
			synchronized (pending_entries)
		{
			if (pending_entries.size() == 0)
				return;
			else if (submitting_entries == false)
			{
				submit();
				return;
			}
		}
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException exc)
		{
		}
	}
	}

	/**
	 * Returns true whenever the response contains "Success", even when the V4VC part fails, so the
	 * caller drops the events either way. The VC outcome goes to on_vc_result_handler as a message
	 * whose what is 0 for failure or default_value for success.
	 */
	static boolean handleResult(String result, int default_value, boolean v4vc, boolean v4vc_client_side)
	{
		boolean success = false;

			if (!result.equals("ERROR"))
			{
				if (result.indexOf("Success") != -1)
				{
				success = true;

					// Was this a V4VC result?
					int first_marker = result.indexOf("{|V4VC|}");
					if (first_marker != -1)
					{
						// The payload lies between the first and last 8-character markers. For
						// example, "Success{|V4VC|}vc_failure{|V4VC|}" yields "vc_failure" and
						// reports failure; a single marker is ignored.
						int last_marker = result.lastIndexOf("{|V4VC|}");
						if (last_marker != first_marker)
						{
							String vc_url = result.substring(first_marker + 8, last_marker);
							if (vc_url.startsWith("vc_failure"))
							{
								AdColony.logError("VC failed.");
							AdColony.on_vc_result_handler.obtainMessage(0).sendToTarget();
							}
						else
						{
							// Client-side VC zones accept the tracking response alone. Otherwise
							// the payload is fetched as a URL, and its response must contain
							// "vc_success".
							if (v4vc_client_side)
							{
								AdColony.logInfo("Client-side VC success!");
								AdColony.on_vc_result_handler.obtainMessage(default_value).sendToTarget();
						}
						else
						{
							byte[] response = DataDownloader.download(vc_url);
							if (response == null)
							{
								AdColony.logError("No response from bank server.");
								AdColony.on_vc_result_handler.obtainMessage(0).sendToTarget();
							}
							else
							{
								if (new String(response).indexOf("vc_success") == -1)
								{
									AdColony.logError("VC failed.");
									AdColony.on_vc_result_handler.obtainMessage(0).sendToTarget();
								}
								else
								{
									AdColony.logInfo("VC success!");
									AdColony.on_vc_result_handler.obtainMessage(default_value).sendToTarget();
								}
							}
						}
						}
					}
					}
					else if (v4vc)
					{
						// A V4VC impression that got a plain success with no marker is still
						// reported to the handler as a failure.
						AdColony.logError("Expected |V4VC| in result, got:");
						AdColony.logError(result);
						AdColony.on_vc_result_handler.obtainMessage(0).sendToTarget();
					}
				}
			}
		return success;
	}

	static void loadProperties()
	{
		// The body runs only once per process. Any saved impression data marks urgent, and any
		// load failure, including a missing file, starts from an empty object.
		if (properties == null)
		{
			try
			{
				properties = JSON.load("reporting.properties");

				if (properties.contains("impression"))
				{
					urgent = true;
					AdColony.logDebug("There are urgent V4VC impressions to deliver.");
				}
			}
			catch (Exception exc)
			{
				properties = new JSON.JSObject();
			}
		}
	}

	// Log a pending buy click
	static void logVideoBuyClick(final AdColonyVideoAd ad)
	{
		synchronized (pending_entries)
		{
			AdManager.VideoInfo info = ad.video_info;
			boolean is_v4vc = ad.for_vc;

			PendingEntry entry = new PendingEntry("buy_click", ad, info, is_v4vc);
			pending_entries.add(entry);

			// The flag is checked and submit started while still holding the lock, so another
			// producer can't slip in between and start a second thread.
			if (submitting_entries == false)
				submit();
		}
		// External tracking for the ad runs after the lock is released.
		ad.track("ext_tracking_download");
	}

	// Log a pending continue click
	static void logVideoContinueClick(AdColonyVideoAd ad)
	{
		synchronized (pending_entries)
		{
			AdManager.VideoInfo info = ad.video_info;
			boolean is_v4vc = ad.for_vc;

			PendingEntry entry = new PendingEntry("continue_click", ad, info, is_v4vc);
			pending_entries.add(entry);

			if (submitting_entries == false)
				submit();
		}
	}

	// Log a pending impression
	static void logVideoImpression(final AdColonyVideoAd ad, boolean pretended)
	{
		synchronized (pending_entries)
		{
			// Pretended impressions never count as V4VC, so they neither set urgent nor mark the
			// zone as a VC zone.
			boolean is_v4vc = ad.for_vc && !pretended;

			if (is_v4vc)
				urgent = true;

			AdManager.VideoInfo info = ad.video_info;

			PendingEntry entry = new PendingEntry("impression", ad, info, is_v4vc);
			pending_entries.add(entry);

			if (submitting_entries == false)
				submit();
		}
		ad.track("ext_tracking_impression");
	}

	// Log a pending info click
	static void logVideoInfoClick(AdColonyVideoAd ad)
	{
		synchronized (pending_entries)
		{
			AdManager.VideoInfo info = ad.video_info;
			boolean is_v4vc = ad.for_vc;

			PendingEntry entry = new PendingEntry("info_click", ad, info, is_v4vc);
			pending_entries.add(entry);

			if (submitting_entries == false)
				submit();
		}
		ad.track("ext_tracking_info");
	}

	// Log a pending request; it is sent with the next submission
	static void logVideoRequest(AdColonyVideoAd ad)
	{
		synchronized (pending_entries)
		{
			// Requests carry no VideoInfo, so ad_id and video_id stay null. The entry waits for
			// the next submission that another event triggers.
			PendingEntry entry = new PendingEntry("request", ad, null, false);
			pending_entries.add(entry);
		}
	}

	// Log a pending start
	static void logVideoStart(AdColonyVideoAd ad)
	{
		synchronized (pending_entries)
		{
			AdManager.VideoInfo info = ad.video_info;
			boolean is_v4vc = ad.for_vc;

			PendingEntry entry = new PendingEntry("start", ad, info, is_v4vc);
			pending_entries.add(entry);

			if (submitting_entries == false)
				submit();
		}
		ad.track("ext_tracking_start");
	}

	// Deliver pending external tracking URLs
	static void processExtTracking()
	{
		final JSON.JSObject pending_events = properties.get("ext_tracking_url");

		// Returns if no URLs are stored. It also returns if the activity is finishing, in which
		// case the list stays in properties for later.
		if (pending_events == null)
			return;

		if (AdColony.activity().isFinishing())
			return;

		// The list is removed first and only the undelivered part is put back.
		properties.remove("ext_tracking_url");
		JSON.JSArray remaining_events = new JSON.JSArray();

		boolean errors = false;

		for (int i = 0; i < pending_events.count(); i++)
		{
			String url = pending_events.get(i).toString();
			byte[] response = null;

			// After the first failed download no further URLs are tried. For example, with [a, b,
			// c] and b failing, a is delivered and [b, c] is kept in order.
			if (!errors)
			response = DataDownloader.download(url, true);

			if (response == null)
			{
				errors = true;
				remaining_events.add(url);
			}
		}

		if (errors)
		{
			AdColony.logDebug("ADC track failed - will retry later.");
			properties.set("ext_tracking_url", remaining_events);
		}
	}

	// Deliver pending video tracking data
	static void processVideoEvents(final String tracking_type, final String delivery_url)
	{
		JSON.JSObject pending_events = properties.get(tracking_type);
		if (pending_events == null)
			return;
		if (AdColony.activity().isFinishing())
			return;

		// Metadata is written into the stored object itself, so a retried payload carries fresh
		// values.
		pending_events.set("adc_version", "1.9.13");
		pending_events.set("time_offset", PendingEntry.timeOffset());
		pending_events.set("app_id", AdColony.adManager().app_id);
		pending_events.set("device_id", AdColony.getDeviceID());
		pending_events.set("custom_id", AdColony.getCustomID());
		pending_events.set("network_type", NetworkStatus.status());
		pending_events.set("tracking_type", tracking_type);

		final String url_data = pending_events.toJSON();

		String url_string;
		StringBuilder url_builder = new StringBuilder();

		url_builder.append(delivery_url);

		url_builder.append("&os_name=android");
		url_builder.append("&device_brand=" + NetworkStatus.url_encoded(Build.MANUFACTURER));
		url_builder.append("&os_version=" + NetworkStatus.url_encoded(Build.VERSION.RELEASE));
		url_builder.append("&device_model=" + NetworkStatus.url_encoded(Build.MODEL));

		url_builder.append("&device_type=");
		if (AdColony.isTablet())
			url_builder.append("tablet");
		else
			url_builder.append("phone");

		url_builder.append("&adc_version=" + NetworkStatus.url_encoded("1.9.13"));
		url_builder.append("&app_version=" + NetworkStatus.url_encoded(AdColony.app_version));

		url_builder.append("&origin_store=" + NetworkStatus.url_encoded(AdColony.origin_store));
		url_builder.append("&available_stores=" + NetworkStatus.url_encoded(AdColony.available_stores));

		url_builder.append("&dev_id=" + NetworkStatus.url_encoded(AdColony.getDeviceID()));
		url_builder.append("&custom_id=" + NetworkStatus.url_encoded(AdColony.getCustomID()));
		url_builder.append("&imei=" + NetworkStatus.url_encoded(AdColony.imei));
		url_builder.append("&android_id=" + NetworkStatus.url_encoded(AdColony.android_id));

		// The hash covers the JSON body, not the query string.
		url_builder.append("&hash=" + URLSigner.getHash(url_data, "SIGNING_KEY_PLACEHOLDER"));
		url_string = url_builder.toString();

		boolean v4vc_zone = false;
		// The flags are looked up with find in the aggregated payload, where submit wrote them per
		// zone as "YES" or "NO".
		JSON.JSObject is_v4vc = pending_events.find("is_vc_zone");
		if (is_v4vc != null && is_v4vc.toString().equals("YES"))
			v4vc_zone = true;

		if (v4vc_zone)
		{
			if (tracking_type.equals("impression"))
				urgent = true;
		}

		boolean v4vc_client_side = false;
		JSON.JSObject is_v4vc_client_side = pending_events.find("vc_client_side");
		if (is_v4vc_client_side != null && is_v4vc_client_side.toString().equals("YES"))
			v4vc_client_side = true;

		String result = null;

		int default_value = 0;

		// default_value is the amount sent on VC success. It is 1 for requests; otherwise it is
		// the sum of every ad's count across zones, e.g. ad counts 2 and 1 give 3. A malformed
		// structure falls back to 1.
		if (tracking_type.equals("request"))
			default_value = 1;
		else
		{
			try
			{
				JSON.JSObject zone_infos = pending_events.get("zone_data");
				for (JSON.JSObject zone_info : zone_infos)
				{
					JSON.JSObject adinfos = zone_info.get("adinfo");
					for (JSON.JSObject adinfo : adinfos)
					{
						default_value += adinfo.getInt("count");
					}
				}
			}
			catch (Exception ex)
			{
				default_value = 1;
			}
		}

		// check if we need to wait for a v4vc impression confirmation
		boolean needs_confirmation = false;

		if (v4vc_zone && tracking_type.equals("impression"))
			needs_confirmation = true;

		// A blocking POST on the submit thread. A response of "ERROR" is treated as failure by
		// handleResult.
		result = HTTPRequest.post(url_string, url_data, "text/json");

		// On success the type is dropped so it isn't resent. On failure it stays, and new events
		// merge into it before the next attempt.
		if (handleResult(result, default_value, needs_confirmation, v4vc_client_side))
		{
			properties.remove(tracking_type);
			if (needs_confirmation)
				urgent = false;
		}
		else
		{
			AdColony.logDebug("ADC event submission failed - will retry later.");
		}
	}

	static void saveProperties()
	{
		synchronized (properties)
		{
			try
			{
				properties.save("reporting.properties");
			}
			catch (Exception exc)
			{
				AdColony.logError("Failed to save reporting.properties");
			}
		}
	}

	public static void submit()
	{
		// With no connection nothing starts, and events stay queued until a later call.
		if (NetworkStatus.isConnected())
		{
			// Set on the caller's thread before the thread starts, so a producer checking right
			// after sees it.
			submitting_entries = true;

			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						synchronized (pending_entries)
						{
							while (pending_entries.size() > 0)
							{
								// Entries are taken from the end, so they are merged newest first.
								PendingEntry pending = pending_entries.remove(pending_entries.size() - 1);

								if (pending.type.equals("ext_tracking_url"))
								{
									if (!properties.contains(pending.type))
										properties.set(pending.type, new JSON.JSArray());
									properties.get(pending.type).add(pending.url);
									continue;
								}

								// Accumulate data into the pending request property location
								if (!properties.contains(pending.type))
									properties.set(pending.type, new JSON.JSObject());

								JSON.JSObject data = properties.get(pending.type);
								if (!data.contains("zone_data"))
									data.set("zone_data", new JSON.JSObject());
								JSON.JSObject zones = data.get("zone_data");

								String zone_id = pending.zone_id;
								String ad_id = pending.ad_id;
								boolean request = pending.type.equals("request");

								// The zone's VC flags are fixed by the first non-request entry
								// seen for that zone; later entries don't change them.
								boolean first = !zones.contains(pending.zone_id);
								if (first)
								{
									zones.set(zone_id, new JSON.JSObject());
									if (request)
									{
										zones.get(zone_id).set("count", new JSON.JSNumber(0L));
										zones.get(zone_id).set("times", new JSON.JSArray());
									}
									else
									{
										if (pending.is_v4vc)
											zones.get(zone_id).set("is_vc_zone", "YES");
										else
											zones.get(zone_id).set("is_vc_zone", "NO");
										if (pending.v4vc_client_side)
											zones.get(zone_id).set("vc_client_side", "YES");
										else
											zones.get(zone_id).set("vc_client_side", "NO");
										zones.get(zone_id).set("adinfo", new JSON.JSObject());
									}
								}

								JSON.JSObject entry;
								if (request)
									entry = zones.get(zone_id);
								else
								{
									if (!zones.get(zone_id).get("adinfo").contains(ad_id))
									{
										zones.get(zone_id).get("adinfo").set(ad_id, new JSON.JSObject());
										zones.get(zone_id).get("adinfo").get(ad_id).set("count", new JSON.JSNumber(0L));
										zones.get(zone_id).get("adinfo").get(ad_id).set("times", new JSON.JSArray());
									}
									entry = zones.get(zone_id).get("adinfo").get(ad_id);
								}

								// Each event adds 1 to count and its time to times; e.g. two
								// impressions of one ad give count 2 and two time strings.
								// Requests count per zone, other types per ad within adinfo.
								entry.set("count", entry.getInt("count") + 1);
								entry.get("times").add(new JSON.JSString(pending.time));
							}
						}

						// Deliver each event type, retrying urgent impressions in between
						processVideoEvents("impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack");

						processVideoEvents("request", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidRequestTrack");
						// Impressions are retried between every other type, so one that failed
						// gets several attempts per pass.
						processVideoEvents("impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack");

						processVideoEvents("start", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidStartTrack");
						processVideoEvents("impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack");

						processVideoEvents("info_click", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidInfoTrack");
						processVideoEvents("impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack");

						processVideoEvents("buy_click", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidDownloadTrack");
						processVideoEvents("impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack");

						processVideoEvents("continue_click", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidContinueTrack");
						processVideoEvents("impression", "http://www.tracking.example/clients/index.php?section=tracking_1_9_6&action=acVidImpressionTrack");

						// External tracking URLs
						processExtTracking();

						// Save remaining pending events for submission later
						saveProperties();
					}
					catch (Exception e)
					{
						AdColony.logError("Reporting failed to submit");
					}
					// Cleared after the catch, so a failed pass still lets the next submit start.
					submitting_entries = false;
				}
			});
			t.start();
		}
	}

	/**
	 * External tracking URLs go through the same queue and are merged into properties by the
	 * submit thread.
	 */
	static void submitTrackingURL(String url)
	{
		synchronized (pending_entries)
		{
			PendingEntry entry = new PendingEntry("ext_tracking_url", url);
			pending_entries.add(entry);
			if (submitting_entries == false)
				submit();
		}
	}

	/**
	 * Starts a submission only if none is running. Checking under the queue lock keeps two such
	 * callers from both starting one.
	 */
	public static void synchronizedSubmit()
	{
		synchronized (pending_entries)
		{
			if (submitting_entries == false)
				submit();
		}
	}
}
