/**
 * Screen set the canvas is built for.
 */
public class ScreenFactory {

	public static ScreenFactory create(int set, int variant) {
		return new ScreenFactory();
	}
}
