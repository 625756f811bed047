/*
 * A frame that holds the one view of a webview takeover. Its content can be replaced after the
 * frame is already on screen.
 */
package galnofen.android.plugins.webview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The view of a webview takeover, shown in GalnofenActivity or handed to the app as its custom
 * view; it holds the page's view, which may be set after the layout is shown.
 */
public class GalnofenLayout extends FrameLayout {

    public GalnofenLayout(Activity activity, GalnofenWebViewConfiguration config) {
        super(activity);
    }

    public void setView(View view) {
        // Clearing first keeps a single child, so each call replaces the previous view, which then
        // fills the frame.
        removeAllViews();
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
