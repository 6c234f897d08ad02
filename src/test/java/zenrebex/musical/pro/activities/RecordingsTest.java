/*
 * Drives the Recordings activity against three empty MIDI files in the shared recordings folder,
 * with a small content provider registered under the media store's authority. Setup gives each
 * file a one-second duration in Robolectric's media player shadow, so playback can start and later
 * complete. Tests call the long-press menu handler directly through choose, read rows back through
 * row, and answer dialogs with LearnPianoTest's click and type helpers.
 */
package zenrebex.musical.pro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenrebex.musical.pro.activities.LearnPianoTest.click;
import static zenrebex.musical.pro.activities.LearnPianoTest.dialog;
import static zenrebex.musical.pro.activities.LearnPianoTest.type;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zenrebex.musical.pro.R;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	File folder;
	ActivityController<Recordings> screen;
	Recordings recordings;

	/**
	 * The device's media store as it was before scoped storage, when it took the _data column
	 * that Recordings writes and deletes by; Robolectric's own refuses that column.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		// Like the device's, it takes a path once.
		public Uri insert(Uri uri, ContentValues values) {
			// A query on this path's _data yields a row when the path is already stored, so a
			// second insert of the same path returns null instead of a uri.
			if (query(uri, null, null, new String[] { values.getAsString("_data") }, null).getCount() > 0) return null;
			rows.add(values);
			// The new size equals the row's position plus one, matching the ids that query
			// reports; the first insert gets id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public int delete(Uri uri, String selection, final String[] args) {
			int before = rows.size();
			// Only args[0] is used and the selection text is ignored; every row with that _data is
			// removed, and the count removed is returned.
			rows.removeIf(row -> row.getAsString("_data").equals(args[0]));
			return before - rows.size();
		}

		public String getType(Uri uri) {
			return "audio/midi";
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor ids = new MatrixCursor(new String[] { "_id" });
			// Projection and selection are ignored; each row whose _data equals args[0] comes back
			// as its position plus one.
			for (int i = 0; i < rows.size(); i++) if (rows.get(i).getAsString("_data").equals(args[0])) ids.addRow(new Object[] { i + 1 });
			return ids;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void threeRecordings() throws Exception {
		folder = LearnPianoTest.sharedStorage();
		// "media" is the authority that MediaStore uris use, so Recordings' media store calls
		// reach LegacyMediaStore.
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
		// The names are in mixed case and out of order, so a case-ignoring sort gives A, b, c, the
		// positions that every test below relies on.
		for (String name : new String[] { "b.mid", "A.mid", "c.mid" }) {
			File f = new File(folder, name);
			f.createNewFile();
			// The shadow player needs media info for a source before it will prepare it; this
			// registers a 1000 ms duration with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		screen = Robolectric.buildActivity(Recordings.class).setup();
		recordings = screen.get();
	}

	HashMap<?, ?> row(int position) {
		return (HashMap<?, ?>) recordings.getListAdapter().getItem(position);
	}

	// The long-press menu's item for a row.
	void choose(int item, final int position) {
		recordings.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void listsByNameIgnoringCaseWithDates() {
		assertEquals(3, recordings.getListAdapter().getCount());
		String[] names = { "A", "b", "c" };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], row(i).get("name"));
			assertFalse(row(i).get("date").toString().isEmpty());
		}
	}

	@Test
	public void playsTheTappedRecordingAndWrapsAround() {
		ViewGroup controller = (ViewGroup) recordings.findViewById(R.id.recordings_controller_view);
		assertEquals(View.GONE, controller.getVisibility());
		shadowOf(recordings.getListView()).performItemClick(1);
		assertTrue(recordings.mediaPlayer.isPlaying());
		assertEquals(R.drawable.indicator_ic_mp_playing_large, row(1).get("icon"));
		assertEquals(View.VISIBLE, controller.getVisibility());
		shadowOf(recordings.getListView()).performItemClick(2);
		assertEquals(null, row(1).get("icon"));
		// Previous, play/pause, next.
		controller.getChildAt(2).performClick();
		// Next from the last row, 2, wraps to 0; previous from 0 then wraps back to 2.
		assertEquals(0, recordings.currentPlaying);
		controller.getChildAt(0).performClick();
		assertEquals(2, recordings.currentPlaying);
		// Two seconds passes the 1000 ms duration set in setup, so the track completes, which
		// clears its icon and hides the controller.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(null, row(2).get("icon"));
		assertEquals(View.GONE, controller.getVisibility());
		screen.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(recordings.mediaPlayer).getState());
	}

	@Test
	public void deleteAsksFirst() {
		// Row 1 is b.mid, and the negative button must leave it in place.
		choose(0, 1);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(folder, "b.mid").exists());
		choose(0, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(folder, "b.mid").exists());
		assertEquals("c", row(1).get("name"));
	}

	@Test
	public void renameKeepsTakenNames() {
		choose(1, 1);
		type("tune");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(folder, "tune.mid").exists());
		// The renamed b sorts after A and c, so it moves to row 2.
		assertEquals("tune", row(2).get("name"));
		choose(1, 0);
		type("c");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("A file with that name already exists!", shadowOf(dialog()).getMessage());
		// Dismissing the error reopens the rename dialog, and A.mid keeps its name.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Rename recording", shadowOf(dialog()).getTitle());
		assertTrue(new File(folder, "A.mid").exists());
	}

	@Test
	public void sendRingtoneAndPractice() {
		File c = new File(folder, "c.mid");
		choose(2, 2);
		Intent chooser = shadowOf(recordings).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("audio/midi", send.getType());
		assertEquals(Uri.fromFile(c), send.getParcelableExtra(Intent.EXTRA_STREAM));
		choose(3, 2);
		// The second choice inserts the same path again, which the provider refuses with null; the
		// assertion still expects id 1, from the first insert.
		choose(3, 2);
		assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(recordings, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
		choose(4, 2);
		Intent practice = shadowOf(recordings).getNextStartedActivity();
		assertEquals(LearnPiano.class.getName(), practice.getComponent().getClassName());
		assertEquals(Uri.fromFile(c), practice.getData());
	}
}
