/*
 * Drives MediaPlayerService through startAction and local broadcasts, with no activity launched,
 * and records the broadcasts it sends in the heard list. Position broadcasts are stored as "total
 * position" in whole seconds, so lastPosition and positionsHeard can tell them apart from plain
 * action names. Each test starts or changes playback, advances the clock through the host, then
 * checks the heard broadcasts, the static flags, the notification, the wifi lock and whether the
 * host has destroyed the service.
 */
package dev.ad3ia.achaarawi;

import static dev.ad3ia.achaarawi.Services.MediaPlayerService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import dev.ad3ia.achaarawi.Services.MediaPlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The service as the app starts it, playing the app's placeholder assets (001.mp3 lasts 3 s). */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The host is never launched, so it only relays the service intents and runs the clock.
     */
    private final AppHost host = new AppHost();
    /** The broadcasts heard, ACTION_CURRENT_POS as "total position". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_BUFFERING, ACTION_LOADED, ACTION_ERROR, ACTION_NEXT, ACTION_STOP, ACTION_CURRENT_POS})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Action names contain no space, so a space marks a position entry.
                heard.add(intent.getAction().equals(ACTION_CURRENT_POS)
                        ? intent.getStringExtra("total") + " " + intent.getStringExtra(ACION_PAYLOAD) : intent.getAction());
            }
        }, filter);
    }

    private void send(String action, String asset) {
        MediaPlayerService.startAction(context, action, "الفاتحة", asset);
        host.run(0);
    }

    /** The last position heard, past the "-100 0" that ends a position loop. */
    private String lastPosition() {
        // Searches backwards so the newest position wins; the "-100 0" end marker is skipped.
        for (int i = heard.size() - 1; i >= 0; i--)
            if (heard.get(i).contains(" ") && !heard.get(i).startsWith("-100")) return heard.get(i);
        return null;
    }

    private int positionsHeard() {
        int count = 0;
        for (String broadcast : heard) if (broadcast.contains(" ")) count++;
        return count;
    }

    private WifiManager.WifiLock wifiLock() {
        // The lock is read by reflection so the tests can check that it is released after the
        // service ends.
        return ReflectionHelpers.getField(host.service.get(), "wifiLock");
    }

    private String middleAction() {
        // Index 1 is the middle action, which reads Pause while playing and Play while paused.
        return host.notification().actions[1].title.toString();
    }

    @Test
    public void playLoadsReportsPositionAndSeeks() {
        send(ACTION_PLAY, "001.mp3");
        assertTrue(heard.indexOf(ACTION_BUFFERING) < heard.indexOf(ACTION_LOADED));
        assertTrue(isPlaying);
        Notification notification = host.notification();
        assertEquals("الفاتحة", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);

        host.run(600);
        // After 0.6 s the 3-second asset reports "3 0", and after another second "3 1".
        assertEquals("3 0", lastPosition());
        host.run(1000);
        assertEquals("3 1", lastPosition());

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACION_SEEK_TO).putExtra(ACION_PAYLOAD, "2"));
        host.run(500);
        assertEquals("3 2", lastPosition());
        // Each seek ends in READY; the position loop stays one.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACION_SEEK_TO).putExtra(ACION_PAYLOAD, "0"));
        heard.clear();
        host.run(1000);
        // A second position loop would raise the count above two in that second.
        assertEquals(2, positionsHeard());
    }

    @Test
    public void unreadableAssetReportsErrorAndStopsTheService() {
        send(ACTION_PLAY, "001.mp3");
        host.run(600);
        WifiManager.WifiLock lock = wifiLock();
        heard.clear();
        // A second play with an unreadable asset must end the service and release the lock taken
        // for the first.
        send(ACTION_PLAY, "missing.mp3");
        host.run(1000);
        assertTrue(heard.contains(ACTION_ERROR));
        assertFalse(heard.contains(ACTION_LOADED));
        assertNull(host.service);
        assertFalse(lock.isHeld());
    }

    @Test
    public void endOfTrackAsksForTheNextOrRepeats() {
        send(ACTION_PLAY, "001.mp3");
        // 3.2 s runs past the end of the 3-second asset.
        host.run(3200);
        assertTrue(heard.contains(ACTION_NEXT));

        heard.clear();
        isRepeatOn = true;
        send(ACTION_PLAY, "002.mp3");
        // Past the end of the 4-second asset plus 0.6 s; "4 0" shows that the track restarted from
        // zero instead of asking for the next.
        host.run(4200 + 600);
        assertFalse(heard.contains(ACTION_NEXT));
        assertTrue(isPlaying);
        assertEquals("4 0", lastPosition());
    }

    @Test
    public void pauseHoldsThePositionAndStopReleases() {
        send(ACTION_PLAY, "001.mp3");
        WifiManager.WifiLock lock = wifiLock();
        host.run(1100);
        send(ACTION_PAUSE, null);
        assertTrue(isPaused);
        assertFalse(isPlaying);
        assertEquals("Play", middleAction());
        host.run(1500);
        // The position stays at 1 while paused, and no positions arrive in the following second.
        assertEquals("3 1", lastPosition());
        heard.clear();
        host.run(1000);
        assertEquals(0, positionsHeard());
        send(ACTION_PLAY, null);
        assertEquals("Pause", middleAction());
        host.run(1000);
        // Resuming continues from 1 and reaches 2 one second later.
        assertEquals("3 2", lastPosition());

        heard.clear();
        send(ACTION_STOP, null);
        assertTrue(heard.contains(ACTION_STOP));
        assertFalse(isPlaying);
        assertNull(host.notification());
        assertNull(host.service);
        assertFalse(lock.isHeld());
    }
}
