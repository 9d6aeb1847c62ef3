public class MonsterImageTable {
	GameScreen owner;
	static ItemEntry[] entries;

	public MonsterImageTable(GameScreen paramGameScreen) {
		this.owner = paramGameScreen;
	}

	static void load(GameCanvas paramGameCanvas) {
		String str1 = paramGameCanvas.readText("/option/monsterimg.txt");
		int i = 0;
		int j = 0;
		int k = str1.indexOf("@count", i);
		k = str1.indexOf("=", k);
		String str2 = str1.substring(k + 1, str1.indexOf("\r\n", k));
		int m = Integer.parseInt(str2);
		entries = new ItemEntry[m];

		for (int n = 0; n < entries.length; n++) {

			k = str1.indexOf("@monsterimg", k);

			k = str1.indexOf("@id=", k);
			k = str1.indexOf("=", k);
			String str3 = str1.substring(k + 1, str1.indexOf("|", k));
			int i1 = Integer.parseInt(str3);

			k = str1.indexOf("|@src=", k);
			k = str1.indexOf("=", k);
			String str4 = str1.substring(k + 1, str1.indexOf("\r\n", k));
			String str5 = str4;

			ItemEntry item = new ItemEntry();
			item.slot = i1;
			item.name = str5;

			entries[n] = item;
		}
	}

	static ItemEntry find(int paramInt) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].slot == paramInt) {
				return entries[i];
			}
		}
		return null;
	}

	Animation getImage(int paramInt) {
		ItemEntry item = find(BattleUnit.monsterTable[paramInt].imageId);
		if (item.sequence == null) {
			item.sequence = new Animation(item.name);
		}
		return item.sequence;
	}

	int[] getStats(int paramInt) {
		int[] arrayOfInt = null;
		arrayOfInt = new int[BattleUnit.monsterTable[paramInt].baseStats.length];
		for (int i = 0; i < arrayOfInt.length; i++) {
			arrayOfInt[i] = BattleUnit.monsterTable[paramInt].baseStats[i];
		}

		return arrayOfInt;
	}

	int getTier(int paramInt) {
		int[] arrayOfInt = getStats(paramInt);
		int i = 0;
		int j = 0;
		for (int k = 2; k < arrayOfInt.length; k++) {
			if (arrayOfInt[k] > i)
				i = arrayOfInt[k];
		}
		int k = 0;
		if ((i >= 0) && (i < 60))
			k = 0;
		else if ((i >= 60) && (i < 80))
			k = 1;
		else if ((i >= 80) && (i < 95))
			k = 2;
		else {
			k = 3;
		}
		return k;
	}

	int[][] getGrowth(int paramInt) {
		int i = 50;

		int j = 0;

		int[][] arrayOfInt = null;
		arrayOfInt = new int[7][2];

		int[] arrayOfInt2 = getStats(paramInt);

		i = arrayOfInt2[0] / 4;
		j = 20 + (arrayOfInt2[0] - 60);
		if (i < 20) {
			i = 20;
		}
		if (i <= 5) {
			i = 5;
		}
		if (j < 20) {
			j = 20;
		}
		if (j > 80) {
			j = 80;
		}
		arrayOfInt[0][0] = i;
		arrayOfInt[0][1] = j;

		i = arrayOfInt2[1] / 4;
		j = 10 + (arrayOfInt2[1] - 40);
		if (i <= 10) {
			i = 10;
		}
		if (j < 20) {
			j = 20;
		}
		if (j > 80) {
			j = 80;
		}
		arrayOfInt[1][0] = i;
		arrayOfInt[1][1] = j;

		i = arrayOfInt2[2] / 4;
		j = 20 + (arrayOfInt2[2] - 25);
		if (i <= 20) {
			i = 20;
		}
		if (j < 20) {
			j = 20;
		}
		if (j > 80) {
			j = 80;
		}
		arrayOfInt[2][0] = i;
		arrayOfInt[2][1] = j;

		i = arrayOfInt2[3] / 4;
		j = 20 + (arrayOfInt2[3] - 25);
		if (i <= 15) {
			i = 15;
		}
		if (j < 20) {
			j = 20;
		}
		if (j > 80) {
			j = 80;
		}
		arrayOfInt[3][0] = i;
		arrayOfInt[3][1] = j;

		i = arrayOfInt2[4] / 4;
		j = 20 + (arrayOfInt2[4] - 10);
		if (i <= 10) {
			i = 10;
		}
		if (j < 20) {
			j = 20;
		}
		if (j > 80) {
			j = 80;
		}
		arrayOfInt[4][0] = i;
		arrayOfInt[4][1] = j;

		i = arrayOfInt2[5] / 4;
		j = 20 + (arrayOfInt2[5] - 10);
		if (i < 10) {
			i = 10;
		}
		if (j < 20) {
			j = 20;
		}
		if (j > 80) {
			j = 80;
		}
		arrayOfInt[5][0] = i;
		arrayOfInt[5][1] = j;

		i = arrayOfInt2[6] / 4;
		j = 20 + (arrayOfInt2[6] - 10);
		if (i < 8) {
			i = 8;
		}
		if (j < 20) {
			j = 20;
		}
		if (j > 80) {
			j = 80;
		}
		arrayOfInt[6][0] = i;
		arrayOfInt[6][1] = j;

		return arrayOfInt;
	}
}
