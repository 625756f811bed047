// Stand-in for the Facebook SDK 3.x session (sign-in): plain. Opening it stands for the login screen:
// it makes a token (or takes the cached one), keeps it in the token cache and reports each state
// change to the status callbacks on the main thread; the user cancels when Settings says so. A publish
// open given a permission not named publish* throws.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions;

        /**
         * The activity is ignored, so no login activity is started, where the SDK launches its
         * login from it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        /**
         * The activity is ignored here as well: no permission screen is shown.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public static class Builder {
        private String applicationId;
        private TokenCachingStrategy tokenCachingStrategy;

        /**
         * The context is ignored, so without setApplicationId the id stays null rather than being
         * read from the manifest metadata as the SDK's builder does.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy tokenCachingStrategy) {
            this.tokenCachingStrategy = tokenCachingStrategy;
            return this;
        }

        public Session build() {
            return new Session(applicationId, tokenCachingStrategy);
        }
    }

    private static volatile Session activeSession;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final String applicationId;
    private final TokenCachingStrategy tokenCache;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile String accessToken;
    private volatile Date expirationDate = new Date(0);
    private final List<String> permissions = new CopyOnWriteArrayList<String>();

    private Session(String applicationId, TokenCachingStrategy tokenCache) {
        this.applicationId = applicationId;
        this.tokenCache = tokenCache;
        Bundle cached = tokenCache == null ? null : tokenCache.load();
        if (cached != null) {
            accessToken = cached.getString("token");
            expirationDate = new Date(cached.getLong("expires"));
            String granted = cached.getString("permissions", "");
            permissions.addAll(granted.isEmpty() ? new ArrayList<String>() : Arrays.asList(granted.split(",")));
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** The session saved in this bundle by saveSession, its token taken from the cache, or null. */
    public static Session restoreSession(Context context, TokenCachingStrategy tokenCachingStrategy, StatusCallback callback,
            Bundle bundle) {
        String applicationId = bundle.getString("com.facebook.Session.applicationId");
        if (applicationId == null) {
            return null;
        }
        Session session = new Session(applicationId, tokenCachingStrategy);
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            bundle.putString("com.facebook.Session.applicationId", session.applicationId);
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /**
     * Any permission is accepted, where the SDK's read open throws on a publish permission.
     */
    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        for (String permission : request.permissions == null ? new ArrayList<String>() : request.permissions) {
            if (!permission.startsWith("publish")) {
                throw new FacebookException("not a publish permission: " + permission);
            }
        }
        open(request);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void closeAndClearTokenInformation() {
        if (tokenCache != null) {
            tokenCache.clear();
        }
        accessToken = null;
        permissions.clear();
        state = SessionState.CLOSED;
        report(null);
    }

    /** There is no login activity to hear from. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void open(OpenRequest request) {
        if (isOpened() || isClosed() || state == SessionState.OPENING) {
            throw new UnsupportedOperationException("Cannot open a session in state " + state);
        }
        addCallback(request.callback);
        final boolean tokenLoaded = state == SessionState.CREATED_TOKEN_LOADED;
        final List<String> requested = request.permissions;
        state = SessionState.OPENING;
        main.post(new Runnable() {
            public void run() {
                if (!tokenLoaded && Settings.userCancels()) {
                    state = SessionState.CLOSED_LOGIN_FAILED;
                    report(new FacebookOperationCanceledException("User canceled log in."));
                    return;
                }
                if (!tokenLoaded) {
                    accessToken = "token-" + UUID.randomUUID();
                    expirationDate = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60));
                    grant(requested);
                }
                state = SessionState.OPENED;
                report(null);
            }
        });
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
        }
        final List<String> requested = request.permissions;
        main.post(new Runnable() {
            public void run() {
                if (Settings.userCancels()) {
                    report(new FacebookOperationCanceledException("User canceled the permission request."));
                    return;
                }
                grant(requested);
                state = SessionState.OPENED_TOKEN_UPDATED;
                report(null);
            }
        });
    }

    private void grant(List<String> requested) {
        if (requested != null) {
            for (String permission : requested) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }
        if (tokenCache != null) {
            Bundle bundle = new Bundle();
            bundle.putString("token", accessToken);
            bundle.putLong("expires", expirationDate.getTime());
            bundle.putString("permissions", TextUtils.join(",", permissions));
            tokenCache.save(bundle);
        }
    }

    private void report(final Exception exception) {
        final SessionState reported = state;
        main.post(new Runnable() {
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, reported, exception);
                }
            }
        });
    }
}
