/*
 * Base fragment that inflates the subclass layout in onCreateView and stores it in mContentView.
 * It then calls initView and initData, so both hooks can look up views in mContentView. Clicks go
 * to onClickView with the view id.
 */
package com.velnorix.gameplugin.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected Activity _this;
    protected View mContentView = null;

    public BaseFragment() {
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void onClickView(View view, int viewId);

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here rather than in the constructor, because getActivity is only available once the
        // fragment is attached.
        this._this = this.getActivity();
        // Inflated with a null parent, so the layout root's own layout parameters are not resolved
        // against the container.
        this.mContentView = LayoutInflater.from(this.getActivity()).inflate(this.getLayoutId(), null);
        this.initView();
        this.initData();
        return this.mContentView;
    }

    public abstract void refreshData();

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onClick(View v) {
        this.onClickView(v, v.getId());
    }

    public void onStart() {
        super.onStart();
    }

    public void onPause() {
        super.onPause();
    }
}
