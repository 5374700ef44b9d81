/*
 * Plays audio from a path or URL in a started, foreground service that other components drive
 * through command intents sent by startAction. onStartCommand copies the intent's name and URL
 * into shared static fields, asks for audio focus and creates one ExoPlayer per service instance.
 * It prepares a new media source when the URL changes and otherwise just resumes, pauses or stops
 * the player. On Lollipop and later each command is also passed to a MediaSession controller,
 * whose callbacks rebuild the media notification and re-broadcast the command. Player state,
 * errors and a 500 ms position poll go out as local broadcasts, and an incoming ACION_SEEK_TO
 * broadcast moves the player. The static public fields carry playback state that other components
 * read and write.
 */
package dev.ad3ia.achaarawi.Services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import dev.ad3ia.achaarawi.Activities.MainActivity;
import dev.ad3ia.achaarawi.R;

import java.util.List;

/**
 * A started-only service that is also its own audio focus listener: requestAudioFocus is given
 * this, so focus changes come back to onAudioFocusChange, which sends new commands to the service
 * through startAction.
 */
public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Action of the local broadcast handled by seekbarBroadcastReceiver; its ACION_PAYLOAD holds
     * the target position in whole seconds, as a decimal string.
     */
    public static final String ACION_SEEK_TO = "action_seek_to";
    /**
     * Used both as an incoming command and as an outgoing broadcast, sent on a timeline change and
     * after a STOP command.
     */
    public static final String ACTION_STOP = "action_stop";
    /**
     * Broadcast each time the player reaches STATE_READY, even if the READY handling threw.
     */
    public static final String ACTION_LOADED = "action_loaded";
    // The action for sending error to other application components
    public static final String ACTION_ERROR = "action_error";
    // The action for pausing streaming
    public static final String ACTION_PAUSE = "action_pause";
    // The action for playing streaming
    public static final String ACTION_PLAY = "action_play";
    // The action for buffering the streaming
    public static final String ACTION_BUFFERING = "action_buffering";
    public static final String ACTION_BUFFERING_TIME = "action_buffering_time";
    /**
     * A streamURL equal to this marker is treated as a recording by the STATE_READY handler.
     */
    public static final String FROM_RECORDING_PLAYER = "from_recording_player";
    /**
     * Broadcast by the position poll with extras "total" (duration in seconds) and ACION_PAYLOAD
     * (position in seconds); a total of "-100" with position "0" marks the end of the poll.
     */
    public static final String ACTION_CURRENT_POS = "action_current_pos";
    /**
     * Commands sent by the notification buttons; ACTION_NEXT is also broadcast when a track ends
     * with repeat off, so that another component picks the next item.
     */
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    /**
     * Sent by the notification's Stop button and turned into a new ACTION_STOP command, so the
     * normal stop path runs in a later call.
     */
    public static final String ACTION_NOTIF_STOP = "notif_action_stop";
    /**
     * Extra key for the string payload of both incoming and outgoing intents; broadcastAction may
     * put null here.
     */
    public static final String ACION_PAYLOAD = "action_payload";
    public static List<String> surahList;
    /**
     * Set on each STATE_READY, true when the source counts as a recording, and cleared by STOP; it
     * decides whether a plain resume restarts the position poll.
     */
    public static boolean playingRecording = false;
    public static int currentPlayinRecording = -1;
    public static int currentStationIndex = 1;
    public static boolean isShuffleOn = false;
    /**
     * When true, a track that reaches STATE_ENDED is sought back to 0 instead of ACTION_NEXT being
     * broadcast.
     */
    public static boolean isRepeatOn = false;
    /**
     * Extra keys written by startAction and read back in onStartCommand.
     */
    private static final String STREAM_NAME_PARAMETER = "parameter_stream_name";
    private static final String STREAM_URL_PARAMETER = "parameter_stream_url";
    /**
     * Notification id shared by startForeground and the cancel on STOP, so both refer to the same
     * notification.
     */
    private static final int NOTIFICATION_TAG = 7953;
    /**
     * isPlaying keeps the position poll going; isPaused stops STATE_READY from starting playback
     * by itself after a pause.
     */
    public static boolean isPlaying = false;
    public static boolean isPaused = false;
    /**
     * The most recent name and URL. Comparing a new URL with streamURL decides whether a new
     * source is prepared; totalVersus is only put into the notification's content intent.
     */
    public static String streamName = "";
    public static String streamURL = "";
    public static String totalVersus = "0";
    private final String MY_TAG = "mytag";
    /**
     * Runs the position poll and is replaced by a new Handler on each startGettingPlayerPosition
     * call.
     */
    Handler handlerPlayerPosition;
    // The ExoPlayer that handles the media stream
    private ExoPlayer exoPlayer;
    // Controller attached to the media session
    private MediaController mController;
    /**
     * Created once, in initMediaSessions, together with mController; the Lollipop branch of
     * onStartCommand uses the controller's transport controls to fire the session callbacks.
     */
    private MediaSession mSession;
    /**
     * Set on the first PLAY; onDestroy abandons focus only when it has been set.
     */
    private AudioManager mAudioManager;
    // Keeps the Wifi radio awake during playback
    private WifiManager.WifiLock wifiLock;
    // Whether playback should resume after an audio focus loss
    private boolean shouldResumeAfterInterruption;
    /**
     * Set on each onStartCommand; onDestroy uses it to unregister the seek receiver.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set true after a STOP command and after a playback error.
     */
    boolean playerStoped;
    /**
     * Sends a command to this service with an explicit intent; a null name or URL leaves the
     * matching static field as it was, because onStartCommand ignores null extras.
     */
    public static void startAction(Context context, String action, String streamName, String streamURL) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(action);
        intent.putExtra(STREAM_NAME_PARAMETER, streamName);
        intent.putExtra(STREAM_URL_PARAMETER, streamURL);
        context.startService(intent);
    }

    /**
     * Turns a seek broadcast into a player seek. A missing payload makes getStringExtra return
     * null and the equals call throw, and a non-numeric payload throws in parseLong; the outer
     * catch logs both. An empty payload or a missing player is ignored.
     */
    BroadcastReceiver seekbarBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(MY_TAG, "Seekbar progress received");

            try {
                if (!intent.getStringExtra(ACION_PAYLOAD).equals("")) {
                    if (exoPlayer != null) {
                        long position = Long.parseLong(intent.getStringExtra(ACION_PAYLOAD));
                        try {

                            // seekTo takes milliseconds, so seconds are scaled: a payload of "90"
                            // seeks to 90000 ms in the current window.
                            exoPlayer.seekTo(exoPlayer.getCurrentWindowIndex(), (position * 1000));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Wraps an action and a payload in an intent and sends it through LocalBroadcastManager, so
     * only receivers in this app process get it.
     */
    private void broadcastAction(String action, String payload) {
        Intent intent = new Intent(action);
        intent.putExtra(ACION_PAYLOAD, payload);
        // SEND BROADCAST
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Binding is not supported; the service is only started, through startAction or the
     * notification's PendingIntents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a notification button whose PendingIntent starts this service with the given action
     * and no extras, so pressing it keeps the current name and URL. Every button uses request code
     * 1, and the buttons still get separate PendingIntents because the action is part of intent
     * equality.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Shows the media notification and keeps the service in the foreground. The passed action is
     * the Play or Pause toggle placed between Previous and Next, and Stop comes last. Calling
     * startForeground again with the same id replaces the notification already shown.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void buildNotification(Notification.Action action) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("surah_name", streamName);
        notificationIntent.putExtra("surah_versus", totalVersus);
        notificationIntent.putExtra("surah_url", streamURL);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent, so tapping the
        // notification opens MainActivity with the current name, verse total and URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.MediaStyle style = new Notification.MediaStyle();

        Notification.Builder builder = new Notification.Builder(this)
                .setShowWhen(false)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(streamName)
                .setContentText(getString(R.string.app_name))
                .setStyle(style).setOngoing(true);

        builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS));
        builder.addAction(action);
        builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));
        builder.addAction(generateAction(android.R.drawable.ic_delete, "Stop", ACTION_NOTIF_STOP));
        builder.setContentIntent(pendingIntent);
        // The indices follow addAction order, so all four buttons (Previous, toggle, Next, Stop)
        // show in the compact view.
        style.setShowActionsInCompactView(0, 1, 2, 3);
        Notification notification = builder.build();
        startForeground(NOTIFICATION_TAG, notification);
    }

    /**
     * The steps run in this order: the session is set up first because the Lollipop block at the
     * end calls mController, then the seek receiver is registered, then the command acts on the
     * player, and last the command is passed to the media session and the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set up once per service instance; later commands reuse the same session.
            if (mSession == null) initMediaSessions();
        }

        //prepare to recieve seekbar progress position broadcast
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter seekbarfilter = new IntentFilter();
        seekbarfilter.addAction(ACION_SEEK_TO);
        broadcastManager.registerReceiver(seekbarBroadcastReceiver, seekbarfilter);
        Log.d(MY_TAG, "ACION_SEEK_TO is registered");
        // With a null intent or action only the receiver registration above happens.
        if (intent != null && intent.getAction() != null) {

            String action = intent.getAction();
            String streamNameParameter = intent.getStringExtra(STREAM_NAME_PARAMETER);
            String streamURLParameter = intent.getStringExtra(STREAM_URL_PARAMETER);
            // A new source is prepared when there is no player yet or the URL has changed; for
            // example, after "a.mp3" a PLAY with "b.mp3" sets this flag, while a PLAY with "a.mp3"
            // on an existing player just resumes it.
            boolean shouldResetMediaPlayer = exoPlayer == null;
            if (streamNameParameter != null) streamName = streamNameParameter;
            if (streamURLParameter != null) {
                if (!streamURL.equals(streamURLParameter)) {
                    shouldResetMediaPlayer = true;
                }
                streamURL = streamURLParameter;
            }

            if (intent.getAction().equals(ACTION_PLAY)) {
                Log.d("log", "---SERVICE RECEIVED PLAY COMMAND");
                isPaused = false;
                // Request audio focus for playback
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // If focus is not granted, nothing else in the PLAY branch runs, but the Lollipop
                // block below still fires play and shows the Pause notification.
                int result = mAudioManager.requestAudioFocus(this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    // Keeps the Wi-Fi radio on while playing. The service holds one lock, taken
                    // once however many PLAYs arrive, and released by STOP or when it is destroyed.
                    if (wifiLock == null) wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
                    if (!wifiLock.isHeld()) wifiLock.acquire();
                    if (exoPlayer == null) {

                        // The bandwidth meter feeds the adaptive track selection factory, which is
                        // the track selector the player is built with.
                        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                        TrackSelection.Factory videoTrackSelectionFactory =
                                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);

                        TrackSelector trackSelector =
                                new DefaultTrackSelector(videoTrackSelectionFactory);

// 2. Create a default LoadControl
                        LoadControl loadControl = new DefaultLoadControl();
// 3. Create the player
                        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);

                        // Registered once when the player is built; every callback updates the
                        // static flags or sends a local broadcast.
                        exoPlayer.addListener(new ExoPlayer.EventListener() {
                            @Override
                            public void onTimelineChanged(Timeline timeline, Object manifest) {

                                // Any timeline change, including the one that follows preparing a
                                // new source, clears isPlaying and reports ACTION_STOP.
                                isPlaying = false;
                                Log.d(MY_TAG, "onTimelineChanged()");
                                broadcastAction(ACTION_STOP, null);

                            }

                            @Override
                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                            }

                            @Override
                            public void onLoadingChanged(boolean isLoading) {

                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                if (playbackState == ExoPlayer.STATE_ENDED) {
                                    isPlaying = false;
                                    Log.d(MY_TAG, "ExoPlayer.STATE_ENDED");
                                    if (isRepeatOn) {
                                        // playWhenReady is still true at this point, so seeking to
                                        // 0 starts the same track again.
                                        exoPlayer.seekTo(exoPlayer.getCurrentWindowIndex(), 0);
                                    } else {
                                        broadcastAction(ACTION_NEXT, null);
                                    }
                                } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                                    // Clearing isPlaying ends the position poll after its next
                                    // tick; the next STATE_READY starts a new poll.
                                    isPlaying = false;
                                    Log.d(MY_TAG, "ExoPlayer.STATE_BUFFERING");
                                    broadcastAction(ACTION_BUFFERING, null);
                                } else if (playbackState == ExoPlayer.STATE_READY) {
                                    try {
                                        // After a PAUSE, isPaused is true, so a later READY leaves
                                        // the player paused.
                                        if (!isPaused) {
                                            startPlaying();

                                        }
                                        // Sources that are local files, or that are marked with
                                        // FROM_RECORDING_PLAYER, count as recordings. Any other
                                        // source resets currentPlayinRecording to -1. A paused
                                        // player is not playing, so its position loop ends.
                                        if (streamURL.startsWith("file:") || streamURL.equals(FROM_RECORDING_PLAYER)) {
                                            Log.d(MY_TAG, "Playing Recorded File");
                                            // For example, after PLAY isPaused is false and
                                            // isPlaying becomes true; after PAUSE it becomes
                                            // false.
                                            isPlaying = !isPaused;
                                            playingRecording = true;
                                        } else {
                                            Log.d(MY_TAG, "Streaming URL: " + streamURL);
                                            isPlaying = !isPaused;
                                            playingRecording = false;
                                            currentPlayinRecording = -1;
                                        }
                                        // Started again on every READY; the previous poll is
                                        // removed inside before a new one begins.
                                        startGettingPlayerPosition();

                                    } catch (Exception ex) {
                                        Log.e(MY_TAG, "ExoPlayer.STATE_BUFFERING :: File Exception - " + ex.toString());
                                        ex.printStackTrace();
                                    }
                                    broadcastAction(ACTION_LOADED, null);
                                    Log.d(MY_TAG, "ExoPlayer.STATE_READY");

                                }
                            }

                            @Override
                            public void onPlayerError(ExoPlaybackException error) {
                                // Tells listeners through ACTION_ERROR and ends the service;
                                // stopSelf leads to onDestroy, which frees the Wi-Fi lock, the
                                // session and audio focus.
                                Log.e(MY_TAG, "-- Playback error " + error.getMessage());
                                error.printStackTrace();
                                broadcastAction(ACTION_ERROR, null);
                                // The player is released and dropped, with its pending position
                                // updates, so the next PLAY builds a new player and prepares it
                                // again.
                                exoPlayer.release();
                                exoPlayer = null;
                                stopGettingPlayerPosition();
                                isPlaying = false;
                                playerStoped = true;

                                stopSelf();
                            }

                            @Override
                            public void onPositionDiscontinuity() {

                            }
                        });

                    }
                    if (shouldResetMediaPlayer) {

                        try {
                            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                            // Produces DataSource instances through which media data is loaded.
                            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "SamplePlayerApp"), bandwidthMeter);
                            // Produces Extractor instances for parsing the media data.
                            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                            // This is the MediaSource representing the media to be played.
                            MediaSource mediaSource = new ExtractorMediaSource(Uri.parse("asset:///" + streamURL),
                                    dataSourceFactory,
                                    extractorsFactory,
                                    null,
                                    null);

                            // prepare loads the source asynchronously, and the listener reports
                            // the resulting states; with playWhenReady set, playback starts once
                            // READY is reached.
                            exoPlayer.prepare(mediaSource);
                            exoPlayer.setPlayWhenReady(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.d("log", "--STATION LOADING FAILED " + ex);
                            broadcastAction(ACTION_ERROR, null);
                            // Released and cleared, with its pending position updates, so that a
                            // later PLAY does not reuse a player whose prepare failed.
                            exoPlayer.release();
                            exoPlayer = null;
                            stopGettingPlayerPosition();
                            stopSelf();
                        }
                    } else {
                        // The already-prepared source is resumed; for recordings the position poll
                        // is also restarted here directly.
                        exoPlayer.setPlayWhenReady(true);
                        if (playingRecording) {
                            startGettingPlayerPosition();
                        }
                    }
                }
            } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                Log.d("log", "---SERVICE RECEIVED PAUSE COMMAND");

                // With no player the PAUSE does nothing here, though the Lollipop block still
                // fires pause and shows the Play notification.
                if (exoPlayer != null) {
                    isPaused = true;
                    exoPlayer.setPlayWhenReady(false);
                }
            } else if (action.equalsIgnoreCase(ACTION_STOP)) {
                Log.d("log", "---SERVICE RECEIVED STOP COMMAND");

                if (exoPlayer != null) {
                    // isPaused is set so that no READY arriving for this player starts playback
                    // again, and ACTION_STOP tells listeners playback has ended.
                    exoPlayer.stop();
                    isPlaying = false;
                    isPaused = true;
                    exoPlayer.release();
                    playerStoped = true;
                    playingRecording = false;
                    broadcastAction(ACTION_STOP, null);

                }
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                // Ends the service even when there was no player; onDestroy then runs the
                // remaining cleanup.
                stopSelf();
            }
            // Each transport control call reaches the matching MediaSession.Callback method, which
            // rebuilds the notification and re-broadcasts the command; the buildNotification calls
            // here refresh the same notification directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (action.equalsIgnoreCase(ACTION_PLAY)) {
                    mController.getTransportControls().play();
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                    mController.getTransportControls().pause();
                    buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
                } else if (action.equalsIgnoreCase(ACTION_STOP)) {
                    NotificationManager manager =
                            (NotificationManager)
                                    getApplicationContext()
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the notification by the id given to startForeground.
                    manager.cancel(NOTIFICATION_TAG);
                } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
                    mController.getTransportControls().skipToPrevious();
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
                    mController.getTransportControls().skipToNext();
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                } else if (action.equalsIgnoreCase(ACTION_NOTIF_STOP)) {
                    // Sent through startAction so that the STOP path, including cancelling the
                    // notification, runs as a separate command.
                    startAction(this, ACTION_STOP, streamName, streamURL);
                }
            }
        }
        // The default result of Service.onStartCommand asks the system to restart the service
        // after it is killed, which can deliver a null intent; the guard above handles that case.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts duration and position in seconds every 500 ms while isPlaying holds, then sends
     * one final end marker. Calls come from onStartCommand and the player listener, and the
     * Handler is bound to the thread making the call.
     */
    private void startGettingPlayerPosition() {
        final Intent intent = new Intent(ACTION_CURRENT_POS);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // A fresh Handler is created on each call, after the previous loop is removed, so only
        // one loop runs.
        stopGettingPlayerPosition();
        handlerPlayerPosition = new Handler();
        // The first tick runs 500 ms after the call, not at once.
        int delay = 500; //milliseconds
        try {
            handlerPlayerPosition.postDelayed(new Runnable() {
                public void run() {
                    // ExoPlayer reports milliseconds and integer division gives whole seconds, so
                    // 125400 ms is sent as "125".
                    intent.putExtra("total", String.valueOf(exoPlayer.getDuration() / 1000));
                    intent.putExtra(ACION_PAYLOAD, String.valueOf(exoPlayer.getCurrentPosition() / 1000));
                    // A copy is sent, as delivery comes later and the intent's extras change below.
                    broadcastManager.sendBroadcast(new Intent(intent));
                    // The poll repeats every 500 ms only while isPlaying is true. Buffering, a
                    // pause, end of track or stop clear that flag and end the loop after one more
                    // tick; an error removes it.
                    if (handlerPlayerPosition != null && isPlaying) {
                        //loop
                        handlerPlayerPosition.postDelayed(this, delay);
                    } else {
                        // When the poll ends, the "-100" total and "0" position tell listeners
                        // that no more updates will come until a new poll starts.
                        Log.d(MY_TAG, "Buffering: Thread stops");
                        intent.putExtra("total", "-100");
                        intent.putExtra(ACION_PAYLOAD, "0");
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }, delay);
        } catch (Exception ex) {
            Log.e(MY_TAG, "Exception: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /** Removes the pending tick of the position loop, if one runs; no "-100" is sent. */
    private void stopGettingPlayerPosition() {
        if (handlerPlayerPosition != null) handlerPlayerPosition.removeCallbacksAndMessages(null);
    }

    /**
     * Sets playWhenReady so that playback runs once the player is ready; it is called from the
     * STATE_READY handler when the player is not paused.
     */
    private void startPlaying() {
        exoPlayer.setPlayWhenReady(true);
    }

    private void print(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange <= 0) {
            //LOSS  than 0 => -1,-2,-3
            try {
                // Records whether playback was wanted at the moment of the loss; a gain resumes
                // only in that case.
                shouldResumeAfterInterruption = exoPlayer != null && exoPlayer.getPlayWhenReady();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            startAction(this, ACTION_PAUSE, streamName, streamURL);
        }
        // Received GAIN (Resume)
        else {
            if (shouldResumeAfterInterruption) {
                startAction(this, ACTION_PLAY, streamName, streamURL);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {
        mSession = new MediaSession(getApplicationContext(), "Player Session");
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
        mSession.setCallback(
                new MediaSession.Callback() {
                    @Override
                    public void onPlay() {
                        super.onPlay();
                        Log.d("log", "onPlay");

                        // Each callback shows the opposite toggle, Pause while playing and Play
                        // while paused, and forwards the command as a local broadcast so other
                        // components can react.
                        buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                        broadcastAction(ACTION_PLAY, null);
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        Log.d("log", "onPause");

                        buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
                        broadcastAction(ACTION_PAUSE, null);
                    }

                    @Override
                    public void onSkipToNext() {
                        super.onSkipToNext();
                        Log.d("log", "onSkipToNext");
                        buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                        // Skipping is not done by the player here; ACTION_NEXT and ACTION_PREVIOUS
                        // are only re-broadcast for other components to handle.
                        broadcastAction(ACTION_NEXT, null);
                    }

                    @Override
                    public void onSkipToPrevious() {
                        super.onSkipToPrevious();
                        Log.d("log", "onSkipToPrevious");
                        buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                        broadcastAction(ACTION_PREVIOUS, null);
                    }

                });
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the media session when a client unbinds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null) mSession.release();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Gives up focus, stops seek and position updates, and frees the player, the Wi-Fi lock and
        // the media session when the service ends, including after stopSelf from an error.
        stopGettingPlayerPosition();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null) mSession.release();
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        // broadcastManager is set only in onStartCommand, so the seek receiver is unregistered
        // only if at least one command has been received.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(seekbarBroadcastReceiver);
        }
        // The player is released here too, since the service can end without a STOP command.
        if (exoPlayer != null) {
            Log.d("log", "SERVICE DESTROY");
            exoPlayer.release();
        }
    }
}
