import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a TileLayer. Each frame of an animation draws one layer of it, moved
 * and flipped as the frame says, for the frame's time in ms; an animation loops.
 */
public class Animator {
	private TileLayer tiles;
	private int animation;
	private int elapsed;

	public Animator(TileLayer tiles) {
		this.tiles = tiles;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
		elapsed = 0;
	}

	/** Advances the clock; false when the animation has no frame to draw. */
	public boolean update(int ms) {
		elapsed += ms;
		return frameCount() > 0;
	}

	public int getElapsedTime() {
		return elapsed;
	}

	public void draw(Graphics g, int x, int y, int transform) {
		int count = frameCount();
		if (count == 0) {
			return;
		}
		int first = tiles.frameFlags[animation] >>> 16;
		int total = 0;
		for (int i = first; i < first + count; i++) {
			total += tiles.frameLow[i] & 255;
		}
		int time = total > 0 ? elapsed % total : 0;
		int frame = first;
		while (frame < first + count - 1 && time >= (tiles.frameLow[frame] & 255)) {
			time -= tiles.frameLow[frame++] & 255;
		}
		// Layer, x, y and transform are packed as in the cells.
		int pack = tiles.frameHigh[frame];
		tiles.drawFrame(g, pack >>> 22, x + ((pack << 10) >> 22), y + ((pack << 20) >> 22),
				(pack & 3) ^ transform);
	}

	private int frameCount() {
		return tiles.frameFlags[animation] & 0x3ff;
	}
}
