/*
 * Base activity that builds a small blinking loading dialog in onCreate, then sets the subclass
 * layout and calls initView followed by initData. Clicks are routed to onClickView together with
 * the view id. The loading dialog is shown or dismissed through runnables posted with
 * runOnUiThread, so showLoadingDialog and dismissLoadingDialog may be called from a background
 * thread.
 */
package com.velnorix.gameplugin.ui.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnorix.gameplugin.utils.DimensionUtility;

public abstract class AbsFragmentActivity extends FragmentActivity implements View.OnClickListener {
    protected AbsFragmentActivity _this;
    protected boolean isondesk = true;
    private Dialog loadingDialog;
    private AnimationDrawable loadingAnimation;

    public AbsFragmentActivity() {
        this._this = this;
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void onClickView(View view, int viewId);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog: a small square blinking between two greys.
        loadingAnimation = new AnimationDrawable();
        loadingAnimation.addFrame(new ColorDrawable(Color.LTGRAY), 300);
        loadingAnimation.addFrame(new ColorDrawable(Color.DKGRAY), 300);
        ImageView loadingView = new ImageView(this);
        loadingView.setImageDrawable(loadingAnimation);
        loadingDialog = new Dialog(this);
        int size = DimensionUtility.dip2px(this, 48);
        loadingDialog.setContentView(loadingView, new ViewGroup.LayoutParams(size, size));
        // The dialog and its animation are created before this call, so initView or initData can
        // already use showLoadingDialog.
        refreshContentView();
    }


    public void changeDots(int id) {
    }

    public void changeDots0(int id) {
    }

    public void onClick(View v) {
        this.onClickView(v, v.getId());
    }

    /**
     * Can be called again later to re-inflate the layout. initView runs before initData so that
     * views exist when data is bound.
     */
    protected void refreshContentView() {
        setContentView(this.getLayoutId());
        this.initView();
        this.initData();
    }

    public abstract void refreshData();

    protected void onDestroy() {
        super.onDestroy();

    }


    public void dismissLoadingDialog() {
        // The runnable holds the dialog built in onCreate, so this must not be called before
        // onCreate has run.
        this.runOnUiThread(new DismissLoadingRunnable(loadingDialog));
    }

    /**
     * Calling this while the dialog is already up does nothing, because ShowLoadingRunnable checks
     * isShowing first.
     */
    public void showLoadingDialog() {
        this.runOnUiThread(new ShowLoadingRunnable(loadingDialog, loadingAnimation));
    }

    public interface OnRightViewClickListener {
        void OnClick(View view);
    }
}
