import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of an image, drawn with an offset from the point it is placed at. Transforms are two
 * flip bits: 1 mirrors left to right, 2 flips top to bottom, so applying one twice undoes it.
 */
public class Sprite {
	Image image;
	int frameX;
	int frameY;
	int width;
	int height;
	int offsetX;
	int offsetY;

	// MIDP transform for each pair of flip bits.
	private static final int[] REGION_TRANSFORMS = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };

	public void draw(Graphics g, int x, int y, int transform) {
		g.drawRegion(image, frameX, frameY, width, height, REGION_TRANSFORMS[transform & 3],
				x + offsetForX(transform), y + offsetForY(transform), Graphics.TOP | Graphics.LEFT);
	}

	/** Frames of a sprite lie one under another in its image. */
	public void setFrame(int frame) {
		frameY = frame * height;
	}

	public Sprite createCopy(int id) {
		return new TintedSprite(this);
	}

	public void setAlpha(int alpha) {
	}

	public int getAlpha() {
		return 255;
	}

	/** Copies this sprite's frame and offsets into target. */
	public void swapInto(Sprite target) {
		target.image = image;
		target.frameX = frameX;
		target.frameY = frameY;
		target.width = width;
		target.height = height;
		target.offsetX = offsetX;
		target.offsetY = offsetY;
	}

	/** A mirrored frame extends to the other side of the point it is placed at. */
	public int offsetForX(int transform) {
		return (transform & 1) != 0 ? -offsetX - width : offsetX;
	}

	public int offsetForY(int transform) {
		return (transform & 2) != 0 ? -offsetY - height : offsetY;
	}

	public static void transformPixels(int[] pixels, int w, int h, int transform) {
		for (int i = 0; i < w * h; i++) {
			int j = flipIndex(i, w, h, transform);
			if (j > i) {
				int t = pixels[i];
				pixels[i] = pixels[j];
				pixels[j] = t;
			}
		}
	}

	public static void transformMask(byte[] mask, int w, int h, int transform) {
		for (int i = 0; i < w * h; i++) {
			int j = flipIndex(i, w, h, transform);
			if (j > i) {
				byte t = mask[i];
				mask[i] = mask[j];
				mask[j] = t;
			}
		}
	}

	// Where pixel i goes under the flips; each flip pairs pixels, so swapping each pair once
	// applies it.
	private static int flipIndex(int i, int w, int h, int transform) {
		int x = i % w, y = i / w;
		if ((transform & 1) != 0)
			x = w - 1 - x;
		if ((transform & 2) != 0)
			y = h - 1 - y;
		return y * w + x;
	}
}
