import java.io.DataInputStream;
import java.io.IOException;

/**
 * The wrapped texts the painter draws: a count, then each text as UTF.
 */
public class HudLayout {
	private String[] texts;

	HudLayout(DataInputStream in) throws IOException {
		texts = new String[in.readShort()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = in.readUTF();
		}
	}

	public String getText(int i) {
		return texts[i];
	}
}
