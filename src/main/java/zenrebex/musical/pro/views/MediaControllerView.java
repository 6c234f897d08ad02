package zenrebex.musical.pro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.TextView;

/**
 * Previous, play/pause and next buttons with the playing position, placed in a layout rather
 * than floating like MediaController. Hidden until show is called.
 */
public class MediaControllerView extends LinearLayout {
	MediaPlayerControl player;
	Button previousButton;
	Button playButton;
	Button nextButton;
	TextView position;
	// Keeps the button and position current every half second while shown.
	Runnable updater = new Runnable() {
		public void run() {
			update();
			postDelayed(this, 500);
		}
	};

	public MediaControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		previousButton = new Button(context);
		previousButton.setText("Previous");
		playButton = new Button(context);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (player.isPlaying()) player.pause();
				else player.start();
				update();
			}
		});
		nextButton = new Button(context);
		nextButton.setText("Next");
		position = new TextView(context);
		addView(previousButton);
		addView(playButton);
		addView(nextButton);
		addView(position);
		setVisibility(GONE);
	}

	public void setMediaPlayer(MediaPlayerControl aPlayer) {
		player = aPlayer;
	}

	// Same argument order as MediaController's.
	public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
		nextButton.setOnClickListener(next);
		previousButton.setOnClickListener(prev);
	}

	public void show() {
		setVisibility(VISIBLE);
		removeCallbacks(updater);
		updater.run();
	}

	public void hide() {
		removeCallbacks(updater);
		setVisibility(GONE);
	}

	void update() {
		playButton.setText(player.isPlaying() ? "Pause" : "Play");
		position.setText(time(player.getCurrentPosition()) + " / " + time(player.getDuration()));
	}

	// 83000 ms gives 1:23.
	private String time(int millis) {
		int secs = millis / 1000;
		return secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60;
	}
}
