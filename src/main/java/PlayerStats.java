/**
 * What the player carries through a game: score, energy, insurance, firepower, bonus cards and
 * the calls of the wingman and super fighter, plus the boost flames of the plane-select preview.
 */
public final class PlayerStats {

	/**
	 * Energy shown as a percentage is energy * 100 / 15000.
	 */
	static final int FULL_ENERGY = 15000;

	/** The shop items 0-5; ItemShop.locked[6] opens the later stages. */
	static String[] itemNames = { "超级战机", "僚机", "超级护甲", "保险", "无尽能量", "终极火力" };
	static int bonusCount;
	static boolean superFireReady;
	static boolean wingmanCalled;
	static int superFighterCalled;
	static int energy;
	static int score;
	static int insurance;
	static int firepowerLevel;
	static int weaponLevel;
	static boolean weapon2LevelEnabled;
	static boolean weapon3LevelEnabled;
	static int firstPlaneBoost;
	static int secondPlaneBoost;
	static int thirdPlaneBoost;
	/**
	 * Counts super fire down in play, and counts up for the flame flicker in the plane-select
	 * preview.
	 */
	static int boostTimer;
	static Sprite firstPlaneSprite = boostSprite(41);
	static Sprite secondPlaneSprite = boostSprite(42);
	static Sprite thirdPlaneSprite = boostSprite(43);

	private static Sprite boostSprite(int id)
	{
		Sprite sprite = new Sprite((short)id);
		sprite.loops = -1;
		sprite.anchor = 3;
		sprite.visible = true;
		sprite.z = 15;
		return sprite;
	}
}
