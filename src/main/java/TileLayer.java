/*
 * Loads a packed tile map from a resource and draws one layer at a time by placing shared sprites
 * at per-cell offsets. load reads its data through a static stream using two variable-length
 * encodings, so two loads running at once would share that stream. Run arrays keep a start index
 * in their high 16 bits and a length in their low bits. unpackBits adds a 10-bit sprite index and
 * two signed 10-bit x and y fields to each entry. drawFrame decodes these fields, and setSprites
 * must be called before drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Layered tile map loaded from a packed resource. Each layer draws a run of
 * cells, each placing one of the shared sprites.
 */
public class TileLayer {
	int resourceId;
	Sprite[] sprites; // Reference to tile sprites.

	int[] frameFlags;
	int[] frameIndices;
	byte[] frameLow;
	int[] frameHigh;

	char[] layerOffsets;
	// Per layer: first cell (high 16 bits) and cell count (low 8 bits).
	int[] layerRanges;

	// Per cell: sprite index (top 10 bits), x offset, y offset and transform
	// (low 2 bits).
	int[] cellIndices;
	int[] cellPositions;
	char[] cellFlags;

	// Extra data.
	char[] extraData;

	private static int[] scratch = new int[4];

	private static DataInputStream input;

	TileLayer() {
	}

	public void drawFrame(Graphics g, int layer, int baseX, int baseY,
			int transform) {
		// The layer's first cell is in the high 16 bits and its cell count in the low 8 bits.
		int layerInfo = layerRanges[layer];
		int cell = layerInfo >>> 16;
		int endCell = cell + (layerInfo & 0xff);

		while (cell < endCell) {
			int pack = cellIndices[cell++];
			// Bits 12-21 hold x and bits 2-11 hold y, both sign-extended by the arithmetic shift.
			// For example, an x of -3 stored as 0x3FD decodes back to -3.
			int cellX = (pack << 10) >> 22;
			int cellY = (pack << 20) >> 22;
			Sprite sprite = sprites[pack >>> 22];
			// The shared sprite's offset is shifted for this cell and restored after drawing, so
			// the next cell sees the original offset.
			sprite.offsetX += cellX;
			sprite.offsetY += cellY;
			// The cell's 2-bit transform is combined with the caller's transform by XOR.
			sprite.draw(g, baseX, baseY, (pack & 3) ^ transform);
			sprite.offsetX -= cellX;
			sprite.offsetY -= cellY;
		}
	}

	/**
	 * Specifies which sprites the tile map uses.
	 * 
	 * @param sprites array of sprites referenced by this tile layer
	 */
	public void setSprites(Sprite[] sprites) {
		this.sprites = sprites;
	}

	static TileLayer load(int resourceId) {
		TileLayer result = new TileLayer();
		try {
			input = ResourceLoader.openStream(resourceId);
			result.resourceId = resourceId;
			int temp = 0;
			// Skip header byte.
			input.read();

			int sum = 0;

			// Frames.
			temp = input.readChar();
			result.frameFlags = new int[temp];
			result.frameIndices = new int[temp];

			sum = readRunLengths(result.frameFlags);
			for (int i = 0; i < temp; i++) {
				// The low 6 bits of each value are placed in bits 10-15 of the frame entry, above
				// the run length.
				int rotation = (readPackedSigned() & 63) << 10;
				result.frameFlags[i] |= rotation;
			}

			result.frameLow = new byte[sum];
			result.frameHigh = new int[sum];
			for (int i = 0; i < sum; i++) {
				int val = readPackedInt();
				result.frameLow[i] = (byte) val;
				result.frameHigh[i] = val >> 8;
			}
			unpackBits(result.frameHigh);

			// Sections.
			temp = input.readChar();
			result.layerOffsets = new char[temp];
			result.layerRanges = new int[temp];
			sum = readRunLengths(result.layerRanges);

			// Layers.
			result.cellIndices = new int[sum];
			// Each readPackedInt supplies four 2-bit transforms, high bits first. The value 228
			// (binary 11100100) yields 3, 2, 1, 0.
			for (int i = 0, a = 0, j = 0; i < sum; i++) {
				if (j == 0) {
					a = readPackedInt();
					j = 8;
				}
				j -= 2;
				result.cellIndices[i] = (3 & (a >> j));
			}
			unpackBits(result.cellIndices);

			sum = 0;
			// layerOffsets holds running totals of the counts read. Counts of 4 and 6 give offsets
			// 0 and 4 and a total of 10.
			for (int i = 0; i < temp; i++) {
				int val = readPackedInt();
				result.layerRanges[i] |= val << 8;
				result.layerOffsets[i] = (char) sum;
				sum += val;
			}

			result.cellPositions = new int[sum];
			result.cellFlags = new char[sum];
			for (int i = 0; i < sum; i++) {
				// Position fields are read one column at a time. The first 11-bit value goes to
				// bits 21-31, the second to bits 10-20, and the third is ORed in unshifted.
				result.cellPositions[i] = readPackedSigned() << 21;
			}

			for (int i = 0; i < sum; i++) {
				result.cellPositions[i] |= (readPackedSigned() << 21) >>> 11;
			}
			for (int i = 0; i < sum; i++) {
				result.cellPositions[i] |= readPackedInt();
			}

			for (int i = 0; i < sum; i++) {
				// The first value is shifted up 6 bits and the second is ORed into the low bits;
				// storing in a char keeps only 16 bits.
				result.cellFlags[i] = ((char) (readPackedInt() << 6));
			}
			for (int i = 0; i < sum; i++) {
				result.cellFlags[i] |= readPackedInt();
			}

			sum = input.readChar();
			result.extraData = new char[sum];
			for (int i = 0; i < sum; i++) {
				result.extraData[i] = (char) readPackedInt();
			}
		} catch (Exception e) {
		}
		input = null;
		return result;
	}

	/**
	 * A byte of 0-254 is returned as is. 255 is an escape followed by an unsigned 16-bit value, so
	 * FF 01 2C reads as 300.
	 */
	private static int readPackedInt() throws IOException {
		int temp = input.read();
		if (temp == 0xff) {
			temp = input.readChar();
		}
		return temp;
	}

	/**
	 * A signed byte is returned unless it is -128, which escapes to a signed 16-bit value. So 80
	 * FF 38 reads as -200.
	 */
	private static int readPackedSigned() throws IOException {
		int temp = input.readByte();
		if (temp == Byte.MIN_VALUE) {
			temp = input.readShort();
		}
		return temp;
	}

	/**
	 * Each entry gets its start index in the high 16 bits and its length in the low bits. Lengths
	 * 3, 5, 2 give starts 0, 3, 8 and a return value of 10.
	 */
	private static int readRunLengths(int[] array) throws IOException {
		int sum = 0;
		for (int i = 0; i < array.length; i++) {
			int value = readPackedInt();
			array[i] = (sum << 16) | value;
			sum += value;
		}
		return sum;
	}

	/**
	 * Three passes, each reading one field for every entry in turn: sprite index into bits 22-31,
	 * x into bits 12-21 and y into bits 2-11.
	 */
	private static void unpackBits(int[] array) throws IOException {
		int length = array.length;
		for (int i = 0; i < length;) {
			array[i++] |= (readPackedInt() << 22);
		}

		for (int i = 0; i < length;) {
			array[i++] |= (readPackedSigned() << 22) >>> 10;
		}

		for (int i = 0; i < length;) {
			array[i++] |= (readPackedSigned() << 22) >>> 20;
		}
	}
}
