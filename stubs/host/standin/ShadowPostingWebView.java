// Stand-in for the device's WebView sending a form: Robolectric's WebView shadow records the pages
// loaded by URL but drops postUrl; this shadow (registered in robolectric.properties) also keeps
// the URL and body of the last post.
package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    private String lastPostedUrl;
    private byte[] lastPostData;

    /**
     * Only records the post, unlike WebView, which loads the URL and sends the body by POST.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostedUrl = url;
        lastPostData = postData;
    }

    public String getLastPostedUrl() {
        return lastPostedUrl;
    }

    public byte[] getLastPostData() {
        return lastPostData;
    }
}
