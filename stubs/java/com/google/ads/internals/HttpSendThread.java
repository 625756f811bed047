// Stand-in for the banner-ad SDK's report sender (com.google.ads.internals.HttpSendThread): sends one
// view or click report of an ad to the ad server,
// GET http://sdk.api.ads.example/ads/do.ashx?type=<view|click>&id=&imei=&appname=.
package com.google.ads.internals;

import android.net.Uri;

import java.io.IOException;

public class HttpSendThread extends Thread {
    private final String imei;
    private final String appId;
    private String action;
    private int adId;

    public HttpSendThread(String imei, String appId) {
        this.imei = imei;
        this.appId = appId;
    }

    public void send(String action, int adId) {
        this.action = action;
        this.adId = adId;
        start();
    }

    @Override
    public void run() {
        String url = Uri.parse("http://sdk.api.ads.example/ads/do.ashx").buildUpon()
                .appendQueryParameter("type", action)
                .appendQueryParameter("id", String.valueOf(adId))
                .appendQueryParameter("imei", imei)
                .appendQueryParameter("appname", appId)
                .build().toString();
        try {
            GetAndSave.get(url);
        } catch (IOException e) {
            MyLog.i("HttpSendThread", action + " report not sent: " + e);
        }
    }
}
