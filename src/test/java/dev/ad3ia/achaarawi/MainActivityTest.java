/*
 * Checks the app end to end through AppHost: list taps and long presses, panel buttons,
 * notification actions, audio focus and the seek bar. Each test gets a fresh host with
 * MainActivity launched, then asserts on the service's static flags, the panel texts, toasts, the
 * notification and files in the download folder. Clicks and notification presses are relayed
 * through the host, so every broadcast, started service and AsyncTask they cause has finished
 * before the assertions run.
 */
package dev.ad3ia.achaarawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.ad3ia.achaarawi.Activities.MainActivity;
import dev.ad3ia.achaarawi.CustomDialogs.DownloadDialog;
import dev.ad3ia.achaarawi.FileManager.FileManager;
import dev.ad3ia.achaarawi.Services.MediaPlayerService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The jobs as the app joins them: MainActivity, the service, the dialog and the host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The name MainActivity composes for row 0 from the adapter's English and Arabic names and the
     * reciter name.
     */
    private static final String FATIHA_FILE = "Al-Fatiha(الفاتحة)-الشعراوي.mp3";
    /**
     * A new host per test resets the service's static fields, so no test sees another's player
     * state.
     */
    private final AppHost host = new AppHost().launch(new Intent(Intent.ACTION_MAIN));

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(host.activity.get(), id);
    }

    @Test
    public void tapPlaysTheRowAndShowsItInThePanel() {
        // Row 1 is the second surah, so the asset is "002.mp3" and the panel shows its name and
        // 286 verses.
        host.tap(1);
        assertEquals("البقرة", MediaPlayerService.streamName);
        assertEquals("002.mp3", MediaPlayerService.streamURL);
        assertTrue(MediaPlayerService.isPlaying);
        assertEquals("البقرة", text(R.id.player_name));
        assertEquals("Verses: 286", text(R.id.player_versus));
        assertEquals("Pause", text(R.id.player_play_pause));
    }

    @Test
    public void panelAndAudioFocusPauseAndResume() {
        host.tap(0);
        host.focus(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(MediaPlayerService.isPaused);
        assertEquals("Play", text(R.id.player_play_pause));
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(MediaPlayerService.isPaused);
        assertEquals("Pause", text(R.id.player_play_pause));

        // After a pause from the panel, regaining focus must not resume; only the button does.
        host.click("player_play_pause");
        assertTrue(MediaPlayerService.isPaused);
        host.focus(AudioManager.AUDIOFOCUS_LOSS);
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MediaPlayerService.isPaused);
        host.click("player_play_pause");
        assertFalse(MediaPlayerService.isPaused);
        assertEquals("Pause", text(R.id.player_play_pause));
    }

    @Test
    public void notificationStopEndsPlayback() throws Exception {
        host.tap(0);
        host.notify("Stop");
        // A null service means the host destroyed it after it called stopSelf.
        assertNull(host.service);
        assertNull(host.notification());
        assertFalse(MediaPlayerService.isPlaying);
        assertEquals("Play", text(R.id.player_play_pause));
    }

    @Test
    public void nextAndPreviousWrapAroundOrShuffle() throws Exception {
        // Row 113 is the last: next wraps to 001.mp3, previous goes back to 114.mp3, and next
        // wraps again.
        host.tap(113);
        host.click("player_next");
        assertEquals("001.mp3", MediaPlayerService.streamURL);
        host.notify("Previous");
        assertEquals("114.mp3", MediaPlayerService.streamURL);
        host.notify("Next");
        assertEquals("001.mp3", MediaPlayerService.streamURL);

        host.click("player_shuffle");
        boolean inOrder = true;
        for (int i = 0; i < 3; i++) {
            int before = MediaPlayerService.currentStationIndex;
            host.click("player_next");
            inOrder &= MediaPlayerService.currentStationIndex == before + 1;
        }
        // Shuffle is off only if all three picks happen to be the following row, which is very
        // unlikely with 114 rows.
        assertFalse(inOrder);
    }

    @Test
    public void seekBarFollowsThePlayerAndSeeksIt() {
        host.tap(1);
        // After 1.1 s of the 4-second test asset, the bar shows 1 of 4 seconds.
        host.run(1100);
        SeekBar seekBar = host.activity.get().findViewById(R.id.player_seek_bar);
        assertEquals(4, seekBar.getMax());
        assertEquals(1, seekBar.getProgress());
        assertEquals("0:01", text(R.id.player_elapsed));
        assertEquals("0:04", text(R.id.player_total));

        host.seek(3);
        host.run(500);
        assertEquals(3, seekBar.getProgress());
        assertEquals("0:03", text(R.id.player_elapsed));

        host.click("player_play_pause");
        // Seeking while paused moves the elapsed time but leaves the label on Play.
        host.seek(1);
        host.run(500);
        assertEquals("Play", text(R.id.player_play_pause));
        assertEquals("0:01", text(R.id.player_elapsed));
    }

    @Test
    public void notificationOpensTheAppOnThePlayingSurah() {
        host.tap(1);
        Intent fromNotification = shadowOf(host.notification().contentIntent).getSavedIntent();
        // A second activity is built from the notification's saved intent, so its panel comes from
        // the intent extras and the service's flags alone.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        assertEquals("البقرة", text(reopened, R.id.player_name));
        assertEquals("Verses: 286", text(reopened, R.id.player_versus));
        assertEquals("Pause", text(reopened, R.id.player_play_pause));
    }

    @Test
    public void downloadCopiesTheAssetOnce() {
        host.hold(0);
        host.click("download_option");
        File file = new File(FileManager.getDownloadFolder(), FATIHA_FILE);
        // The file must have the bundled asset's full length, so the whole asset was copied.
        assertEquals(6192, file.length());
        assertTrue(ShadowToast.showedToast("Downloading File"));
        assertEquals("اكتمل التنزيل", ShadowToast.getTextOfLatestToast());
        assertNull(host.dialog());

        host.hold(0);
        host.click("download_option");
        assertEquals("يبدو أن هذه الاغنية تم تحميلها من قبل", ShadowToast.getTextOfLatestToast());
        // Three toasts in all: two from the first download and one from the refused second one.
        assertEquals(3, ShadowToast.shownToastCount());

        // An asset that does not exist gives the failure toast and leaves no file behind.
        new DownloadDialog(host.activity.get(), "missing.mp3", "missing.mp3").show();
        host.click("download_option");
        assertEquals("تعذر التنزيل المرجو المحاولة مرة أخرى", ShadowToast.getTextOfLatestToast());
        assertFalse(FileManager.isFileDownloaded("missing.mp3"));
    }

    @Test
    public void ringtoneNeedsTheDownloadThenBecomesTheDefault() {
        host.hold(0);
        host.click("set_ringtone_option");
        assertEquals("يرجى أولا تحميل هذا الملف ", ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = host.activity.get().getContentResolver();
        // Without a download, no ringtone setting is written.
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));

        host.click("download_option");
        host.hold(0);
        host.click("set_ringtone_option");
        assertEquals("تم حفظ التغييرات بنجاح", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.InsertStatement entry = shadowOf(resolver).getInsertStatements().get(0);
        String path = new File(FileManager.getDownloadFolder(), FATIHA_FILE).getAbsolutePath();
        // The MediaStore row must point at the downloaded file, and the default ringtone must be a
        // row under the inserted URI.
        assertEquals(path, entry.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        String ringtone = Settings.System.getString(resolver, Settings.System.RINGTONE);
        assertNotNull(ringtone);
        assertTrue(ringtone.startsWith(entry.getUri() + "/"));
    }

    @Test
    public void playbackErrorIsToldToTheUser() {
        // Starts the service directly with an asset that does not exist, without touching the
        // list.
        MediaPlayerService.startAction(host.activity.get(), MediaPlayerService.ACTION_PLAY, "?", "missing.mp3");
        host.run(0);
        assertEquals("Could not play this surah", ShadowToast.getTextOfLatestToast());
        assertNull(host.service);
    }
}
