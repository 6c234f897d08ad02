/*
 * Plays piano notes from samples kept in a separate samples package, loaded into a SoundPool and
 * pitch-shifted to fill the gaps between sampled notes. init builds a fresh pool and loads one
 * range of notes, loadMore adds notes to the same pool, and playSound maps each note to its
 * nearest sample. If the samples package is absent, init shows a dialog through the handler. Fades
 * run on a scheduled executor as chained FadeTasks that read the shared pool field, so a release
 * during a fade makes the remaining steps return early.
 */
package zenrebex.musical.pro.audio.soundmanagers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Piano samples manager that loads samples from an external package into Android's SoundPool.
public class SampledSoundManager implements PianoSoundManager {
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private boolean muted = false;
	/**
	 * Holds -1 until the first init, then holds the instrument number cast to a byte.
	 */
	private byte instrument = -1;
	ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(5);
	Activity activity;
	Handler handler;

	public SampledSoundManager(Activity activity, Handler h) {
		this.activity = activity;
		this.handler = h;
	}

	@Override
	public void setMuted(boolean m) {
		muted = m;
	}

	@Override
	public boolean getMuted() {
		return muted;
	}

	@Override
	public byte getInstrument() {
		return instrument;
	}

	@Override
	public void init(int inst) {
		// The default range 21 to 108 covers the 88 MIDI notes of a standard piano keyboard.
		init(inst, 21, 108);
	}

	@Override
	public synchronized void init(int inst, int start, int end) {
		release();
		instrument = (byte) inst;
		soundPool = new SoundPool(25, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>();
		try {
			loadFrom(start, end);
		} catch (PackageManager.NameNotFoundException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The presence of the store app decides which dialog appears. If it is
						// installed, the user gets a link to the samples and the activity finishes
						// on accept. If not, only a notice is shown.
						activity.getPackageManager().getPackageInfo(
								"com.android.vending", 0);
						new AlertDialog.Builder(activity)
								.setTitle("Samples not installed!")
								.setMessage(
										"Due to space constraints, high quality samples are not included by default. You will"
												+ " not be able to use them until you install them (for free) from the Android Market.")
								.setPositiveButton("Download Now",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												activity.startActivity(new Intent(
														Intent.ACTION_VIEW, Uri
																.parse("market://details?id=zenrebex.musical.instruments.piano")));
												activity.finish();
											}
										}).setNegativeButton("No Thanks", null)
								.show();
					} catch (PackageManager.NameNotFoundException e2) {
						new AlertDialog.Builder(activity)
								.setTitle("Samples not installed!")
								.setMessage(
										"Due to space constraints, high quality samples are not included by default. You will not"
												+ " be able to use them until you download and install them (for free) from your app store of choice.")
								.setNeutralButton("Continue", null).show();
					}
				}
			});
		}
	}

	private void loadFrom(int start, int end) throws PackageManager.NameNotFoundException {
		Context c = activity.createPackageContext(
				"zenrebex.musical.instruments.piano", 0);
		AssetManager am = c.getAssets();
		for (int inote = start; inote <= end; inote++) {
			// Samples exist for every third note between 25 and 108
			int note = (int) Math.max(25, Math.min(3 * Math.round((inote - 1) / 3d)
					+ 1, 108));
			// Several notes round to the same sample, so each sample is loaded only once. For
			// example, notes 60, 61 and 62 all map to 61, notes below 25 clamp to 25, and note 108
			// rounds to 109 and clamps to 108.
			if (!soundPoolMap.containsKey(note))
				try {
					soundPoolMap.put(note, soundPool.load(am.openFd("piano_"
							+ note + ".ogg"), 1));
				} catch (IOException e) {
					// Couldn't load.
				}
		}
	}

	@Override
	public synchronized void loadMore(int start, int end) {
		try {
			// A missing samples package is ignored here, with no dialog, unlike in init.
			loadFrom(start, end);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	public boolean isInstrumentPreloaded(int inst) {
		return true;
	}

	@Override
	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	@Override
	public void stopStream(int stream) {
		soundPool.stop(stream);
	}

	@Override
	public void fadeStream(int stream, int steps) {
		// The first step runs after 50 ms; FadeTask sets the volume sequence.
		timer.schedule(new FadeTask(stream, steps), 50, TimeUnit.MILLISECONDS);
	}

	@Override
	public void fadeStream(int stream) {
		fadeStream(stream, 10);
	}

	@Override
	public int playSound(int s, float volume) {
		if (!muted)
			if (soundPool != null) {
				// Nearest loaded sample, pitch-shifted to the requested note
				int note = (int) Math.max(25, Math.min(3
						* Math.round((s - 1) / 3d) + 1, 108));
				Integer sp = soundPoolMap.get(note);
				// The playback rate is 2^(semitones/12). Note 60 uses sample 61 at about 0.944,
				// and note 21 uses sample 25 at about 0.794. A note whose sample failed to load
				// returns -1.
				if (sp != null)
					return soundPool.play(sp, volume, volume, 1, 0,
							(float) Math.pow(2, (s - note) / 12d));
				else
					return -1;
			}
		return -1;
	}

	@Override
	public int playSound(int sound) {
		return playSound(sound, 1f);
	}

	private class FadeTask extends TimerTask {
		public FadeTask(int stream, int volume) {
			thestream = stream;
			thevolume = volume;
		}

		int thestream;
		int thevolume;

		@Override
		public void run() {
			// A released pool has already stopped its streams.
			SoundPool pool = soundPool;
			if (pool == null) return;
			// Each step sets the volume to the step count divided by ten and reschedules itself
			// with one step less, 50 ms apart. With 10 steps the volume goes 1.0, 0.9 and so on
			// down to 0.1, and then the stream is stopped, about 500 ms after fadeStream.
			pool.setVolume(thestream, thevolume / 10f, thevolume / 10f);
			if (thevolume - 1 > 0)
				timer.schedule(new FadeTask(thestream, thevolume - 1), 50,
						TimeUnit.MILLISECONDS);
			else
				pool.stop(thestream);
		}
	}
}
