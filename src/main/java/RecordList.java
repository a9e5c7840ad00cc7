import java.util.Vector;

/**
 * The live enemies and shots of the stage in play, each an int[] laid out as GameEngine names it.
 */
public final class RecordList {

	/**
	 * Enemies, player shots and enemy shots share one list, told apart by element 0.
	 */
	static Vector records = new Vector();
}
