import java.util.Vector;

/**
 * The drops of the stage in play: queue holds those falling on screen, pending the stage's drops
 * still waiting for an enemy to carry them.
 */
public final class ItemQueue {

	static Vector queue = new Vector();
	/**
	 * Drops here have x and y of 0 until an enemy's death places them.
	 */
	static Vector pending = new Vector();
}
