/**
 * Loads a table pairing monster image ids with resource paths, then serves data for monsters
 * described in BattleUnit.monsterTable: an animation built once and cached on the shared entry,
 * copies of base stats, a tier from the highest stat, and per-stat growth pairs. load must run
 * before find or any instance method.
 */
public class MonsterImageTable {
	GameScreen owner;
	static ItemEntry[] entries;

	public MonsterImageTable(GameScreen owner) {
		this.owner = owner;
	}

	static void load(GameCanvas canvas) {
		String text = canvas.readText("/option/monsterimg.txt");
		int k = text.indexOf("@count", 0);
		k = text.indexOf("=", k);
		String countStr = text.substring(k + 1, text.indexOf("\r\n", k));
		int count = Integer.parseInt(countStr);
		entries = new ItemEntry[count];

		for (int n = 0; n < entries.length; n++) {

			k = text.indexOf("@monsterimg", k);

			k = text.indexOf("@id=", k);
			k = text.indexOf("=", k);
			String idStr = text.substring(k + 1, text.indexOf("|", k));
			int id = Integer.parseInt(idStr);

			k = text.indexOf("|@src=", k);
			k = text.indexOf("=", k);
			String src = text.substring(k + 1, text.indexOf("\r\n", k));

			ItemEntry entry = new ItemEntry();
			entry.id = id;
			entry.name = src;

			entries[n] = entry;
		}
	}

	/**
	 * Linear scan returning the first entry with a matching id, or null.
	 */
	static ItemEntry find(int id) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].id == id) {
				return entries[i];
			}
		}
		return null;
	}

	/**
	 * The Animation is created on first request and kept on the static entry, so every instance
	 * reuses it.
	 */
	Animation getImage(int kind) {
		ItemEntry entry = find(BattleUnit.monsterTable[kind].imageId);
		if (entry.sequence == null) {
			entry.sequence = new Animation(entry.name);
		}
		return entry.sequence;
	}

	/**
	 * Returns a copy, so callers can change it without touching the monster table.
	 */
	int[] getStats(int kind) {
		int[] stats = new int[BattleUnit.monsterTable[kind].baseStats.length];
		for (int i = 0; i < stats.length; i++) {
			stats[i] = BattleUnit.monsterTable[kind].baseStats[i];
		}

		return stats;
	}

	/**
	 * Skips the first two stats and takes the highest of the rest, starting from 0. Under 60 gives
	 * tier 0, 60 to 79 tier 1, 80 to 94 tier 2, otherwise 3; e.g. highest 85 gives tier 2.
	 */
	int getTier(int kind) {
		int[] stats = getStats(kind);
		int highest = 0;
		for (int i = 2; i < stats.length; i++) {
			if (stats[i] > highest)
				highest = stats[i];
		}
		int tier = 0;
		if ((highest >= 0) && (highest < 60))
			tier = 0;
		else if ((highest >= 60) && (highest < 80))
			tier = 1;
		else if ((highest >= 80) && (highest < 95))
			tier = 2;
		else {
			tier = 3;
		}
		return tier;
	}

	/**
	 * Each of the seven rows is [gain, chance]: gain is a quarter of the stat raised to a per-stat
	 * floor, and chance is a per-stat offset clamped to 20..80. For stat 0 = 100: gain 25, chance
	 * 20 + 40 = 60.
	 */
	int[][] getGrowth(int kind) {
		int[][] growth = new int[7][2];

		int[] stats = getStats(kind);

		int gain = stats[0] / 4;
		int chance = 20 + (stats[0] - 60);
		if (gain < 20) {
			gain = 20;
		}
		if (gain <= 5) {
			gain = 5;
		}
		if (chance < 20) {
			chance = 20;
		}
		if (chance > 80) {
			chance = 80;
		}
		growth[0][0] = gain;
		growth[0][1] = chance;

		gain = stats[1] / 4;
		// Row 1 uses base 10 and offset 40: stat 50 gives gain 12 and chance 20.
		chance = 10 + (stats[1] - 40);
		if (gain <= 10) {
			gain = 10;
		}
		if (chance < 20) {
			chance = 20;
		}
		if (chance > 80) {
			chance = 80;
		}
		growth[1][0] = gain;
		growth[1][1] = chance;

		gain = stats[2] / 4;
		chance = 20 + (stats[2] - 25);
		if (gain <= 20) {
			gain = 20;
		}
		if (chance < 20) {
			chance = 20;
		}
		if (chance > 80) {
			chance = 80;
		}
		growth[2][0] = gain;
		growth[2][1] = chance;

		gain = stats[3] / 4;
		chance = 20 + (stats[3] - 25);
		if (gain <= 15) {
			gain = 15;
		}
		if (chance < 20) {
			chance = 20;
		}
		if (chance > 80) {
			chance = 80;
		}
		growth[3][0] = gain;
		growth[3][1] = chance;

		gain = stats[4] / 4;
		chance = 20 + (stats[4] - 10);
		if (gain <= 10) {
			gain = 10;
		}
		if (chance < 20) {
			chance = 20;
		}
		if (chance > 80) {
			chance = 80;
		}
		growth[4][0] = gain;
		growth[4][1] = chance;

		gain = stats[5] / 4;
		chance = 20 + (stats[5] - 10);
		if (gain < 10) {
			gain = 10;
		}
		if (chance < 20) {
			chance = 20;
		}
		if (chance > 80) {
			chance = 80;
		}
		growth[5][0] = gain;
		growth[5][1] = chance;

		gain = stats[6] / 4;
		chance = 20 + (stats[6] - 10);
		if (gain < 8) {
			gain = 8;
		}
		if (chance < 20) {
			chance = 20;
		}
		if (chance > 80) {
			chance = 80;
		}
		growth[6][0] = gain;
		growth[6][1] = chance;

		return growth;
	}
}
