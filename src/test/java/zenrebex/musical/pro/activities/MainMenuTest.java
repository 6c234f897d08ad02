/*
 * Launches the activity named by the package manager's launch intent, after LearnPianoTest's
 * installSamples and sharedStorage setup. It then taps each of the first four menu rows in turn,
 * checks that each tap starts the expected activity, and checks that this activity survives setup.
 */
package zenrebex.musical.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher and opens each screen from its row, as a user would. This is
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	@SuppressWarnings("unchecked")
	public void launcherOpensEachScreen() throws Exception {
		LearnPianoTest.installSamples();
		LearnPianoTest.sharedStorage();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("zenrebex.musical.pro");
		// The class is loaded from the launch intent's component, so a launcher entry that points
		// anywhere but MainMenu fails this cast.
		MainMenu menu = (MainMenu) Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		ListView rows = menu.getListView();
		// Order must match the rows' positions; for example, position 2 must start Recordings.
		String[] screens = { "LearnPiano", "SongSelect", "Recordings", "Drums" };
		for (int i = 0; i < screens.length; i++) {
			shadowOf(rows).performItemClick(i);
			// getNextStartedActivity removes the intent from the queue, so each pass reads only
			// the intent its own click started.
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals("zenrebex.musical.pro.activities." + screens[i], started.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
			assertFalse(screen.isFinishing());
		}
	}
}
