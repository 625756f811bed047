// Stand-in for the AppDriver SDK's promotion view (net.jalnedor.appdriver.sdk.AppDriverPromotionLayout):
// showPromotionView asks the AppDriver server for the promotion page of the settings given,
// GET /promotion?campaign=&click=&cross_media=&crosswall=&interstitial=&identifier=&item_*=&orientation=,
// and shows it in a web view; a click campaign opens that address in the browser instead.
package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;

import net.jalnedor.appdriver.sdk.compress.SdkUtil;

public class AppDriverPromotionLayout extends FrameLayout {
    private final Activity activity;
    private final WebView webView;
    private final Uri.Builder promotion = Uri.parse(SdkUtil.SERVER + "promotion").buildUpon();
    private boolean clickCampaign;

    public AppDriverPromotionLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        webView = new WebView(activity);
        addView(webView);
    }

    private void set(String name, Object value) {
        promotion.appendQueryParameter(name, String.valueOf(value));
    }

    public void setISOrientationVal(String orientation) {
        set("orientation", orientation);
    }

    public void setCrossMediaId(int crossMediaId) {
        set("cross_media", crossMediaId);
    }

    public void setCrossWall(boolean crossWall) {
        set("crosswall", crossWall);
    }

    public void setInterstitial(boolean interstitial) {
        set("interstitial", interstitial);
    }

    public void setCampaignId(int campaignId) {
        set("campaign", campaignId);
    }

    public void setClickCampaign(boolean clickCampaign) {
        this.clickCampaign = clickCampaign;
        set("click", clickCampaign);
    }

    public boolean getClickCampaign() {
        return clickCampaign;
    }

    public void setIdentifier(String identifier) {
        set("identifier", identifier);
    }

    public void setItemIdentifier(String itemIdentifier) {
        set("item_identifier", itemIdentifier);
    }

    public void setItemPrice(int itemPrice) {
        set("item_price", itemPrice);
    }

    public void setItemName(String itemName) {
        set("item_name", itemName);
    }

    public void setItemImage(String itemImage) {
        set("item_image", itemImage);
    }

    public void showPromotionView() {
        final String url = promotion.build().toString();
        if (clickCampaign) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    final String page = SdkUtil.get(url);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(url, page, "text/html", "UTF-8", null);
                        }
                    });
                } catch (IOException e) {
                    SdkUtil.logException("AppDriverPromotionLayout", "no promotion from " + url, e);
                }
            }
        }.start();
    }
}
