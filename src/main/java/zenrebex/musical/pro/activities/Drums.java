package zenrebex.musical.pro.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.audio.soundmanagers.DrumSoundPoolSoundManager;

/**
 * Eight drum pads; a pad sounds as soon as it is touched.
 */
public class Drums extends Activity {
	DrumSoundPoolSoundManager soundManager;
	// Pads in the order of the sound manager's indices: crash, tom 2, tom 3, ride, hi-hat, snare,
	// kick, tom 1.
	static final int[] pads = { R.id.drum_crash, R.id.drum_tom2, R.id.drum_tom3, R.id.drum_ride, R.id.drum_hihat, R.id.drum_snare,
			R.id.drum_kick, R.id.drum_tom1 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drums);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundManager = new DrumSoundPoolSoundManager(this);
		soundManager.init();
		for (int i = 0; i < pads.length; i++) {
			final int sound = i;
			findViewById(pads[i]).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) soundManager.playSound(sound);
					// Not consumed, so the pad still shows itself pressed.
					return false;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		soundManager.release();
		super.onDestroy();
	}
}
