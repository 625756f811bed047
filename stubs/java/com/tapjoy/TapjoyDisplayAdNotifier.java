// Stand-in for the Tapjoy SDK's notifier (com.tapjoy.TapjoyDisplayAdNotifier): the display (banner)
// ad's view, or why there is none.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
    void getDisplayAdResponse(View adView);

    void getDisplayAdResponseFailed(String error);
}
