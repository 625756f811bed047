package com.velnorix.gameplugin.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public abstract class AbsFragmentActivity extends FragmentActivity implements View.OnClickListener {
    protected AbsFragmentActivity _this;
    protected boolean isondesk = true;

    /**
     * _this is set at construction, so subclasses can use it before onCreate runs.
     */
    public AbsFragmentActivity() {
        this._this = this;
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void onClickView(View view, int viewId);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
     * Order matters: views exist only after setContentView, and initData may rely on what initView
     * found. Calling this again rebuilds the whole screen.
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
        this.runOnUiThread(new DismissLoadingRunnable());
    }

    public void showLoadingDialog() {
        this.runOnUiThread(new ShowLoadingRunnable());
    }
}
