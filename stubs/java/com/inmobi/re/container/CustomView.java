// Stand-in for the InMobi SDK's browser button (com.inmobi.re.container.CustomView): the switch icon
// it is given shows as the view's enabled state.
package com.inmobi.re.container;

import android.content.Context;
import android.view.View;

public class CustomView extends View {
    public enum SwitchIconType {
        FORWARD_ACTIVE, FORWARD_INACTIVE
    }

    public CustomView(Context context) {
        super(context);
    }

    public void setSwitchInt(SwitchIconType type) {
        setEnabled(type == SwitchIconType.FORWARD_ACTIVE);
    }
}
