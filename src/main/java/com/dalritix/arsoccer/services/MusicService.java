/*
 * Sound effects are loaded once in onCreate. The music player is only built on the first playMusic
 * call and then reused. The same binder instance is returned to every client that binds.
 */
package com.dalritix.arsoccer.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;

import com.dalritix.arsoccer.R;

/**
 * Bound service that plays the looping background music and the sound effects. ApplicationManager
 * decides when, following the player's settings.
 */
public class MusicService extends Service {
	public class ServiceBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	/**
	 * The only raw ids playEffect can sound. Each one is loaded when the service is created.
	 */
	private static final int[] EFFECTS = { R.raw.beep, R.raw.whistle, R.raw.cash };

	private final IBinder m_binder = new ServiceBinder();
	private MediaPlayer m_music;
	private SoundPool m_effects;
	/** Raw resource id to SoundPool sound id. */
	private final SparseIntArray m_soundIds = new SparseIntArray();

	@Override
	public void onCreate() {
		super.onCreate();
		// Up to three streams, one per effect, so all the effects can overlap. SoundPool.Builder
		// needs API 21 or later.
		m_effects = new SoundPool.Builder().setMaxStreams(EFFECTS.length).build();
		// SoundPool loads asynchronously. An effect played before its load finishes may stay
		// silent.
		for (int rawId : EFFECTS)
			m_soundIds.put(rawId, m_effects.load(this, rawId, 1));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	/**
	 * prepare() runs synchronously. If setup fails, m_music stays null, so the next call tries
	 * again from scratch.
	 */
	public void playMusic() {
		if (m_music == null) {
			try {
				MediaPlayer music = new MediaPlayer();
				music.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.background_music));
				music.setLooping(true);
				music.prepare();
				m_music = music;
			} catch (Exception e) {
				Log.e("ARSoccerWC", "Music not loaded", e);
				return;
			}
		}
		// If the music is already playing it keeps going, so repeated calls do not restart the
		// track.
		if (!m_music.isPlaying())
			m_music.start();
	}

	public void pauseMusic() {
		if (m_music != null && m_music.isPlaying())
			m_music.pause();
	}

	public void playEffect(int rawId) {
		// Full volume on both channels, priority 1, no repeat and normal playback rate.
		m_effects.play(m_soundIds.get(rawId), 1f, 1f, 1, 0, 1f);
	}

	@Override
	public void onDestroy() {
		if (m_music != null)
			m_music.release();
		m_effects.release();
		super.onDestroy();
	}
}
