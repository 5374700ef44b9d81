package dev.ad3ia.achaarawi;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Host stand-in for Android's media session service, which Robolectric lacks (its session binder
 * drops every call): a controller's transport controls reach the session's Callback on the main
 * looper, as on a device. The host holds one session, the one whose callback was set last.
 * Registered for the start and the tests in robolectric.properties.
 */
public class MediaSessionHost {
    private static MediaSession.Callback callback;

    private static void post(Runnable call) {
        // Posted rather than called directly, so the callback runs from the main looper's queue as
        // on a device.
        new Handler(Looper.getMainLooper()).post(call);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler handler) {
            // The handler argument is ignored: callbacks always run on the main looper.
            callback = sessionCallback;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void play() {
            // The callback field is read when the post runs, so if no session has set one it
            // throws there.
            post(() -> callback.onPlay());
        }

        @Implementation
        protected void pause() {
            post(() -> callback.onPause());
        }

        @Implementation
        protected void skipToNext() {
            post(() -> callback.onSkipToNext());
        }

        @Implementation
        protected void skipToPrevious() {
            post(() -> callback.onSkipToPrevious());
        }
    }
}
