/*
 * Plays one looping music track through a MediaPlayer and short effects through a SoundPool, both
 * gated by soundEnabled. prepareMusic builds a new player only when the requested resource differs
 * from musicResId, and stopMusic releases the player and clears musicResId so the next playMusic
 * builds one again. createSoundPool creates the pool once and loads every effect, storing the
 * sample ids that playEffect later takes.
 */
package com.garnobex.jewelspuzzle.lite;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundManager {
	private MediaPlayer musicPlayer;
	public SoundPool soundPool;
	/**
	 * These hold sample ids returned by SoundPool.load, not resource ids; altRotateSound reuses
	 * the rotate sample.
	 */
	public int cutSound0, cutSound1, cutSound2, cutSound3, cutSound4, cutSound5, rotateSound, altRotateSound, groundSound0, groundSound1, noneSound, catchSound, catchBirthSound, catchBreakSound, mixSound, timeSound, winSound;
	/**
	 * startMusic sets this even with sound off or no player, so it records that music was
	 * requested, not that it is audible.
	 */
	private boolean musicPlaying;
	private boolean soundEnabled;
	private int musicResId;
	private Context context;
	
	/**
	 * soundEnabled starts false, so nothing plays and no pool is created until
	 * setSoundEnabled(true).
	 */
	public SoundManager(Context c) {
		context = c;
		musicResId = 0;
		musicPlaying = false;
		musicPlayer = null;
		soundPool = null;
	}
	
	public void startMusic() {
		if(soundEnabled) {
			if(musicPlayer != null) {
				musicPlayer.setVolume(0.3f, 0.3f);
				musicPlayer.start();
			}
		}
		musicPlaying = true;
	}
	
	public void prepareMusic(int resId) {
		if(soundEnabled) {
			// Asking for the track already prepared reuses the existing player.
			if(musicResId != resId) {
				if(musicPlayer != null) musicPlayer.release();
				musicPlayer = MediaPlayer.create(context, resId);
				musicPlayer.setLooping(true);
				musicResId = resId;
			}
		}
	}
	
	public void playEffect(int resId, float pan) {
		if(soundEnabled) {
			// pan is clamped to 0..0.99 and used as both left and right volume, so 1.5 plays at
			// 0.99 and -1 is silent.
			float p = pan < 0.0f ? 0.0f : (pan > 0.99f ? 0.99f : pan);
			soundPool.play(resId, p, p, 1, 0, 1.0f);
		}
	}
	
	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}
	
	public void playMusic(int resId) {
		if(soundEnabled) {
			prepareMusic(resId);
			startMusic();
		}
	}
	
	public boolean isMusicPlaying() {
		return musicPlaying;
	}
	
	public void stopMusic() {
		// Any exception from the player is caught, so the flags below are reset in every case.
		try {
			if(musicPlayer != null) {
				if(musicPlayer.isPlaying()) {
					musicPlayer.stop();
				}
				musicPlayer.release();
				musicPlayer = null;
			}
		}
		catch(Exception ex) {	
		}
		musicPlaying = false;
		musicResId = 0;
	}

	public void updateMusic(int resId) {
		if(soundEnabled) playMusic(resId); else stopMusic();
	}
	
	public void loadSounds() {
		cutSound0 = soundPool.load(context, R.raw.cut0, 1);
		cutSound1 = soundPool.load(context, R.raw.cut1, 1);
		cutSound2 = soundPool.load(context, R.raw.cut2, 1);
		cutSound3 = soundPool.load(context, R.raw.cut3, 1);
		cutSound4 = soundPool.load(context, R.raw.cut4, 1);
		cutSound5 = soundPool.load(context, R.raw.cut5, 1);
		rotateSound = soundPool.load(context, R.raw.rotate, 1);
		altRotateSound = rotateSound;
		groundSound0 = soundPool.load(context, R.raw.ground0, 1);
		groundSound1 = soundPool.load(context, R.raw.ground1, 1);
		noneSound = soundPool.load(context, R.raw.none, 1);
		catchSound = soundPool.load(context, R.raw.catch0, 1);
		catchBirthSound = soundPool.load(context, R.raw.catchbirth, 1);
		catchBreakSound = soundPool.load(context, R.raw.catchbreak, 1);
		mixSound = soundPool.load(context, R.raw.mix, 1);
		timeSound = soundPool.load(context, R.raw.time, 1);
		winSound = soundPool.load(context, R.raw.win, 1);
	}

	public void onResume() {	
	}
	
	public void onSoundCompleted(int sampleId) {	
	}
	
	public void releaseSoundPool() {
		if(soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}	
	
	public void createSoundPool() {
		// The pool has 8 streams on the music stream; createSoundPool must run before playEffect,
		// which uses soundPool without a null check.
		if(soundEnabled && soundPool == null) {
			soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
			loadSounds();
		}
	}

}
