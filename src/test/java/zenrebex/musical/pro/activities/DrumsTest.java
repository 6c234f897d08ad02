/*
 * Checks under Robolectric that touching each drum pad plays that pad's own sample and no other,
 * reading the SoundPool out of the activity's sound manager by reflection to see which raw
 * resources were played.
 */
package zenrebex.musical.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import zenrebex.musical.pro.R;

@RunWith(RobolectricTestRunner.class)
public class DrumsTest {
	@Test
	public void eachPadPlaysItsSound() {
		Drums drums = Robolectric.buildActivity(Drums.class).setup().get();
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(drums.soundManager, "soundPool"));
		// pads and sounds pair by index, each pad with its sample's raw resource.
		int[] pads = { R.id.drum_crash, R.id.drum_tom1, R.id.drum_tom2, R.id.drum_tom3, R.id.drum_ride, R.id.drum_hihat, R.id.drum_snare, R.id.drum_kick };
		int[] sounds = { R.raw.crash, R.raw.tom1, R.raw.tom2, R.raw.tom3, R.raw.ride, R.raw.hihat, R.raw.snare, R.raw.kick };
		for (int i = 0; i < pads.length; i++) {
			// Cleared for each pad so only that touch's sound is seen.
			pool.clearPlayed();
			drums.findViewById(pads[i]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			for (int sound : sounds) assertEquals(sound == sounds[i], pool.wasResourcePlayed(sound));
		}
	}
}
