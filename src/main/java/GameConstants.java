/**
 * Layout and resource constants shared by the canvas and the painter.
 */
public interface GameConstants {
	/** Resources of sounds 0-3: no moves, clear, bonus sweep, bonus gem landed. */
	int[] SOUND_IDS = { 3074, 3075, 3076, 3077 };

	/** Top-left of the 162x162 hit boxes of menu options 0-3, two by two. */
	int[] BUTTON_X = { 150, 328, 150, 328 };
	int[] BUTTON_Y = { 10, 10, 188, 188 };

	/** Where the painter draws options 0-3: on their hit boxes. */
	int[] OPTION_X = BUTTON_X;
	int[] OPTION_Y = BUTTON_Y;
}
