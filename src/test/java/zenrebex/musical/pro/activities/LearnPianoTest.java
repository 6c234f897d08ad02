/*
 * Robolectric tests that drive LearnPiano as a player would: start builds it with an optional song
 * URI and waits for its sample loader, then the tests touch or press keys, click header buttons,
 * popups and dialog buttons, and check the sounds played, the marked key, the saved MIDI bytes and
 * what reaches a local socket. Dialogs and popups are found through Robolectric's record of the
 * latest one shown, so each helper acts on the one shown last.
 */
package zenrebex.musical.pro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.RemoteMidi;
import zenrebex.musical.pro.views.PianoKeyboardView;

@RunWith(RobolectricTestRunner.class)
public class LearnPianoTest {
	/**
	 * Installs the samples add-on stand-in, which the build packs into target/piano-addon.apk.
	 */
	static void installSamples() {
		// Registers the samples package under its name so the piano finds its samples and shows no
		// install prompt.
		installPackage("zenrebex.musical.instruments.piano", new File("target/piano-addon.apk").getAbsolutePath());
	}

	/**
	 * Recordings and SongSelect keep in static fields the storage paths they first see, but
	 * Robolectric gives each test a new external storage folder: tests that open them share one.
	 * Returns the recordings folder, emptied.
	 */
	static File sharedStorage() {
		File storage = new File("target/storage").getAbsoluteFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		File recordings = new File(storage, "musical/Recordings");
		recordings.mkdirs();
		// Files left by earlier tests are deleted so counts, such as the single file in
		// recordingIsSavedAsAMidiFile, start from zero.
		for (File f : recordings.listFiles()) f.delete();
		return recordings;
	}

	static void installPackage(String name, String apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		// A null apk still registers the package name, which is all the store check in
		// withoutSamplesTheInstallPromptShows needs.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static LearnPiano start(Uri song) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LearnPiano.class).setData(song);
		LearnPiano piano = Robolectric.buildActivity(LearnPiano.class, intent).setup().get();
		// Joining the loader makes the samples loaded before any key is played, and idling the
		// main looper then runs whatever was posted to it before the test looks.
		piano.loader.join();
		shadowOf(Looper.getMainLooper()).idle();
		return piano;
	}

	/**
	 * Calls the key listener directly, bypassing the view's touch mapping; each note goes down and
	 * then up at once.
	 */
	static void press(LearnPiano piano, int... notes) {
		for (int note : notes) {
			piano.keyDown(note);
			piano.keyUp(note);
		}
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	// Dialog buttons act through the main looper.
	static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * The text field is the first child of the FrameLayout the dialog was given as its view.
	 */
	static void type(String text) {
		((EditText) ((FrameLayout) shadowOf(dialog()).getView()).getChildAt(0)).setText(text);
	}

	/**
	 * One down and one up at the same point, so the view reports the key going down and then up.
	 */
	static void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void keysPlayTheNearestSampleAtTheirPitch() throws Exception {
		installSamples();
		LearnPiano piano = start(null);
		PianoKeyboardView keyboard = (PianoKeyboardView) piano.findViewById(R.id.keyboard);
		SoundPool pool = ReflectionHelpers.getField(piano.soundManager, "soundPool");
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		// Middle C, the first white key, plays sample 61 a semitone down; C sharp, the black key
		// between the first two white keys, plays it as it is.
		touch(keyboard, 1, keyboard.getHeight() - 1);
		// The keyboard has 15 white keys, so w is a fifteenth of the width; at x = w and y = 1,
		// inside the upper 60%, C sharp spans 2w/3 to 4w/3 and wins, giving note 61.
		touch(keyboard, keyboard.getWidth() / 15f, 1);
		assertEquals(2, played.size());
		// A semitone down plays at rate 2^(-1/12), about 0.944.
		assertEquals(Math.pow(2, -1 / 12d), played.get(0).rate, 1e-6);
		assertEquals(1, played.get(1).rate, 1e-6);
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void withoutSamplesTheInstallPromptShows() throws Exception {
		start(null);
		assertEquals("Samples not installed!", shadowOf(dialog()).getTitle());
		assertEquals("Continue", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		// With a store app the prompt offers the add-on's store page.
		installPackage("com.android.vending", null);
		LearnPiano piano = start(null);
		// The positive button opens the store page and closes the piano.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=zenrebex.musical.instruments.piano"), shadowOf(piano).getNextStartedActivity().getData());
		assertTrue(piano.isFinishing());
	}

	@Test
	public void choosingAnInstrumentFromThePopup() throws Exception {
		LearnPiano piano = start(null);
		Button button = (Button) piano.findViewById(R.id.header_instrument);
		assertEquals("Sampled Grand Piano", button.getText());
		button.performClick();
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		ExpandableListView list = (ExpandableListView) popup.getContentView().findViewById(R.id.general_midi_instrument_select_list_view);
		// Strings is group 6; with no group open its first child, Violin, is at 7.
		list.expandGroup(6);
		list.performItemClick(null, 7, 0);
		assertEquals("Violin", button.getText());
		assertFalse(popup.isShowing());
		// Violin is General MIDI program 40, counted from zero.
		assertEquals(40, piano.headerInstrument.getCurrentInstrument());
	}

	@Test
	public void practiceLeadsThroughTheSongKeyByKey() throws Exception {
		// readNotes takes a file path, so the asset is copied to a temporary file first.
		File song = File.createTempFile("song", ".mid");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("songs/ode_to_joy.mid")) {
			Files.copy(in, song.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		LearnPiano piano = start(Uri.parse(song.getPath()));
		PianoKeyboardView keyboard = (PianoKeyboardView) piano.findViewById(R.id.keyboard);
		// The notes the song gives, in order, which the marked key must follow one by one.
		int[] notes = { 64, 64, 65, 67, 67, 65, 64, 62, 60, 60, 62, 64, 64, 62, 62 };
		for (int note : notes) {
			assertEquals(note, keyboard.getMarkedKey());
			// A wrong key only sounds.
			press(piano, note == 60 ? 61 : 60);
			assertEquals(note, keyboard.getMarkedKey());
			press(piano, note);
		}
		assertEquals(-1, keyboard.getMarkedKey());
	}

	@Test
	public void recordingIsSavedAsAMidiFile() throws Exception {
		LearnPiano piano = start(null);
		View recordHeader = piano.findViewById(R.id.record_header);
		// Starting a recording swaps the standard header for the record header.
		piano.findViewById(R.id.header_record).performClick();
		assertEquals(View.VISIBLE, recordHeader.getVisibility());
		assertEquals(View.GONE, piano.findViewById(R.id.standard_header).getVisibility());
		press(piano, 60);
		// The pause makes the next delta time at least 150 ms.
		Thread.sleep(150);
		press(piano, 64, 67);
		shadowOf(Looper.getMainLooper()).idle();
		// The elapsed time shown must still be under ten seconds, with tenths.
		assertTrue(((TextView) piano.findViewById(R.id.recording_header_time)).getText().toString().matches("0:00:0\\d\\.\\d"));
		// Three key downs give three notes; key ups only close them.
		assertEquals(3, piano.midiRecorder.getTrack().size());
		piano.findViewById(R.id.recording_stop_button).performClick();
		assertEquals(View.GONE, recordHeader.getVisibility());
		assertEquals("Save Recording", shadowOf(dialog()).getTitle());
		type("song1");
		// Saving writes the typed name with .mid added, under musical/Recordings in external
		// storage.
		click(DialogInterface.BUTTON_POSITIVE);
		File saved = new File(Environment.getExternalStorageDirectory(), "musical/Recordings/song1.mid");
		byte[] data = Files.readAllBytes(saved.toPath());
		// One track at 500 ticks a quarter note, then the sampled piano's program, 0.
		assertArrayEquals(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xF4, 'M', 'T', 'r', 'k' }, Arrays.copyOf(data, 18));
		// After the 14-byte header, MTrk and its four length bytes, the track opens at byte 22
		// with a zero delta and a program change to program 0.
		assertArrayEquals(new byte[] { 0, (byte) 0xC0, 0 }, Arrays.copyOfRange(data, 22, 25));
		// Reading it back gives 60, 64, 67. With one-byte deltas for the first note on and its
		// off, bytes 25 to 32 hold those two events, so byte 33 begins the delta of at least 150
		// ms, whose leading byte has its high bit set and so is negative as a Java byte.
		assertEquals(Arrays.asList(60, 64, 67), LearnPiano.readNotes(saved.getPath()));
		// The second note comes at least 150 ms after the first: a two-byte delta time.
		assertTrue(data[33] < 0);
		// The saved file also opens as a song: started with its file URI, the piano marks its
		// first note.
		assertEquals(60, ((PianoKeyboardView) start(Uri.fromFile(saved)).findViewById(R.id.keyboard)).getMarkedKey());
		// A taken name asks again; Don't Save writes nothing.
		piano.findViewById(R.id.header_record).performClick();
		press(piano, 62);
		piano.findViewById(R.id.recording_stop_button).performClick();
		type("song1");
		click(DialogInterface.BUTTON_POSITIVE);
		// A name already in use shows this message instead of overwriting.
		assertEquals("A file with that name already exists!", shadowOf(dialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Save Recording", shadowOf(dialog()).getTitle());
		click(DialogInterface.BUTTON_NEGATIVE);
		// The folder still holds only song1.mid, with its bytes as first saved.
		assertEquals(1, saved.getParentFile().list().length);
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void backWhileRecordingAsksToSaveFirst() throws Exception {
		LearnPiano piano = start(null);
		piano.findViewById(R.id.header_record).performClick();
		// While recording, back only asks to save; the screen stays open until the dialog is
		// answered.
		piano.onBackPressed();
		assertFalse(piano.isFinishing());
		assertEquals("Save Recording", shadowOf(dialog()).getTitle());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(piano.isFinishing());
	}

	@Test
	public void wirelessMidiSendsWhatIsPlayed() throws Exception {
		LearnPiano piano = start(null);
		ImageButton wireless = (ImageButton) piano.findViewById(R.id.header_wireless);
		// A server on RemoteMidi.PORT on this machine takes the computer's place; the block closes
		// it.
		try (ServerSocket computer = new ServerSocket(RemoteMidi.PORT)) {
			wireless.performClick();
			PopupWindow popup = popup();
			View settings = popup.getContentView();
			assertEquals(View.GONE, settings.findViewById(R.id.wireless_midi_settings_connected).getVisibility());
			((TextView) settings.findViewById(R.id.wireless_midi_settings_ip_address)).setText("127.0.0.1");
			settings.findViewById(R.id.wireless_midi_settings_connect).performClick();
			// A successful connect closes the popup and switches the icon to its on drawable.
			assertFalse(popup.isShowing());
			assertEquals(R.drawable.wireless_midi_on, shadowOf(wireless.getDrawable()).getCreatedFromResId());
			Socket connection = computer.accept();
			press(piano, 62);
			piano.instrumentChanged(-8, 40);
			byte[] received = new byte[8];
			// A read that waits 5 seconds fails the test rather than hanging it.
			connection.setSoTimeout(5000);
			// TCP may deliver the 8 bytes in pieces, so reads repeat until all have come.
			for (int n = 0; n < 8;) n += connection.getInputStream().read(received, n, 8 - n);
			// Note on and note off for 62, three bytes each, then the two-byte program change to
			// 40.
			assertArrayEquals(new byte[] { (byte) 0x90, 62, 100, (byte) 0x80, 62, 0, (byte) 0xC0, 40 }, received);
			wireless.performClick();
			assertEquals(View.VISIBLE, settings.findViewById(R.id.wireless_midi_settings_connected).getVisibility());
			assertEquals("Currently connected to 127.0.0.1", ((TextView) settings.findViewById(R.id.wireless_midi_settings_status)).getText().toString());
			settings.findViewById(R.id.wireless_midi_settings_disconnect).performClick();
			assertEquals(R.drawable.wireless_midi_off, shadowOf(wireless.getDrawable()).getCreatedFromResId());
			// After disconnect the phone's side closes the socket, so the computer reads end of
			// stream, -1.
			assertEquals(-1, connection.getInputStream().read());
		}
		// The address is remembered; with nothing listening, connecting fails and the popup stays.
		piano = start(null);
		piano.findViewById(R.id.header_wireless).performClick();
		PopupWindow popup = popup();
		TextView address = (TextView) popup.getContentView().findViewById(R.id.wireless_midi_settings_ip_address);
		assertEquals("127.0.0.1", address.getText().toString());
		popup.getContentView().findViewById(R.id.wireless_midi_settings_connect).performClick();
		assertEquals("Failed to connect to computer", shadowOf(dialog()).getMessage());
		assertTrue(popup.isShowing());
	}
}
