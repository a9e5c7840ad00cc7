import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save, one RMS record a slot. records[slot] holds its numbers: rank, the stage progress
 * (nonzero while a stage was under way), the plane, score, energy, insurance, bonus cards,
 * firepower and weapon level, then purchased, unlockFlags and ItemShop.locked.
 */
public final class SaveStore {

	private static final String NAME = "save";
	/**
	 * 29 ints: 9 values, 10 purchased, 3 unlock flags and 7 locked.
	 */
	private static final int SIZE = 29;

	/**
	 * One slot. Slot n is RMS record n + 1, since RMS record ids start at 1.
	 */
	static int[][] records = new int[1][SIZE];

	/** Puts the game's progress back to a new game's; bought items and insurance stay. */
	static void reset()
	{
		GameEngine.rank = 0;
		GameEngine.stageProgress = 0;
		PlayerStats.score = 0;
		PlayerStats.energy = 0;
		PlayerStats.bonusCount = 0;
		PlayerStats.firepowerLevel = 0;
		PlayerStats.weaponLevel = 0;
		GameCanvas.purchased = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		GameCanvas.unlockFlags = new byte[] { 0, 0, 0 };
	}

	/** Deletes the save, and with it what was bought. */
	static void clear()
	{
		try {
			RecordStore.deleteRecordStore(NAME);
		} catch (Exception e) {
			// nothing was saved
		}
		// Deleting the save also returns every item to not bought and the insurance to none.
		ItemShop.locked = new byte[] { 1, 1, 1, 1, 1, 1, 1 };
		PlayerStats.insurance = 0;
	}

	static boolean load(int slot)
	{
		int[] v = records[slot];
		try {
			// A missing store or record, or short data, returns false before any game value is
			// changed.
			RecordStore store = RecordStore.openRecordStore(NAME, false);
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
				for (int i = 0; i < SIZE; i++) {
					v[i] = in.readInt();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return false;
		}
		GameEngine.rank = (byte)v[0];
		GameEngine.stageProgress = v[1];
		GameEngine.planeIndex = (byte)v[2];
		PlayerStats.score = v[3];
		PlayerStats.energy = v[4];
		PlayerStats.insurance = v[5];
		PlayerStats.bonusCount = v[6];
		PlayerStats.firepowerLevel = v[7];
		PlayerStats.weaponLevel = v[8];
		for (int i = 0; i < 10; i++) {
			GameCanvas.purchased[i] = (byte)v[9 + i];
		}
		for (int i = 0; i < 3; i++) {
			GameCanvas.unlockFlags[i] = (byte)v[19 + i];
		}
		for (int i = 0; i < 7; i++) {
			ItemShop.locked[i] = (byte)v[22 + i];
		}
		// Makes updateGame rebuild the stage from the saved progress on its next frame.
		GameEngine.restored = true;
		return true;
	}

	static void save(int slot)
	{
		int[] v = records[slot];
		v[0] = GameEngine.rank;
		v[1] = GameEngine.stageProgress;
		v[2] = GameEngine.planeIndex;
		v[3] = PlayerStats.score;
		v[4] = PlayerStats.energy;
		v[5] = PlayerStats.insurance;
		v[6] = PlayerStats.bonusCount;
		v[7] = PlayerStats.firepowerLevel;
		v[8] = PlayerStats.weaponLevel;
		for (int i = 0; i < 10; i++) {
			v[9 + i] = GameCanvas.purchased[i];
		}
		for (int i = 0; i < 3; i++) {
			v[19 + i] = GameCanvas.unlockFlags[i];
		}
		for (int i = 0; i < 7; i++) {
			v[22 + i] = ItemShop.locked[i];
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < SIZE; i++) {
				out.writeInt(v[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(NAME, true);
			try {
				// The first save adds record 1; later saves overwrite it.
				if (store.getNumRecords() < slot + 1) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(slot + 1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A failed save only logs, and play goes on with the values in memory.
			System.out.println("save failed: " + e);
		}
	}
}
