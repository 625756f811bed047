/*
 * Holds one reporting event for ReportingManager's queue. It is either a video event stamped with
 * zone, ad, video file name and a UTC time string, or a bare external tracking URL.
 * ReportingManager later folds these into counts and time lists.
 */
package com.jirbo.adcolony;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// A reporting event waiting to be submitted
class PendingEntry
{
	PendingEntry(String type, AdColonyVideoAd ad, AdManager.VideoInfo info, boolean is_v4vc)
	{
		this.type = type;
		this.is_v4vc = is_v4vc;

		AdManager.VideoZoneInfo zinfo = ad.zone_info;

		zone_id = zinfo.zone();
		v4vc_client_side = zinfo.clientSideVC();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		time = format.format(new Date());

		if (info != null)
		{
			ad_id = info.adID();
			video_id = info.videoID();

			// Append the number following 'X' in the video id to the time stamp
			int x = video_id.indexOf('X');
			// With no 'X', x is -1 and the whole id is parsed. For example, id "abcX12" appends
			// "-12"; a zero or non-numeric tail appends nothing.
			try
			{
				int result = Integer.parseInt(video_id.substring(x + 1));
				if (result != 0)
					time += "-" + result;
			}
			catch (NumberFormatException e)
			{
			}
			if (is_v4vc)
				time += "v";

			// video_id now becomes the last path segment of the URL, e.g. ".../clip.mp4" gives
			// "clip.mp4".
			video_id = info.videoURL();
			video_id = video_id.substring(video_id.lastIndexOf('/') + 1);
		}
	}

	PendingEntry(String type, String url)
	{
		this.type = type;
		this.url = url;
	}

	/**
	 * Gives the device's current zone offset in "Z" pattern form, e.g. "+0100".
	 */
	static String timeOffset()
	{
		SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);

		return format.format(new Date());
	}

	public String toString()
	{
		return type + " : " + zone_id;
	}

	String zone_id;
	String ad_id;
	String video_id;
	String time;
	String type;
	String url;
	boolean is_v4vc;
	boolean v4vc_client_side;
}
