/*
 * Wraps an AlertDialog whose content is a vertical LinearLayout inside a ScrollView, so callers
 * can append any number of views and scroll through them. The dialog is built once, in the
 * constructor. addView and getContainer work on that same container, while show, hide, isShowing
 * and setOnDismissListener delegate to the built dialog.
 */
package galnofen.android.core.ui.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class FeedDialog {
    private LinearLayout container;
    private Dialog dialog;
    private Context context;
    private String title;
    private Window window;

    public FeedDialog(Context ctx, String title) {
        context = ctx;
        this.title = title;
        // Builds the dialog at once, so every other method can rely on container and dialog being
        // set.
        createDialog();
    }

    private void createDialog() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(android.R.color.transparent);
        container.setScrollContainer(true);
        LayoutParams mapLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container.setLayoutParams(mapLP);

        ScrollView sv = new ScrollView(context);
        sv.setSmoothScrollingEnabled(true);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The ScrollView holds the container as its single child; views added later land in the
        // container and grow the scrollable content.
        sv.addView(container);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(sv);
        // A null title leaves the dialog without a title area.
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        // The window is fetched from the created dialog because the builder exposes no window of
        // its own.
        dialog = alertDialogBuilder.create();
        window = dialog.getWindow();
        // set attributes
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 100f;// 0.0f , no dim 1.0f full dim
        params.windowAnimations = android.R.style.Animation_Translucent;
    }

    public void addView(View v) {
        container.addView(v);
    }

    public LinearLayout getContainer() {
        return container;
    }

    public void hide() {
        dialog.hide();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void show() {
        dialog.show();
    }

}
