/**
 * Sound channels as the game calls them; SoundManager plays them.
 */
public interface SoundChannel {
	void loadSound(int ssid, int resId, int loopCount, int priority);

	void playSound(int timeDelay, int ssid);

	void stopSound(int ssid);

	void stopAll(int timeDelay);

	boolean isPlaying(int ssid);
}
