import java.util.Vector;

/**
 * One-shot animations: spawn starts one, drawAll steps and draws the live ones every frame and
 * drops the finished.
 */
public final class EffectPlayer {

	private static Vector effects = new Vector();

	/** Plays animation id once at (x, y), in the given pose, on layer z. */
	static void spawn(int x, int y, int id, int pose, int z)
	{
		Sprite effect = new Sprite((short)id);
		effect.x = x;
		effect.y = y;
		effect.loops = 1;
		effect.anchor = 4;
		effect.visible = true;
		effect.pose = pose;
		effect.z = z;
		effects.addElement(effect);
	}

	static void drawAll()
	{
		// Walks backwards so that removing a finished effect does not skip the one after it.
		for (int i = effects.size() - 1; i >= 0; i--) {
			Sprite effect = (Sprite)effects.elementAt(i);
			effect.setPose(effect.pose);
			effect.update();
			// Each effect plays once (loops 1), so it is dropped once its first play is done.
			if (effect.loopsPlayed >= effect.loops) {
				effects.removeElementAt(i);
			}
		}
	}
}
