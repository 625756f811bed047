// Stand-in for the AppDriver SDK's authorisation check (net.jalnedor.appdriver.sdk.compress.AuthCheckTask):
// asks the AppDriver server whether the activity's app may show promotions for the media id the
// activity was started with (extra MEDIA_ID): GET /auth?media_id=&package= -> {"authorized":bool}.
// Any failure counts as not authorised.
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import net.jalnedor.appdriver.sdk.AppDriverFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCheckTask extends AsyncTask<Void, Void, Boolean> {
    private final String url;

    public AuthCheckTask(Activity activity) {
        url = Uri.parse(SdkUtil.SERVER + "auth").buildUpon()
                .appendQueryParameter("media_id", String.valueOf(activity.getIntent().getIntExtra(AppDriverFactory.MEDIA_ID, 0)))
                .appendQueryParameter("package", activity.getPackageName())
                .build().toString();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return new JSONObject(SdkUtil.get(url)).getBoolean("authorized");
        } catch (IOException | JSONException e) {
            SdkUtil.logException("AuthCheckTask", "auth check failed", e);
            return false;
        }
    }
}
