/*
 * Shows the surah list and a player panel, and turns taps and button presses into startAction
 * calls on MediaPlayerService, whose local broadcasts come back through playerReceiver to update
 * the panel. The two sides share the service's static fields (currentStationIndex, totalVersus,
 * isPlaying, isPaused, isRepeatOn, isShuffleOn, streamURL), which this class both reads and
 * writes. Next and previous become a row change only when ACTION_NEXT or ACTION_PREVIOUS reaches
 * playerReceiver; playNeighbour then picks the row and plays it through playSurah. The receiver is
 * registered at the end of onCreate and removed in onDestroy, so panel updates reach only a live
 * activity.
 */
package dev.ad3ia.achaarawi.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.ad3ia.Database;
import dev.ad3ia.achaarawi.Adapters.SurahListAdapter;
import dev.ad3ia.achaarawi.CustomDialogs.DownloadDialog;
import dev.ad3ia.achaarawi.R;
import dev.ad3ia.achaarawi.Services.MediaPlayerService;

import java.util.Locale;
import java.util.Random;

/**
 * The surah list, and a player panel that drives MediaPlayerService and follows its broadcasts.
 * A tap plays a row; a long press offers its download and sound settings.
 */
public class MainActivity extends Activity {
    private SurahListAdapter adapter;
    /**
     * Looked up once in onCreate; showSurah and showPosition write them from broadcasts and intent
     * extras.
     */
    private TextView surahName, surahVersus, elapsedTime, totalTime;
    private SeekBar seekBar;
    private Button playPause;
    /**
     * Used only by playNeighbour while shuffle is on.
     */
    private final Random random = new Random();

    /**
     * Maps each service broadcast to a panel change or a new row; PLAY, PAUSE, LOADED and STOP all
     * fall to the last branch, which only sets the play/pause label.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only the eight actions registered below, so action is one of them
            // and not null here.
            if (action.equals(MediaPlayerService.ACTION_NEXT)) {
                playNeighbour(1);
            } else if (action.equals(MediaPlayerService.ACTION_PREVIOUS)) {
                playNeighbour(-1);
            } else if (action.equals(MediaPlayerService.ACTION_ERROR)) {
                Toast.makeText(MainActivity.this, "Could not play this surah", Toast.LENGTH_LONG).show();
            } else if (action.equals(MediaPlayerService.ACTION_CURRENT_POS)) {
                // Both extras are whole seconds written as strings; showPosition parses them.
                showPosition(intent.getStringExtra("total"), intent.getStringExtra(MediaPlayerService.ACION_PAYLOAD));
            } else {
                // The label also reads the service's isPaused flag, so a PLAY or LOADED broadcast
                // that arrives while the service is paused still leaves it on Play.
                showPlaying(!action.equals(MediaPlayerService.ACTION_PAUSE) && !action.equals(MediaPlayerService.ACTION_STOP) && !MediaPlayerService.isPaused);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Downloads go to the public Downloads folder, which needs this grant from Android 6 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        surahName = findViewById(R.id.player_name);
        surahVersus = findViewById(R.id.player_versus);
        elapsedTime = findViewById(R.id.player_elapsed);
        totalTime = findViewById(R.id.player_total);
        seekBar = findViewById(R.id.player_seek_bar);
        playPause = findViewById(R.id.player_play_pause);

        // Row positions index straight into the adapter's name and verse arrays; playSurah and the
        // long-press handler rely on that.
        adapter = new SurahListAdapter(this);
        ListView surahList = findViewById(R.id.surah_list);
        surahList.setAdapter(adapter);
        surahList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playSurah(position);
            }
        });
        surahList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The same file name that SurahListAdapter looks for in the download folder.
                String fileName = adapter.getSurahNamesEng()[position] + "(" + adapter.getSurahNamesArb()[position] + ")-" + Database.QARI_NAMES_ARB + ".mp3";
                // The dialog receives the bundled asset name, e.g. row 0 gives "001.mp3", and the
                // file name to copy it to.
                new DownloadDialog(MainActivity.this, assetName(position), fileName).show();
                return true;
            }
        });

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty streamURL means the service has no track, so the button starts the row
                // in currentStationIndex instead of toggling. With a track loaded it pauses while
                // playing and otherwise sends ACTION_PLAY with no name or asset, which resumes.
                if (MediaPlayerService.streamURL.isEmpty())
                    playSurah(MediaPlayerService.currentStationIndex);
                else if (MediaPlayerService.isPlaying && !MediaPlayerService.isPaused)
                    MediaPlayerService.startAction(MainActivity.this, MediaPlayerService.ACTION_PAUSE, null, null);
                else
                    MediaPlayerService.startAction(MainActivity.this, MediaPlayerService.ACTION_PLAY, null, null);
            }
        });
        findViewById(R.id.player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row change does not happen here: it happens when ACTION_NEXT reaches
                // playerReceiver.
                MediaPlayerService.startAction(MainActivity.this, MediaPlayerService.ACTION_NEXT, null, null);
            }
        });
        findViewById(R.id.player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayerService.startAction(MainActivity.this, MediaPlayerService.ACTION_PREVIOUS, null, null);
            }
        });

        CompoundButton repeat = findViewById(R.id.player_repeat);
        // The checked state is set before the listener is attached, so restoring it does not write
        // back to the service.
        repeat.setChecked(MediaPlayerService.isRepeatOn);
        repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag lives in the service, so it outlasts this activity and is read by the
                // service's own code.
                MediaPlayerService.isRepeatOn = isChecked;
            }
        });
        CompoundButton shuffle = findViewById(R.id.player_shuffle);
        shuffle.setChecked(MediaPlayerService.isShuffleOn);
        shuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // playNeighbour reads this flag each time it picks a row.
                MediaPlayerService.isShuffleOn = isChecked;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the thumb seeks; dragging sends nothing. The progress is in
                // seconds, because showPosition sets the bar's max to the track's total seconds.
                Intent intent = new Intent(MediaPlayerService.ACION_SEEK_TO);
                intent.putExtra(MediaPlayerService.ACION_PAYLOAD, String.valueOf(seekBar.getProgress()));
                // Seeking goes by local broadcast rather than startAction, so it does not start
                // the service when none is running.
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
            }
        });

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{MediaPlayerService.ACTION_NEXT, MediaPlayerService.ACTION_PREVIOUS,
                MediaPlayerService.ACTION_ERROR, MediaPlayerService.ACTION_CURRENT_POS, MediaPlayerService.ACTION_PLAY,
                MediaPlayerService.ACTION_PAUSE, MediaPlayerService.ACTION_LOADED, MediaPlayerService.ACTION_STOP})
            filter.addAction(action);
        // Through LocalBroadcastManager, only broadcasts sent inside this process arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        // The service may already be playing when the activity is created, e.g. when its
        // notification reopens the app, so the label starts from the service's flags.
        showPlaying(MediaPlayerService.isPlaying && !MediaPlayerService.isPaused);
        // A launch from the notification carries the playing surah; a plain launch has no extras
        // and leaves the panel texts as they are.
        showNotificationExtras(getIntent());
    }

    /** The notification reopens this activity with the playing surah in its extras. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent, not the one that first
        // created the activity.
        setIntent(intent);
        showNotificationExtras(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops broadcasts from reaching views of a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    private static String assetName(int position) {
        // Pads the one-based row number to three digits: position 0 gives "001.mp3" and position
        // 113 gives "114.mp3".
        return String.format(Locale.US, "%03d.mp3", position + 1);
    }

    private void playSurah(int position) {
        // Both static fields are set before the service is started, so playNeighbour and the
        // service see the new row. The panel is filled at once rather than waiting for a
        // broadcast.
        MediaPlayerService.currentStationIndex = position;
        MediaPlayerService.totalVersus = adapter.getSurahTotalVersus()[position];
        showSurah(adapter.getSurahNamesArb()[position], MediaPlayerService.totalVersus);
        MediaPlayerService.startAction(this, MediaPlayerService.ACTION_PLAY, adapter.getSurahNamesArb()[position], assetName(position));
    }

    /** Plays the surah step rows away, wrapping at the ends, or a random one while shuffle is on. */
    private void playNeighbour(int step) {
        int count = adapter.getCount();
        // Adding count keeps the sum non-negative, since Java's % keeps the sign of its left side:
        // with 114 rows, index 113 and step 1 give (113+114+1)%114 = 0, and index 0 with step -1
        // gives 113. Shuffle can pick the current row again. The list must not be empty, because
        // with count 0 both nextInt and % throw.
        playSurah(MediaPlayerService.isShuffleOn ? random.nextInt(count) : (MediaPlayerService.currentStationIndex + count + step) % count);
    }

    private void showNotificationExtras(Intent intent) {
        // Only "surah_name" decides; "surah_versus" is read along with it.
        if (intent.getStringExtra("surah_name") != null)
            showSurah(intent.getStringExtra("surah_name"), intent.getStringExtra("surah_versus"));
    }

    private void showSurah(String name, String versus) {
        surahName.setText(name);
        surahVersus.setText("Verses: " + versus);
    }

    private void showPlaying(boolean playing) {
        playPause.setText(playing ? "Pause" : "Play");
    }

    /** Both values are whole seconds; a total of "-100" means the service stopped its updates. */
    private void showPosition(String total, String position) {
        // The "-100" marker returns before parseInt, which would otherwise parse it into a
        // negative max.
        if (total.equals("-100")) return;
        int totalSeconds = Integer.parseInt(total), positionSeconds = Integer.parseInt(position);
        // The max is set before the progress because SeekBar clamps progress to the current max,
        // so a longer track would otherwise be cut short.
        seekBar.setMax(totalSeconds);
        seekBar.setProgress(positionSeconds);
        totalTime.setText(formatTime(totalSeconds));
        elapsedTime.setText(formatTime(positionSeconds));
    }

    private static String formatTime(int seconds) {
        // 75 seconds gives "1:15" and 4 gives "0:04"; the minutes are not padded and do not roll
        // into hours.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
