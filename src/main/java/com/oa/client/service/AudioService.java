package com.oa.client.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.oa.client.model.Track;
import com.oa.client.ui.OAMainActivity;

/**
 * The app's playback service: plays one track's stream (its url_key) at a time with MediaPlayer
 * and tells its listener when the track starts, pauses or stops. The audio controller starts it
 * on the first play, so a track goes on when the screen that asked for it closes, and binds to it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private Track mTrack;
    private OAMainActivity.AudioController.Listener mListener;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setListener(OAMainActivity.AudioController.Listener listener) {
        mListener = listener;
    }

    /** The track being played, paused or prepared; null once stopped. */
    public Track getTrack() {
        return mTrack;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    /**
     * Resumes the track when it is the paused one; another track replaces the current one and
     * starts once its stream is prepared.
     */
    public void play(Track track) {
        if (mPlayer != null && track.equals(mTrack)) {
            if (mPrepared && !mPlayer.isPlaying()) {
                mPlayer.start();
                notifyPlaying(true);
            }
            return;
        }
        release();
        mTrack = track;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            mPlayer.setDataSource(track.url_key);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("AudioService", "Can't play " + track.url_key, e);
            stop();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            notifyPlaying(false);
        }
    }

    public void stop() {
        release();
        mTrack = null;
        if (mListener != null) mListener.onStopped();
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mp.start();
        notifyPlaying(true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("AudioService", "Playback error " + what + "/" + extra);
        stop();
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void notifyPlaying(boolean playing) {
        if (mListener != null) mListener.onPlaying(mTrack, playing);
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }
}
