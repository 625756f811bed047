/*
 * Tests the screen base classes AbsFragmentActivity and BaseFragment through the minimal
 * subclasses Screen and Part, which use a platform list-item layout and record the hooks they
 * receive. Each base must set or inflate the layout before calling initView, then call initData,
 * and route clicks to onClickView with the clicked view's id. The activity base also shows and
 * dismisses a loading dialog.
 */
package com.velnorix.gameplugin.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /**
     * Public and static so Robolectric can instantiate it as an activity class.
     */
    public static class Screen extends AbsFragmentActivity {
        final List<String> calls = new ArrayList<>();

        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        /**
         * The recorded flag is true only if the base set the layout before calling initView.
         */
        @Override public void initView() { calls.add("initView:" + (findViewById(android.R.id.text1) != null)); }
        @Override public void initData() { calls.add("initData"); }
        @Override public void onClickView(View view, int viewId) { calls.add("click:" + viewId); }
        @Override public void refreshData() { }
    }

    public static class Part extends BaseFragment {
        final List<String> calls = new ArrayList<>();

        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        /**
         * The recorded flag is true only if the fragment base stored the inflated view before
         * calling initView.
         */
        @Override public void initView() { calls.add("initView:" + (mContentView != null)); }
        @Override public void initData() { calls.add("initData"); }
        @Override public void onClickView(View view, int viewId) { calls.add("click:" + viewId); }
        @Override public void refreshData() { }
    }

    @Test
    public void activityBaseSetsItsLayoutRoutesClicksAndShowsTheLoadingDialog() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        View text = screen.findViewById(android.R.id.text1);
        // The base itself is registered as the click listener; it forwards the click to
        // onClickView with the view's id.
        text.setOnClickListener(screen);
        text.performClick();
        assertEquals(List.of("initView:true", "initData", "click:" + android.R.id.text1), screen.calls);

        // The dialog is fetched as the latest one shown, since the base keeps its own reference.
        screen.showLoadingDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screen.dismissLoadingDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fragmentBaseInflatesItsLayoutAndRoutesClicks() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Part part = new Part();
        // commitNow runs the transaction at once, so the fragment's view and hooks exist before
        // the assertions.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
        // The fragment base keeps the host activity in _this once attached.
        assertSame(host, part._this);
        View text = part.getView().findViewById(android.R.id.text1);
        text.setOnClickListener(part);
        text.performClick();
        assertEquals(List.of("initView:true", "initData", "click:" + android.R.id.text1), part.calls);
    }
}
