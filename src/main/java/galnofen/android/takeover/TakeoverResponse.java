package galnofen.android.takeover;

import android.view.View;

import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.util.Logger;

public class TakeoverResponse {

    /**
     * INIT becomes SHOW or WAITING when the caller reacts during onTakeoverLoad. TakeoverMediation
     * turns an untouched INIT into IGNORE afterwards.
     */
    public static enum State {
        INIT, // default
        SHOW, // built-in view requested via showBuiltInView
        WAITING, // custom view handed out, waiting for dismiss
        IGNORE
    }

    private static final Logger log = new Logger(TakeoverResponse.class);
    private View customView;
    private Runnable onCustomViewDismissRunnable;
    private TakeoverRequest takeoverRequest;
    private State takeoverState = State.INIT;

    public TakeoverResponse(TakeoverRequest takeoverRequest) {
        this.takeoverRequest = takeoverRequest;
    }
    
    /**
     * Dismisses a custom view obtained through getCustomView and runs the
     * dismiss runnable, if one is set.
     */
    public void dismiss() {
        // Only a custom view that was handed out and not yet dismissed can be dismissed. In any
        // other case this only logs a warning.
        if (takeoverState == State.WAITING && customView != null) {
            takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
            takeoverRequest.getTakeoverResponse().setCustomView(null);

            if (onCustomViewDismissRunnable != null) {
                // A throwing runnable is logged and dropped, so dismiss still returns normally.
                // The runnable is cleared afterwards, so it runs at most once per set.
                try {
                    onCustomViewDismissRunnable.run();
                } catch (Exception e) {
                    log.d(e);
                }
                onCustomViewDismissRunnable = null;
            }
        } else {
            log.w("dismiss can only be used after getCustomView");
        }

    }

    public View getCustomView() {
        // Handing out a view moves the state to WAITING. If the built-in view was already
        // requested, or there is no view, the state is kept.
        if (takeoverState != State.SHOW && customView != null) {
            takeoverState = State.WAITING;
        }
        return customView;
    }

    public State getTakeoverState() {
        return takeoverState;
    }

    public boolean isShowBuiltInView() {
        return takeoverState == State.SHOW;
    }

    public void setCustomView(View view) {
        customView = view;
    }

    public void setOnCustomViewDismissRunnable(Runnable onCustomViewDismissRunnable) {
        this.onCustomViewDismissRunnable = onCustomViewDismissRunnable;
    }

    public void setTakeoverState(State state) {
        takeoverState = state;
    }

    public void showBuiltInView() {
        takeoverState = State.SHOW;
    }

}
