/**
 * Keys reach the screens only while enabled is true.
 */
public final class InputState {

	/**
	 * Starts true, so keys work from the first screen.
	 */
	static boolean enabled = true;
}
