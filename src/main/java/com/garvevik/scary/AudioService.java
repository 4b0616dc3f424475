/*
 * Foreground-free playback service built on a single MediaPlayer. onStartCommand maps five actions
 * onto play, pause, stop, previous and next, and a play request for an unloaded playlist is held
 * until updatePlaylist delivers it. Every state change goes through setPlayerState, which
 * broadcasts STATE_CHANGED. play also announces the track and now-playing text, and failures send
 * ERROR. Bound screens read the state through the getters and set the playlist and repeat mode
 * directly. When a sound completes, the playlist's AUTOMATIC advance picks the next one.
 */
package com.garvevik.scary;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist with MediaPlayer: asset sounds from the app's assets inside the playlist's
 * folder, remote files and live streams from their URI. Driven by the intents of its five actions
 * and by the screens bound to it; reports its state, track, now-playing text, position and errors
 * by local broadcast. When a sound ends, it plays the one the playlist names next under its repeat
 * mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final String EXTRA_PREFIX = "com.garvevik.scary.extra.";
    private static final String BROADCAST_PREFIX = "com.garvevik.scary.broadcast.";

    /** The services that run, for updatePlaylist. Used on the main thread only. */
    private static final List<AudioService> running = new ArrayList<>();

    /** Set to 1 by a screen that hands this service its playlist. */
    public int state;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.STOPPED;
    /**
     * Taken from each start intent's PLAYER_TYPE extra, kept when the extra is absent, and echoed
     * in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** Set while a play request waits for its playlist to be loaded. */
    private boolean onHold;
    /**
     * The playlist id and track index of the held request, where -1 means the current track.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;

    /** The prefix of this service's actions. */
    protected String getActionPrefix() {
        // Every action getter builds on this prefix, so overriding it renames all five actions
        // together.
        return "com.garvevik.scary.audio.action.";
    }

    public String getPlayAction() { return getActionPrefix() + "PLAY"; }

    public String getPauseAction() { return getActionPrefix() + "PAUSE"; }

    public String getStopAction() { return getActionPrefix() + "STOP"; }

    public String getPreviousAction() { return getActionPrefix() + "PREVIOUS"; }

    public String getNextAction() { return getActionPrefix() + "NEXT"; }

    /**
     * Hands a playlist that the playlist manager loaded or expanded to the running services: one
     * that waits for it plays its pending sound, and one that holds the same playlist takes the
     * new one, keeping its current sound. Any thread.
     */
    static void updatePlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null) return;
        // Posted to the main looper because callers may be on any thread, while running and the
        // services' fields are touched only there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // Iterates a copy, so the loop is unaffected if running changes while it runs.
                for (AudioService service : new ArrayList<>(running)) {
                    // setOnHold(false) clears pendingPlaylistId, but pendingTrack is still read
                    // after it and is never reset.
                    if (service.onHold && ObjectUtils.areEqual(newPlaylist.playlistId, service.pendingPlaylistId)) {
                        service.playlist = newPlaylist;
                        service.setOnHold(false);
                        service.play(service.pendingTrack);
                    } else if (newPlaylist.isSame(service.playlist) && newPlaylist != service.playlist) {
                        newPlaylist.setCurrentIndex(service.playlist.getCurrentIndex());
                        service.playlist = newPlaylist;
                    }
                }
            }
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        running.add(this);
    }

    @Override public void onDestroy() {
        running.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored. START_NOT_STICKY means the system
        // does not restart the service after killing it.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        // playerType is updated for every action, not only PLAY.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // The load intent is used only when a different playlist is asked for. The same id, or
            // a missing id or load intent, plays straight from the current playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // play once the playlist manager has loaded that playlist
                onHold = true;
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    // The loaded playlist comes back through updatePlaylist, which then plays
                    // pendingTrack.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the request, so nothing plays.
                    setOnHold(false);
                }
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            // Pause acts only while PLAYING, so a sound still PREPARING is not paused.
            if (playerState == PlayerState.PLAYING) {
                player.pause();
                setPlayerState(PlayerState.PAUSED);
                Intent position = newBroadcast("POSITION_CHANGED");
                position.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                send(position);
            }
        } else if (action.equals(getStopAction())) {
            releasePlayer();
        } else if (action.equals(getPreviousAction())) {
            // A negative result means there is no previous sound. Otherwise play uses the index
            // that is current after previous.
            if (playlist != null && playlist.previous() >= 0) {
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            // Advances with MANUAL, while completion uses AUTOMATIC. A negative result means there
            // is no next sound, and the current one keeps playing.
            int next = playlist != null ? playlist.next(Playlist.AdvanceType.MANUAL) : -1;
            if (next >= 0) {
                play(next);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the sound at index, or the current one (the first when there is none) for a negative
     * index; a paused current sound resumes.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (index < 0) {
            // For example, a current index of -1 before anything has played gives 0, the first
            // sound.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming the same index while paused restarts the existing player instead of loading the
        // sound again.
        if (playerState == PlayerState.PAUSED && index == playlist.getCurrentIndex()) {
            player.start();
            setPlayerState(PlayerState.PLAYING);
            return;
        }
        AudioItem item = playlist.getItem(index);
        // A null item leaves the player and the current index untouched.
        if (item == null) return;
        // The index is made current before preparing, so TRACK_CHANGED listeners and onError see
        // the new sound.
        playlist.setCurrentIndex(index);
        // releasePlayer broadcasts STOPPED if something was active, before PREPARING follows.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, so folder sounds and uri
                // a.mp3 open sounds/a.mp3. With no folder, the uri is the asset path itself.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Asynchronous: onPrepared later starts playback and sets PLAYING. Until then the
            // state is PREPARING, which isPlaying counts as playing.
            player.prepareAsync();
            setPlayerState(PlayerState.PREPARING);
            send(newBroadcast("TRACK_CHANGED"));
            send(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            sendError(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override public void onPrepared(MediaPlayer mp) {
        mp.start();
        setPlayerState(PlayerState.PLAYING);
    }

    @Override public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next >= 0) {
            // STOPPED is broadcast here, so the releasePlayer inside play does not send it again,
            // and listeners see STOPPED then PREPARING between sounds.
            setPlayerState(PlayerState.STOPPED);
            play(next);
        } else {
            // With no next sound the player is freed and the state goes to STOPPED.
            releasePlayer();
        }
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        sendError(getString(R.string.unable_to_play, item != null ? item.title : ""));
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called for it.
        return true;
    }

    /** Stops playing and frees the player. */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Only a real change is broadcast, so calling this while stopped sends nothing.
        if (playerState != PlayerState.STOPPED) {
            setPlayerState(PlayerState.STOPPED);
        }
    }

    private void setPlayerState(PlayerState newState) {
        playerState = newState;
        Intent broadcast = newBroadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(broadcast);
    }

    private void sendError(String message) {
        Intent broadcast = newBroadcast("ERROR");
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(broadcast);
    }

    private Intent newBroadcast(String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service takes over the playlist's repeat mode, and setRepeatMode pushes changes
            // the other way. A null playlist keeps the old mode.
            repeatMode = playlist.repeatMode;
        }
    }

    /** Holds a play request until its playlist arrives; false drops the request. */
    public void setOnHold(boolean hold) {
        onHold = hold;
        if (!hold) {
            // pendingTrack is left as it was.
            pendingPlaylistId = null;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Milliseconds into the sound, -1 when none is playing or paused. */
    public int getPosition() {
        // player is non-null in PLAYING and PAUSED, because releasePlayer always moves the state
        // to STOPPED. In PREPARING the player is not queried.
        return playerState == PlayerState.PLAYING || playerState == PlayerState.PAUSED ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds into the current sound, 0 when none is playing or paused. */
    public int getPlaylistPosition() {
        return Math.max(getPosition(), 0);
    }

    public boolean isPlaying() {
        // PREPARING counts as playing, so a sound still loading shows as playing.
        return playerState == PlayerState.PLAYING || playerState == PlayerState.PREPARING;
    }

    public boolean isPaused() {
        return playerState == PlayerState.PAUSED;
    }

    public boolean isStopped() {
        return playerState == PlayerState.STOPPED;
    }

    /** Playing a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A paused live stream does not count as streaming.
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return !isStopped() && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The title of the sound playing or paused, else no_track. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // hasCurrentTrack makes sure item is non-null before its title is read, and a null title
        // also gives no_track.
        return hasCurrentTrack() && item.title != null ? item.title : getString(R.string.no_track);
    }
}
