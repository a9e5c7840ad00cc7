import java.util.Vector;

/**
 * The stage's enemy spawns not yet due, in time order.
 */
public final class PendingQueue {

	/**
	 * Each entry is a StageLoader spawn, and entry [0] is the frame it is due at.
	 */
	static Vector queue = new Vector();
}
