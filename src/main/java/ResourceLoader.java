import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Game resources. An id is pack << 10 | index; pack N is the file /packN: a count, then a type
 * byte and a length for each entry, then the entries' data one after another.
 */
public class ResourceLoader {
	private static byte[][] packs;
	private static int[][] offsets;
	private static byte[][] types;

	public static synchronized void ensureLoaded() {
		if (packs != null) {
			return;
		}
		packs = new byte[16][];
		offsets = new int[16][];
		types = new byte[16][];
		for (int p = 0; p < 16; p++) {
			InputStream in = ResourceLoader.class.getResourceAsStream("/pack" + p);
			if (in == null) {
				continue;
			}
			try {
				DataInputStream data = new DataInputStream(in);
				int count = data.readShort();
				offsets[p] = new int[count + 1];
				types[p] = new byte[count];
				offsets[p][0] = 2 + count * 5;
				for (int i = 0; i < count; i++) {
					types[p][i] = data.readByte();
					offsets[p][i + 1] = offsets[p][i] + data.readInt();
				}
				packs[p] = new byte[offsets[p][count]];
				data.readFully(packs[p], offsets[p][0], packs[p].length - offsets[p][0]);
				data.close();
			} catch (IOException e) {
				System.out.println("pack " + p + " " + e);
			}
		}
	}

	public static DataInputStream openStream(int id) {
		ensureLoaded();
		int p = id >> 10, i = id & 1023;
		return new DataInputStream(new ByteArrayInputStream(packs[p], offsets[p][i],
				offsets[p][i + 1] - offsets[p][i]));
	}

	public static byte[] readBytes(int id) {
		ensureLoaded();
		int p = id >> 10, i = id & 1023;
		byte[] data = new byte[offsets[p][i + 1] - offsets[p][i]];
		System.arraycopy(packs[p], offsets[p][i], data, 0, data.length);
		return data;
	}

	/** The media code of a sound resource. */
	public static byte typeOf(int id) {
		ensureLoaded();
		return types[id >> 10][id & 1023];
	}

	public static Image getImage(int id) {
		byte[] data = readBytes(id);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * A count, then frame x, frame y, width, height, offset x and offset y of each sprite, then the
	 * image they share.
	 */
	public static Sprite[] loadSprites(int id) {
		byte[] data = readBytes(id);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			Sprite[] sprites = new Sprite[in.readShort()];
			int header = 2 + sprites.length * 12;
			Image image = Image.createImage(data, header, data.length - header);
			for (int i = 0; i < sprites.length; i++) {
				Sprite s = sprites[i] = new Sprite();
				s.image = image;
				s.frameX = in.readShort();
				s.frameY = in.readShort();
				s.width = in.readShort();
				s.height = in.readShort();
				s.offsetX = in.readShort();
				s.offsetY = in.readShort();
			}
			return sprites;
		} catch (IOException e) {
			System.out.println("sprites " + id + " " + e);
			return null;
		}
	}

	public static TileLayer loadTileLayer(int id) {
		return TileLayer.load(id);
	}

	public static HudLayout loadHudLayout(int id) {
		try {
			return new HudLayout(openStream(id));
		} catch (IOException e) {
			System.out.println("texts " + id + " " + e);
			return null;
		}
	}
}
