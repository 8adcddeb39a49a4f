import javax.microedition.lcdui.Graphics;

/**
 * Sprite copy whose pixels can be drawn with an adjustable alpha.
 */
class TintedSprite extends Sprite {
	/** Current alpha state. 0 to 0xff. */
	private byte alpha = (byte) 0xff;
	/** Alpha state applied to internal image. 0 to 0xff. */
	private byte appliedAlpha;
	/** Transform applied to internal image. */
	private byte appliedTransform;

	// ARGB pixel buffer.
	private int[] pixels;
	private byte[] alphaMask;

	/**
	 * copyFrom uses this sprite's width and height, so they must be set before it runs.
	 */
	TintedSprite(Sprite sprite) {
		sprite.swapInto(this);
		copyFrom(sprite);
	}

	private TintedSprite() {
	}

	private void copyFrom(Sprite img) {
		ResourceLoader.ensureLoaded();
		pixels = new int[width * height];
		BaseCanvas.copyPixels(img.image, pixels, 0, width, img.frameX,
				img.frameY, width, height);
	}

	/**
	 * appliedAlpha 0 means the pixels are untouched. Full alpha needs no work. Otherwise buildMask
	 * picks a mode, and 0xff becomes the baseline.
	 */
	private void applyAlpha() {
		if (alpha == 0) {
			return;
		}
		if (appliedAlpha == 0) {
			int alphaValue = alpha & 255;
			if (alphaValue == 255) {
				return;
			}
			buildMask();
			appliedAlpha = (byte) 0xff;
		}
		if (null != alphaMask) {
			int color = alpha & 255;
			// Multiplier of 1 to 256 scales the stored alpha.
			int mul = (color + 1) << 16;
			final int m0 = 255 << 24;
			for (int pixel = pixels.length - 1; pixel >= 0; pixel--) {
				// Scaled alpha goes into the top byte.
				pixels[pixel] = ((alphaMask[pixel] & 255) * mul & m0)
						| (pixels[pixel]  & 0xffffff);
			}
		} else {
			// Opaque pixels start at 0xff, and each change XORs old with new, so the top byte ends
			// up as the new alpha. Example: 0xff ^ 0x7f gives 0x80.
			int color = (alpha ^ appliedAlpha) << 24;
			for (int pixel = pixels.length - 1; pixel >= 0; pixel--) {
				// 0xFF00FF marks transparent pixels. Opaque ones always have the top byte set, so
				// they never match.
				if (pixels[pixel] != 0xFF00FF) {
					// Toggle alpha bits by the change in alpha.
					pixels[pixel] = pixels[pixel] ^ color;
				}
			}
		}
		appliedAlpha = alpha;
	}

	/**
	 * Semi-transparent images keep their alpha in a separate mask. Otherwise every pixel is made
	 * opaque or set to the transparent marker.
	 */
	private void buildMask() {
		// Find if color buffer uses semi-transparent values.
		boolean semiTransparent = false;
		for (int pixel = pixels.length - 1; pixel >= 0; pixel--) {
			int pixelAlpha = pixels[pixel] >>> 24;
			if (pixelAlpha != 0 && pixelAlpha != 255) {
				semiTransparent = true;
				break;
			}
		}

		if (semiTransparent) {
			// Storing alpha in external layer.
			alphaMask = new byte[pixels.length];
			for (int pixel = pixels.length - 1; pixel >= 0; pixel--) {
				alphaMask[pixel] = (byte) (pixels[pixel] >>> 24);
			}
		} else {
			// All transparent pixels => 0xFF00FF.
			for (int pixel = pixels.length - 1; pixel >= 0; pixel--) {
				int color = pixels[pixel];
				if ((color & 0xFF000000) != 0) {
					pixels[pixel] = 0xFF000000 | (color & 0x00FFFFFF);
				} else {
					pixels[pixel] = 0xFF00FF;
				}
			}
		}
	}

	public void draw(Graphics g, int x, int y, int transform) {
		// Alpha 0 skips drawing, and it is also never applied to the pixels.
		if (alpha == 0) {
			return;
		}
		drawAt(g, x + offsetForX(transform), y + offsetForY(transform),
				transform);
	}

	private void drawAt(Graphics g, int x, int y, int transform) {
		// Transform is applied before alpha, and each only when it has changed.
		if (appliedTransform != transform) {
			applyTransform(transform);
		}
		if (alpha != appliedAlpha) {
			applyAlpha();
		}
		BaseCanvas.drawPixels(g, pixels, 0, width, x, y, width, height, true);
	}

	public void setAlpha(int alpha) {
		// Only the low 8 bits are kept, so 256 becomes 0.
		this.alpha = (byte) alpha;
	}

	public int getAlpha() {
		return alpha & 255;
	}

	public Sprite getSelf() {
		return this;
	}

	private void applyTransform(int transform) {
		// XOR of the old and new transform is the step from the current state to the wanted one.
		// The mask is moved with the pixels so the two stay aligned.
		Sprite.transformPixels(pixels, width, height, appliedTransform
				^ transform);
		if (alphaMask != null) {
			// Transform alpha layer too.
			Sprite.transformMask(alphaMask, width, height, appliedTransform
					^ transform);
		}
		appliedTransform = (byte) transform;
	}

	public final boolean isSolid() {
		return true;
	}
}
