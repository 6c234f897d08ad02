package zenrebex.musical.pro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Piano keys from middle C up two octaves. Reports each key going down and up, one per finger,
 * and can mark the next key to play.
 */
public class PianoKeyboardView extends View {
	public interface KeyListener {
		public void keyDown(int note);

		public void keyUp(int note);
	}

	public static final int FIRST_NOTE = 60;
	public static final int LAST_NOTE = 84;
	// Which notes of an octave, from C, are black keys.
	static final boolean[] BLACK = { false, true, false, true, false, false, true, false, true, false, true, false };
	KeyListener listener;
	int markedKey = -1;
	// Pointer id to the note it holds down.
	SparseIntArray pressed = new SparseIntArray();
	Paint paint = new Paint();

	public PianoKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyListener(KeyListener aListener) {
		listener = aListener;
	}

	/**
	 * Marks the note as the next to play; -1 marks none.
	 */
	public void setMarkedKey(int note) {
		markedKey = note;
		invalidate();
	}

	public int getMarkedKey() {
		return markedKey;
	}

	// The number of white keys below the note, counted from the first.
	private int whitesBelow(int note) {
		int count = 0;
		for (int n = FIRST_NOTE; n < note; n++) if (!BLACK[n % 12]) count++;
		return count;
	}

	private float whiteWidth() {
		return getWidth() / (float) (whitesBelow(LAST_NOTE) + 1);
	}

	// Black keys cover the upper 60% and win over the white keys under them.
	private int noteAt(float x, float y) {
		float w = whiteWidth();
		if (y < getHeight() * 0.6f) for (int n = FIRST_NOTE; n <= LAST_NOTE; n++) {
			float left = whitesBelow(n) * w - w / 3;
			if (BLACK[n % 12] && x >= left && x < left + w * 2 / 3) return n;
		}
		int white = (int) (x / w);
		for (int n = FIRST_NOTE; n <= LAST_NOTE; n++) if (!BLACK[n % 12] && whitesBelow(n) == white) return n;
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			int note = noteAt(event.getX(index), event.getY(index));
			if (note >= 0) {
				pressed.put(id, note);
				if (listener != null) listener.keyDown(note);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel lifts every finger still down.
			for (int i = pressed.size() - 1; i >= 0; i--)
				if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || pressed.keyAt(i) == id) {
					if (listener != null) listener.keyUp(pressed.valueAt(i));
					pressed.removeAt(i);
				}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = whiteWidth();
		for (int black = 0; black < 2; black++)
			for (int n = FIRST_NOTE; n <= LAST_NOTE; n++) {
				if (BLACK[n % 12] != (black == 1)) continue;
				float left = whitesBelow(n) * w - (black == 1 ? w / 3 : 0);
				float right = left + (black == 1 ? w * 2 / 3 : w);
				float bottom = getHeight() * (black == 1 ? 0.6f : 1);
				boolean down = pressed.indexOfValue(n) >= 0;
				paint.setColor(n == markedKey ? Color.rgb(60, 170, 60) : down ? Color.GRAY : black == 1 ? Color.BLACK : Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(left, 0, right, bottom, paint);
				paint.setColor(Color.DKGRAY);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(left, 0, right, bottom, paint);
			}
	}
}
