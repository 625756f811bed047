/*
 * Records the course of the app's takeovers in a CopyOnWriteArrayList, since callbacks may arrive
 * on other threads. `expect` waits on the main looper until enough steps have arrived, checks them
 * and clears them. On load, the recorder first runs the app's answer, then keeps the event, the
 * response and any offered view for the test to inspect. `listen` registers the recorder as the
 * app's callback.
 */
package testutil;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

/**
 * The app's TakeoverCallback: records the course of its takeovers ("start", "load", "dismiss",
 * "fail", "end") and answers each load as told (e.g. TakeoverResponse::showBuiltInView).
 * <pre>
 *   TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
 *   Takeovers.loadTakeover("plugin", null, null, activity);
 *   takeovers.expect("start", "load");
 * </pre>
 */
public class TakeoverRecorder implements TakeoverCallback {
    public final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Set by both load and fail, so after a failure it holds the failed event.
     */
    public volatile TakeoverEvent event;
    public volatile TakeoverResponse response;
    /** The view offered by the last load, when the app showed it or took it. */
    public volatile View view;
    /**
     * Run on each load as the app's answer, such as showing the built-in view, taking the view, or
     * doing nothing.
     */
    private final Consumer<TakeoverResponse> onLoad;

    private TakeoverRecorder(Consumer<TakeoverResponse> onLoad) {
        this.onLoad = onLoad;
    }

    /** Adds a recorder on the default channel, the app's. */
    public static TakeoverRecorder listen(Consumer<TakeoverResponse> onLoad) {
        TakeoverRecorder recorder = new TakeoverRecorder(onLoad);
        Galnofen.addCallback(recorder);
        return recorder;
    }

    /** Waits until the course has as many steps as given, checks it and starts a new one. */
    public void expect(String... course) {
        // Waits for at least as many steps as expected. The equality check then also catches any
        // extra steps that arrived.
        Looping.until(() -> heard.size() >= course.length);
        assertEquals(List.of(course), new ArrayList<>(heard));
        heard.clear();
    }

    /** The first WebView inside the offered view. */
    public WebView webView() {
        return find(view);
    }

    /**
     * Searches depth-first in child order and returns null when the view holds no WebView.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
        heard.add("start");
    }

    public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
        event = takeoverEvent;
        response = takeoverResponse;
        onLoad.accept(takeoverResponse);
        // Read after the answer. INIT means the app neither showed nor took the view, so `view`
        // stays null.
        view = takeoverResponse.getTakeoverState() == TakeoverResponse.State.INIT ? null : takeoverResponse.getCustomView();
        // Recorded last, so once `expect` sees "load" the response has been answered and captured.
        heard.add("load");
    }

    public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
        heard.add("dismiss");
    }

    public void onTakeoverFail(TakeoverEvent takeoverEvent, GalnofenException galnofenException) {
        event = takeoverEvent;
        heard.add("fail");
    }

    public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
        heard.add("end");
    }
}
