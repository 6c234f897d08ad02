package zenrebex.musical.pro.audio.soundmanagers;

// What the piano screen needs of a sound manager: load an instrument, play notes and fade them.
public interface PianoSoundManager {
	public void setMuted(boolean m);

	public boolean getMuted();

	public byte getInstrument();

	public void init(int inst);

	public void init(int inst, int start, int end);

	public void loadMore(int start, int end);

	public boolean isInstrumentPreloaded(int inst);

	public void release();

	public void stopStream(int stream);

	public void fadeStream(int stream, int steps);

	public void fadeStream(int stream);

	public int playSound(int s, float volume);

	public int playSound(int sound);
}
