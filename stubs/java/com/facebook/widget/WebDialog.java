// Stand-in for the Facebook SDK 3.x web dialogs: plain. Shown, a dialog completes at once on the main
// thread with values built from its request: a feed dialog gives a "post_id", a requests dialog a
// "request" id (it fails without a "message", as the Graph API does), any other dialog its
// parameters back. It fails on a session that is not open; the user cancels when Settings says so.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.Settings;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final Session session;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.action = action;
            this.parameters = parameters == null ? new Bundle() : parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    public static class FeedDialogBuilder extends Builder {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "apprequests", parameters);
        }
    }

    private final Builder request;

    private WebDialog(Builder request) {
        super(request.context);
        this.request = request;
    }

    /**
     * No web page is loaded and the user never acts: the dialog closes itself, where the SDK's
     * dialog shows a page in a WebView and completes when the user submits or closes it.
     */
    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                dismiss();
                if (request.listener != null) {
                    complete(request.listener);
                }
            }
        });
    }

    private void complete(OnCompleteListener listener) {
        Session session = request.session;
        if (Settings.userCancels()) {
            listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
        } else if (session == null || !session.isOpened()) {
            listener.onComplete(null, new FacebookException("Attempted to use a session that was not open."));
        } else if (request.action.equals("apprequests") && !request.parameters.containsKey("message")) {
            listener.onComplete(null, new FacebookException("Missing message parameter"));
        } else {
            Bundle values = new Bundle();
            String id = Math.abs(session.getAccessToken().hashCode()) + "_" + System.nanoTime();
            if (request.action.equals("feed")) {
                values.putString("post_id", id);
            } else if (request.action.equals("apprequests")) {
                values.putString("request", id);
            } else {
                values.putAll(request.parameters);
            }
            listener.onComplete(values, null);
        }
    }
}
