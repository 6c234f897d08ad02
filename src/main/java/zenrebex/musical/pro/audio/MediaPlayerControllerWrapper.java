/*
 * Passes each MediaPlayerControl call to the wrapped MediaPlayer, except the buffer and capability
 * queries, which give fixed answers: fully buffered, and pausing and seeking both ways always
 * allowed.
 */
package zenrebex.musical.pro.audio;

import android.media.MediaPlayer;
import android.widget.MediaController.MediaPlayerControl;

/**
 * Lets a media controller drive a MediaPlayer.
 */
public class MediaPlayerControllerWrapper implements MediaPlayerControl {
	MediaPlayer mediaPlayer;

	public MediaPlayerControllerWrapper(MediaPlayer aMediaPlayer) {
		mediaPlayer = aMediaPlayer;
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		// A fixed 100 percent, whatever the player's source.
		return 100;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}
}
