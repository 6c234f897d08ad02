package zenrebex.musical.pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import zenrebex.musical.pro.audio.MidiRecorder;

/**
 * Draws the recorded notes that fall in a time range as bars: time across, pitch up, a colour for
 * each channel.
 */
public class PianoRollView extends View {
	long from;
	long to;
	int channels = 1;
	List<MidiRecorder.Note> track = new ArrayList<MidiRecorder.Note>();
	Paint paint = new Paint();

	public PianoRollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(long aFrom, long aTo) {
		from = aFrom;
		to = aTo;
	}

	public void setChannels(int aChannels) {
		channels = aChannels;
	}

	public void setMidiTrack(List<MidiRecorder.Note> aTrack) {
		track = aTrack;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float xScale = getWidth() / (float) (to - from);
		float noteHeight = getHeight() / 128f;
		for (MidiRecorder.Note n : track) {
			// A note still held reaches the end of the range.
			long off = n.off < 0 ? to : n.off;
			if (off < from || n.on > to) continue;
			paint.setColor(Color.HSVToColor(new float[] { 360f * n.channel / channels, 1, 1 }));
			float top = (127 - n.note) * noteHeight;
			canvas.drawRect((n.on - from) * xScale, top, (off - from) * xScale, top + Math.max(noteHeight, 2), paint);
		}
	}
}
