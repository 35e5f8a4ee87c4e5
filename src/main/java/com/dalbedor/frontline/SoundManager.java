package com.dalbedor.frontline;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/** Manages playing sound.
 * 
 */
@EBean(scope=EBean.Scope.Singleton)
public class SoundManager {
	
	
	private static final String TAG = "SoundManager";
	/**
	 * Player gain is halved when headphones or a Bluetooth A2DP device are on, and full on the
	 * speaker.
	 */
	private static final float ALERT_VOLUME_SPEAKER = 1f;
	private static final float ALERT_VOLUME_HEADPHONES = 0.5f;
	/** To hold the media player
	 */
	private MediaPlayer mp;
	

	@RootContext
    Context context;
	
	/**
	 * A value of -1 means no volume has been saved to restore.
	 */
	private int defaultVolume = -1;
	
    protected SoundManager() {
    	
    }
    
    /**
     * @return Whether we are wearing headphones or not
     */
    private boolean isWearingHeadphones() {
    	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if ((am.isWiredHeadsetOn() == true) || am.isBluetoothA2dpOn())
			return true;
		return false;
    }
    
    private void setMaxVolume() {
    	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	// The current music volume is saved so stopSound() can put it back. Each call overwrites
    	// the saved value.
    	defaultVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
    	
    }
    
    private void resumeToDefaultVolume() {
    	if (defaultVolume >= 0) {
    		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    		// The saved volume is restored only if one was saved; the marker is reset either way.
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defaultVolume, 0);
    	}
    	defaultVolume = -1;
    }
    
	private void playSound(final int soundId) {
		// A sound still playing is stopped first, which also puts back the volume saved for it, so
		// setMaxVolume saves the user's level and a new player is created for the requested sound.
		stopSound();
		setMaxVolume();
		if (mp == null) {
    		mp = MediaPlayer.create(context, soundId);
    		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
    	}
		if (isWearingHeadphones()) {
			mp.setVolume(ALERT_VOLUME_HEADPHONES, ALERT_VOLUME_HEADPHONES);
		} else {
			mp.setVolume(ALERT_VOLUME_SPEAKER, ALERT_VOLUME_SPEAKER);
		}
        // Looping keeps the alert playing until stopSound() is called.
        mp.setLooping(true);
        mp.start();
	}
	
	/** Plays the default alert sound
	 */
	public void playAlertSound() {
        playSound(R.raw.alert_sound);
	}
	
	/** Stops sound
	 */
	public void stopSound() {
		resumeToDefaultVolume();
		if (mp != null) {
			// Player calls made in the wrong state throw IllegalStateException. It is logged, and
			// mp is still cleared in finally.
			try {
				
                if (mp.isPlaying()) {
                	mp.stop();
                }
                mp.release();
            } catch (IllegalStateException e) {
    	        Log.wtf(TAG, e);
            } finally {
        		mp = null;
        	}
		}
		
	}

	public void playAlarmSound() {
		playSound(R.raw.alarm_sound);
		
	}
	
}
