/*
 * Drives one webview takeover from building its page to its end. In API mode onApiResponse builds
 * the WebView with the takeover's style, puts it in the layout behind a progress bar and offers
 * the layout through onTakeoverLoad. That step either starts GalnofenActivity or hands the layout
 * to the app. Back presses, activity failures and releases from GalnofenActivity, and dismiss and
 * setStyle calls from the page, all arrive on the shared system channel, so each handler filters
 * by its id. dismiss and fail report to the takeover request, and they and every other end path
 * call clearRef, which stops all further callbacks.
 */
package galnofen.android.plugins.webview;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.core.ui.GalnofenActivityCallback;
import galnofen.android.core.ui.GalnofenActivityHandler;
import galnofen.android.core.ui.GalnofenActivityHandlerCallback;
import galnofen.android.core.ui.GalnofenActivityMetadata;
import galnofen.android.core.ui.ProgressbarLayout;
import galnofen.android.plugins.WebviewPlugin.WebViewCallback;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Runs one webview takeover, known by its id: builds its WebView, offers its layout to the app
 * (shown in GalnofenActivity, or taken as the custom view) and reports load, dismiss and failure
 * to the takeover request. From creation until clearRef it listens on the system channel for its
 * GalnofenActivity (back press closes the takeover), for the methods its page calls (dismiss,
 * setStyle) and, in API mode, for the API response that names the page or the API failure.
 */
public class GalnofenWebViewActivityHandler extends GalnofenActivityHandler implements GalnofenActivityHandlerCallback, WebViewCallback {

    private static final Logger log = new Logger(GalnofenWebViewActivityHandler.class);

    private final TakeoverRequest request;
    private final GalnofenWebViewConfiguration config;
    private final String id;
    private final GalnofenServices galnofenServices;
    private final GalnofenActivityMetadata metadata;
    private final GalnofenLayout layout;
    private WebView webView;
    private ProgressbarLayout progressbarLayout;
    /** Whether the page may call the SDK's methods (galnofen+hmi links). */
    private volatile boolean enableHmi;

    public GalnofenWebViewActivityHandler(TakeoverRequest request, GalnofenWebViewConfiguration config, String id,
            GalnofenContext galnofenContext, GalnofenServices galnofenServices, GalnofenActivityMetadata metadata,
            GalnofenLayout layout) {
        this.request = request;
        this.config = config;
        this.id = id;
        this.galnofenServices = galnofenServices;
        this.metadata = metadata;
        this.layout = layout;
        // Registering here means the handler hears its activity, method and API callbacks from
        // construction onward, until clearRef removes it.
        galnofenServices.getCallbackCenter().addCallbackToSystemChannel(this);
    }

    public WebView createWebView(Activity activity, GalnofenWebViewConfiguration config) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL that the router handles is consumed only while HMI is enabled. Every other
                // URL, and every URL when HMI is off, loads in the WebView as usual.
                return enableHmi && MethodRouter.routeHmi(id, Uri.parse(url), galnofenServices.getMethodHandlerRegistry());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar can be null before it is set or after clearRef, and then this
                // does nothing.
                if (progressbarLayout != null) {
                    progressbarLayout.hideProgressbar();
                }
            }
        });
        applyStyle();
        return webView;
    }

    public void setProgressbarLayout(ProgressbarLayout progressbarLayout) {
        this.progressbarLayout = progressbarLayout;
    }

    /**
     * Offers the layout to the app: shown built-in, it opens in GalnofenActivity; taken as the
     * custom view, the app's dismiss releases it; left alone, the takeover fails.
     */
    public void onTakeoverLoad(boolean enableHmi, GalnofenLayout layout, TakeoverRequest request,
            GalnofenActivityMetadata metadata) {
        this.enableHmi = enableHmi;
        TakeoverResponse response = request.getTakeoverResponse();
        // The layout and a dismiss hook are attached before the app's callback runs, so the app
        // can take the layout as its own view.
        response.setCustomView(layout);
        response.setOnCustomViewDismissRunnable(new Runnable() {
            @Override
            public void run() {
                clearRef();
            }
        });
        request.getCallback().onTakeoverLoad(request.getTakeoverEvent(), response);
        if (response.isShowBuiltInView()) {
            metadata.startActivity(request.getTakeoverEvent().getActivity());
        } else if (response.getTakeoverState() != TakeoverResponse.State.WAITING) {
            clearRef();
            request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException("not show built-in UI"));
        }
    }

    /**
     * Stops listening and drops the takeover's activity metadata and views.
     */
    public void clearRef() {
        // After this, no system-channel callback reaches the handler. Dropping webView also makes
        // later setStyle calls do nothing.
        galnofenServices.getCallbackCenter().removeCallbackOnSystemChannel(this);
        GalnofenActivity.removeGalnofenActivityMetadata(id);
        webView = null;
        progressbarLayout = null;
    }

    private void applyStyle() {
        // The flag is captured when the style is applied, so a setStyle call has to run applyStyle
        // again to take effect.
        final boolean scrollable = config.getGalnofenWebViewStyle().isScrollable();
        webView.setVerticalScrollBarEnabled(scrollable);
        webView.setHorizontalScrollBarEnabled(scrollable);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // When the page must not scroll, only move events are swallowed, so taps still
                // reach the page.
                return !scrollable && event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    private void dismiss() {
        TakeoverResponse response = request.getTakeoverResponse();
        if (response.getTakeoverState() == TakeoverResponse.State.WAITING) {
            // The app shows the layout itself: its dismiss reports and releases.
            response.dismiss();
        } else {
            // The built-in case: GalnofenActivity is asked to close, the handler releases, and the
            // app is told the takeover was dismissed.
            galnofenServices.getCallbackCenter().<GalnofenActivityCallback>getCallbackOnSystemChannel(GalnofenActivityCallback.class)
                    .onRequestClose(id);
            clearRef();
            request.getCallback().onTakeoverDismiss(request.getTakeoverEvent());
        }
    }

    private void fail(Exception e) {
        log.d(e);
        clearRef();
        // The cause is recorded on the takeover event and also passed, wrapped, to onTakeoverFail.
        request.getTakeoverEvent().addException(e);
        request.getCallback().onTakeoverFail(request.getTakeoverEvent(), new GalnofenException(e));
    }

    @Override
    public void onGalnofenActivityBackPressed(String galnofenRequestId) {
        // Every handler on the system channel hears every activity, so only events carrying this
        // takeover's id are acted on.
        if (id.equals(galnofenRequestId)) {
            dismiss();
        }
    }

    @Override
    public void onGalnofenActivityFail(String galnofenRequestId, Exception e) {
        if (id.equals(galnofenRequestId)) {
            fail(e);
        }
    }

    @Override
    public void onGalnofenActivityRelease(String galnofenRequestId) {
        if (id.equals(galnofenRequestId)) {
            clearRef();
        }
    }

    @Override
    public void onMethod(String webViewId, String method, JSONObject args) {
        if (!id.equals(webViewId)) {
            return;
        }
        // A dismiss call from the page takes the same path as a back press.
        if ("dismiss".equals(method)) {
            dismiss();
        } else if ("setStyle".equals(method) && webView != null) {
            // The style is merged with what the page sends and re-applied to the live WebView. The
            // call is ignored once clearRef has dropped the view.
            config.getGalnofenWebViewStyle().update(args);
            applyStyle();
        }
    }

    /**
     * API mode: the response names the page's URL (and may add style); the page is built on the
     * main thread and offered to the app.
     */
    @Override
    public void onApiResponse(String webViewId, String fileName, final String url, JSONObject cargo,
            final JSONObject styles, JSONObject data, String viewType, String link, String checkSum, final boolean enableHmi) {
        if (!id.equals(webViewId)) {
            return;
        }
        // All view work is posted to the services' handler, because the WebView and layout are
        // built there.
        galnofenServices.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (url == null) {
                        throw new GalnofenException("no url in the api response");
                    }
                    Activity activity = request.getTakeoverEvent().getActivity();
                    // The response's style is merged before the WebView is built, so applyStyle in
                    // createWebView sees it.
                    config.getGalnofenWebViewStyle().update(styles);
                    WebView view = createWebView(activity, config);
                    // The progress layout wraps the WebView, and the progress layout, not the
                    // WebView, becomes the takeover layout's content.
                    ProgressbarLayout progress = new ProgressbarLayout(activity, view);
                    setProgressbarLayout(progress);
                    layout.setView(progress);
                    view.loadUrl(url);
                    // The page starts loading before the layout is offered to the app.
                    onTakeoverLoad(enableHmi, layout, request, metadata);
                } catch (Exception e) {
                    // Any failure here, a missing URL included, ends the takeover through fail.
                    fail(e);
                }
            }
        });
    }

    @Override
    public void onApiFailed(String webViewId, Api api, final String method) {
        if (id.equals(webViewId)) {
            // Posted to the same handler as responses, so fail runs on the thread that builds the
            // views.
            galnofenServices.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    fail(new GalnofenException("api method failed: " + method));
                }
            });
        }
    }
}
