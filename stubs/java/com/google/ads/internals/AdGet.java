// Stand-in for the banner-ad SDK's ad fetcher (com.google.ads.internals.AdGet): on its own thread it
// fetches the close button and the local ad's image once, then the ad list
// ({"ads":[{"id","image","link"}]}) from the request URL with the ids the user already tapped, saves
// each ad's image under _sImageRoot and adds the ads to the Agency's list together.
package com.google.ads.internals;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.google.ads.AddActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdGet {
    /** Where the ad images, the close button and downloaded APKs are saved. */
    public static final String _sImageRoot = Environment.getExternalStorageDirectory().getPath() + "/adimages/";

    public AdGet(final Agency agency, final String url) {
        new Thread() {
            @Override
            public void run() {
                fetch(agency, url);
            }
        }.start();
    }

    private static void fetch(Agency agency, String url) {
        saveOnce(YiView._CloseButtonImageUrl, YiView._CloseButtonImagePath);
        saveOnce(Agency._LocalImageUrl, Agency._LocalImagePath);
        try {
            String request = Uri.parse(url).buildUpon().appendQueryParameter("touchedid", getTouchedId()).build().toString();
            JSONArray items = new JSONObject(new String(GetAndSave.get(request), StandardCharsets.UTF_8)).getJSONArray("ads");
            List<AdInfo> ads = new ArrayList<AdInfo>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AdInfo ad = new AdInfo("banner");
                ad.setId(item.getInt("id"));
                ad.setLinkUrl(item.getString("link"));
                File image = new GetAndSave(item.getString("image"), _sImageRoot + "ad" + ad.getId()).save();
                if (image != null) {
                    ad.setImagePath(image.getPath());
                    ads.add(ad);
                }
            }
            agency.getAds().addAll(ads);
        } catch (IOException | JSONException e) {
            MyLog.i("AdGet", "no ads from " + url + ": " + e);
        }
    }

    private static void saveOnce(String url, String path) {
        if (!new File(path).exists()) {
            new GetAndSave(url, path).save();
        }
    }

    /** The ids of the ads the user tapped, {"array":[ids]} (YiView saves them). */
    public static String getTouchedId() {
        Context context = AddActivity.getInstance(null).getContext();
        return context.getSharedPreferences("mySP", 0).getString("touchedid", "{\"array\":[]}");
    }
}
