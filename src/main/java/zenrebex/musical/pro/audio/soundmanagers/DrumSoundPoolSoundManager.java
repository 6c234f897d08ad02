/*
 * Plays eight fixed drum samples through one SoundPool. The caller builds it with a Context, calls
 * init to rebuild the pool and load the samples, then plays sounds by index 0 to 7 and later calls
 * release. If setEnabled(false) is called before init, init does nothing and playSound returns -1.
 */
package zenrebex.musical.pro.audio.soundmanagers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import zenrebex.musical.pro.R;

// Drum samples manager implemented with Android's SoundPool.
public class DrumSoundPoolSoundManager
{
	private SoundPool soundPool;
	/**
	 * Maps the drum index passed to playSound to the sample ID that SoundPool.load returned.
	 */
	private HashMap<Integer, Integer> soundPoolMap;
	private boolean enabled = true;
	private Context context;

	public DrumSoundPoolSoundManager(Context context)
	{
		this.context = context;
	}

	public void init()
	{
		if (enabled)
		{
			// Releasing first means a repeated init drops the old pool and its streams rather than
			// keeping two pools alive.
			release();
			soundPool = new SoundPool(25, AudioManager.STREAM_MUSIC, 0);
			soundPoolMap = new HashMap<Integer, Integer>();
			soundPoolMap.put(0, soundPool.load(context, R.raw.crash, 1));// crash
			soundPoolMap.put(1, soundPool.load(context, R.raw.tom2, 1));// tom2
			soundPoolMap
					.put(2, soundPool.load(context, R.raw.tom3, 1));// tom3
			soundPoolMap.put(3, soundPool.load(context, R.raw.ride, 1));// ride
			soundPoolMap.put(4, soundPool.load(context, R.raw.hihat, 1));// hihat
			soundPoolMap.put(5, soundPool.load(context, R.raw.snare, 1));// snare
			soundPoolMap.put(6, soundPool.load(context, R.raw.kick, 1));// kick
			soundPoolMap.put(7, soundPool.load(context, R.raw.tom1, 1));// tom1
		}
	}

	public void release()
	{
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
	}

	public void stopStream(int stream)
	{
		// Silences the stream by setting both channel volumes to zero rather than stopping it.
		soundPool.setVolume(stream, 0, 0);
	}

	public int playSound(int sound)
	{
		if (soundPool != null)
		{
			AudioManager mgr = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			Integer sp = soundPoolMap.get(sound);

			if (sp != null)
			{
				return soundPool.play(sp, streamVolume,
						streamVolume, 1, 0, 1f);

			}
		}
		return -1;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
