/*
 * Opens SongSelect with two empty recordings, b.mid and A.mid, in the shared recordings folder.
 * One test taps a built-in song and checks that practice gets a byte-for-byte copy of its asset.
 * The other taps a recording and checks that practice gets that file's own uri.
 */
package zenrebex.musical.pro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import zenrebex.musical.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SongSelectTest {
	File recordings;
	SongSelect songs;

	@Before
	public void open() throws Exception {
		recordings = LearnPianoTest.sharedStorage();
		new File(recordings, "b.mid").createNewFile();
		new File(recordings, "A.mid").createNewFile();
		songs = Robolectric.buildActivity(SongSelect.class).setup().get();
	}

	@Test
	public void builtInSongOpensPracticeWithACopy() throws Exception {
		ExpandableListView list = (ExpandableListView) songs.findViewById(R.id.built_in_song_list);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		// Classical, then its songs: Ode to Joy is at 1.
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals("Ode to Joy", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Beethoven", ((TextView) row.findViewById(R.id.description)).getText().toString());
		// getCreatedFromResId names the resource that the icon's drawable was loaded from.
		assertEquals(R.drawable.song_classical, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		list.performItemClick(null, 1, 0);
		Intent practice = shadowOf(songs).getNextStartedActivity();
		assertEquals(LearnPiano.class.getName(), practice.getComponent().getClassName());
		File copy = new File(practice.getData().getPath());
		// The expected path starts two levels above the recordings folder and ends in the app's
		// Android/data files folder, under .practice.
		assertEquals(new File(recordings.getParentFile().getParentFile(), "Android/data/zenrebex.musical.pro/files/.practice/current.song"), copy);
		try (InputStream song = songs.getAssets().open("songs/ode_to_joy.mid")) {
			assertArrayEquals(song.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void recordedSongOpensPracticeWithItsFile() {
		ListView list = (ListView) songs.findViewById(R.id.recorded_song_list);
		// Row 0 is A.mid because A sorts before b, and the intent must carry that file's own uri
		// rather than a copy.
		shadowOf(list).performItemClick(0);
		assertEquals(Uri.fromFile(new File(recordings, "A.mid")), shadowOf(songs).getNextStartedActivity().getData());
	}
}
