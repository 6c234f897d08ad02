package zenrebex.musical.pro.audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Records the notes played with their times, and saves them as a standard MIDI file.
 */
public class MidiRecorder {
	/**
	 * A recorded note; off is -1 while the key is still down.
	 */
	public static class Note {
		public int channel;
		public int note;
		public long on;
		public long off = -1;
	}

	List<Note> track = new ArrayList<Note>();
	int[] instruments = new int[0];
	long startTime;
	long length;
	boolean recording;

	public synchronized void start(int inst, int channels) {
		track = new ArrayList<Note>();
		instruments = new int[channels];
		for (int i = 0; i < channels; i++) instruments[i] = inst;
		startTime = System.currentTimeMillis();
		recording = true;
	}

	public synchronized void stop() {
		if (!recording) return;
		length = getLength();
		recording = false;
		// A key still down when recording stops ends with the recording.
		for (Note n : track) if (n.off < 0) n.off = length;
	}

	public boolean isRecording() {
		return recording;
	}

	public long getLength() {
		return recording ? System.currentTimeMillis() - startTime : length;
	}

	public List<Note> getTrack() {
		return track;
	}

	/**
	 * A key going down or up on a channel; ignored unless recording.
	 */
	public synchronized void recordNote(int channel, int note, boolean down) {
		if (!recording) return;
		if (down) {
			Note n = new Note();
			n.channel = channel;
			n.note = note;
			n.on = getLength();
			track.add(n);
		} else for (Note n : track)
			if (n.channel == channel && n.note == note && n.off < 0) n.off = getLength();
	}

	/**
	 * Writes a format 0 file at 500 ticks a quarter note and the default 120 bpm, so one tick is
	 * one millisecond: each channel's program change, then every note on and off in time order,
	 * then the end of the track.
	 */
	public synchronized void saveToFile(File f) {
		List<long[]> events = new ArrayList<long[]>();
		for (Note n : track) {
			events.add(new long[] { n.on, 0x90 | n.channel, n.note, 100 });
			events.add(new long[] { n.off, 0x80 | n.channel, n.note, 0 });
		}
		// Stable, so a note off at the same time as a later note on keeps its place.
		Collections.sort(events, new Comparator<long[]>() {
			public int compare(long[] a, long[] b) {
				return Long.compare(a[0], b[0]);
			}
		});
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < instruments.length; i++) {
			data.write(0);
			data.write(0xC0 | i);
			data.write(instruments[i]);
		}
		long time = 0;
		for (long[] e : events) {
			// The delta time: seven bits a byte, most significant first, the high bit set on all
			// but the last.
			long delta = e[0] - time;
			int shift = 0;
			while (delta >> (shift + 7) > 0) shift += 7;
			for (; shift > 0; shift -= 7) data.write((int) (0x80 | (delta >> shift) & 0x7F));
			data.write((int) (delta & 0x7F));
			time = e[0];
			for (int i = 1; i < 4; i++) data.write((int) e[i]);
		}
		data.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }, 0, 4);
		int size = data.size();
		byte[] header = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xF4,
				'M', 'T', 'r', 'k', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size };
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(header);
			data.writeTo(out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
