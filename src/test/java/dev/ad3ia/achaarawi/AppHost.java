package dev.ad3ia.achaarawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import dev.ad3ia.achaarawi.Activities.MainActivity;
import dev.ad3ia.achaarawi.Services.MediaPlayerService;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part for this app, which Robolectric leaves to its caller; the start and the tests go
 * through it. It starts the app's process afresh, launches MainActivity, hands each started-service
 * intent to one MediaPlayerService (created once, onStartCommand for each intent, destroyed after
 * stopSelf), brings the notification's intent to the MainActivity on top (it is singleTop), runs
 * AsyncTasks on a background thread, and does what the user and other apps do.
 */
public class AppHost {
    public ActivityController<MainActivity> activity;
    public ServiceController<MediaPlayerService> service;
    private final PausedExecutorService background = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();
    private int startId;

    public AppHost() {
        // Robolectric keeps the app's own static state from one test to the next; a process does not.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MediaPlayerService.isPlaying = MediaPlayerService.isPaused = false;
        MediaPlayerService.isRepeatOn = MediaPlayerService.isShuffleOn = false;
        MediaPlayerService.streamName = MediaPlayerService.streamURL = "";
        // Every test starts from the same static player state.
        MediaPlayerService.currentStationIndex = 1;
        // AsyncTasks queue on background and run only when settle calls runAll, so they finish at
        // known points.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    public AppHost launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(0);
        return this;
    }

    /** Lets ms of clock time pass, in steps of at most 100 ms, doing the host's work after each. */
    public void run(long ms) {
        settle();
        // run(250) idles 100, 100 and 50 ms and settles after each, so position updates and
        // service stops are seen in order.
        for (long left = ms; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 100)));
            settle();
        }
    }

    private void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        // Each pass can start more tasks, activities or services, so it repeats until all queues
        // are empty.
        for (Intent intent; ; ) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            // A service that called stopSelf is destroyed and dropped, so the next started intent
            // builds a fresh one, with onCreate again.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if ((intent = shadowApp.getNextStartedActivity()) != null) {
                // The intent goes to the existing activity through onNewIntent, as singleTop does,
                // instead of opening a second one.
                activity.newIntent(intent);
            } else if ((intent = shadowApp.getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(MediaPlayerService.class, intent).create();
                // Each command gets a new, rising startId, as Android gives them.
                service.withIntent(intent).startCommand(0, ++startId);
            } else {
                return;
            }
        }
    }

    public ListView list() {
        return activity.get().findViewById(R.id.surah_list);
    }

    public void tap(int row) {
        ListView list = list();
        // getView with null builds a fresh row view; row is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        run(0);
    }

    public void hold(int row) {
        ListView list = list();
        // The long-click listener is called directly with the same arguments a long press would
        // give.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        run(0);
    }

    /** Clicks the view with that id name, in the open dialog if it has one, else in the activity. */
    public void click(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = dialog();
        // The open dialog is searched first, so an id present in both resolves to the dialog's
        // view.
        View view = dialog != null && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.get().findViewById(id);
        view.performClick();
        run(0);
    }

    /** Drags the seek bar to that many seconds and lets go. */
    public void seek(int seconds) {
        SeekBar seekBar = activity.get().findViewById(R.id.player_seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seconds);
        listener.onStopTrackingTouch(seekBar);
        run(0);
    }

    /** Presses the notification's action with that title, or the notification itself for "open". */
    public void notify(String title) throws PendingIntent.CanceledException {
        Notification notification = notification();
        // "open" sends the content intent; the loop still runs, so an action titled "open" would
        // fire too.
        if (title.equals("open")) notification.contentIntent.send();
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) action.actionIntent.send();
        }
        run(0);
    }

    /** Another app takes (AUDIOFOCUS_LOSS) or gives back (AUDIOFOCUS_GAIN) the audio focus. */
    public void focus(int focusChange) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // This calls the listener of the latest focus request and throws if none was made.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        run(0);
    }

    public Notification notification() {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first shown notification is returned.
        return shown.isEmpty() ? null : shown.get(0);
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
