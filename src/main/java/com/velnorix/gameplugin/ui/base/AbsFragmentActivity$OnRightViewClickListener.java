package com.velnorix.gameplugin.ui.base;

import android.view.View;

/**
 * Single-method callback that receives the clicked View through OnClick.
 */
public interface AbsFragmentActivity$OnRightViewClickListener {
    void OnClick(View view);
}
