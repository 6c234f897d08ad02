package zenrebex.musical.pro.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.RemoteMidi;
import zenrebex.musical.pro.audio.MidiRecorder;
import zenrebex.musical.pro.audio.soundmanagers.PianoSoundManager;
import zenrebex.musical.pro.audio.soundmanagers.SampledSoundManager;
import zenrebex.musical.pro.header.HeaderInstrument;
import zenrebex.musical.pro.header.HeaderRecord;
import zenrebex.musical.pro.header.HeaderWireless;
import zenrebex.musical.pro.views.PianoKeyboardView;

/**
 * The piano: a header with the instrument, record and wireless controls above the keys. Started
 * with a MIDI file as its data, it leads the player through that song's notes, key by key.
 */
public class LearnPiano extends Activity implements PianoKeyboardView.KeyListener, HeaderInstrument.InstrumentChangeListener {
	PianoSoundManager soundManager;
	MidiRecorder midiRecorder = new MidiRecorder();
	RemoteMidi remoteMidi = new RemoteMidi();
	HeaderInstrument headerInstrument;
	HeaderRecord headerRecord;
	PianoKeyboardView keyboard;
	// Loads the samples, which takes too long for the UI thread.
	Thread loader;
	// Note to the stream playing it, so a key up fades the right stream.
	SparseIntArray streams = new SparseIntArray();
	// The song's notes in time order, and the index of the next one to play.
	List<Integer> song;
	int songPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_piano);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundManager = new SampledSoundManager(this, new Handler());
		loader = new Thread() {
			public void run() {
				soundManager.init(-8);
			}
		};
		loader.start();
		// -8 is the sampled piano, the one entry of the instrument list's first group.
		headerInstrument = new HeaderInstrument(this, (Button) findViewById(R.id.header_instrument), -8, this);
		headerRecord = new HeaderRecord(this, (ImageButton) findViewById(R.id.header_record), findViewById(R.id.record_header),
				findViewById(R.id.standard_header), midiRecorder, headerInstrument, 1);
		new HeaderWireless(this, (ImageButton) findViewById(R.id.header_wireless), remoteMidi);
		keyboard = (PianoKeyboardView) findViewById(R.id.keyboard);
		keyboard.setKeyListener(this);
		// A file URI from the recordings and a bare path from the built-in songs both give the path.
		if (getIntent().getData() != null) {
			song = readNotes(getIntent().getData().getPath());
			keyboard.setMarkedKey(song.isEmpty() ? -1 : song.get(0));
		}
	}

	/**
	 * The notes of a standard MIDI file's note-ons, all tracks together, in time order. A file
	 * that can't be read gives none.
	 */
	static List<Integer> readNotes(String path) {
		List<long[]> ons = new ArrayList<long[]>();
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			byte[] b = new byte[(int) file.length()];
			file.readFully(b);
			file.close();
			// Chunks: four letters and a four-byte length. Only MTrk chunks hold events.
			for (int p = 0, end; p + 8 <= b.length; p = end) {
				end = p + 8 + ((b[p + 4] & 0xFF) << 24 | (b[p + 5] & 0xFF) << 16 | (b[p + 6] & 0xFF) << 8 | (b[p + 7] & 0xFF));
				boolean track = new String(b, p, 4, "US-ASCII").equals("MTrk");
				long time = 0;
				int status = 0, c;
				for (p += 8; track && p < end;) {
					long delta = 0;
					do {
						c = b[p++] & 0xFF;
						delta = delta << 7 | c & 0x7F;
					} while (c >= 0x80);
					time += delta;
					// Without a status byte the last one runs on.
					if ((b[p] & 0xFF) >= 0x80) status = b[p++] & 0xFF;
					if (status == 0xFF || status == 0xF0 || status == 0xF7) {
						// Meta events have a type byte before their length.
						if (status == 0xFF) p++;
						int length = 0;
						do {
							c = b[p++] & 0xFF;
							length = length << 7 | c & 0x7F;
						} while (c >= 0x80);
						p += length;
					} else {
						// A note on with velocity 0 is a note off.
						if (status >> 4 == 0x9 && b[p + 1] != 0) ons.add(new long[] { time, b[p] });
						p += status >> 4 == 0xC || status >> 4 == 0xD ? 1 : 2;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Collections.sort(ons, new Comparator<long[]>() {
			public int compare(long[] a, long[] b) {
				return Long.compare(a[0], b[0]);
			}
		});
		List<Integer> notes = new ArrayList<Integer>();
		for (long[] on : ons) notes.add((int) on[1]);
		return notes;
	}

	public void keyDown(int note) {
		streams.put(note, soundManager.playSound(note));
		midiRecorder.recordNote(0, note, true);
		remoteMidi.send(new byte[] { (byte) 0x90, (byte) note, 100 });
		// Only the marked key moves practice on; after the last note no key is marked.
		if (song != null && songPosition < song.size() && song.get(songPosition) == note) {
			songPosition++;
			keyboard.setMarkedKey(songPosition < song.size() ? song.get(songPosition) : -1);
		}
	}

	public void keyUp(int note) {
		soundManager.fadeStream(streams.get(note));
		midiRecorder.recordNote(0, note, false);
		remoteMidi.send(new byte[] { (byte) 0x80, (byte) note, 0 });
	}

	public void instrumentChanged(int previousInstrument, int newInstrument) {
		if (!soundManager.isInstrumentPreloaded(newInstrument)) soundManager.init(newInstrument);
		// A negative instrument is sent as 0, as HeaderRecord records it.
		remoteMidi.send(new byte[] { (byte) 0xC0, (byte) Math.max(newInstrument, 0) });
	}

	@Override
	public void onBackPressed() {
		// A running recording is offered for saving before the screen closes.
		headerRecord.trySaveThenRun(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		soundManager.release();
		remoteMidi.disconnect();
		super.onDestroy();
	}
}
