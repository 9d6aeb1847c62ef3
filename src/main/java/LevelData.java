// 技能(魔法)表: /option/magic.txt
public class LevelData {
	GameScreen owner;
	/**
	 * Filled by load with one EnemyData per magic record, in file order; it stays null until load
	 * runs, and each load replaces it.
	 */
	static EnemyData[] entries = null;

	public LevelData(GameScreen owner) {
		this.owner = owner;
	}

	/**
	 * Reads the whole table in one forward scan. k is the cursor and every search starts from it,
	 * so within each record the twelve keys must appear in the order read here, and records must
	 * follow the count line.
	 */
	static void load(GameCanvas canvas) {
		String text = canvas.readText("/option/magic.txt");

		int k = text.indexOf("@count", 0);
		k = text.indexOf("=", k);
		// The count runs from just past '=' to the next line break, so the file must use \r\n line
		// ends; for example '@count=3\r\n' gives 3.
		String countStr = text.substring(k + 1, text.indexOf("\r\n", k));
		int count = Integer.parseInt(countStr);
		entries = new EnemyData[count];

		for (int n = 0; n < entries.length; n++) {
			EnemyData e = new EnemyData();

			k = text.indexOf("@magic|", k);

			k = text.indexOf("@id=", k);
			k = text.indexOf("=", k);
			// Each value runs from the character after '=' up to the next '|'; for example
			// '@id=7|' yields 7. Integer.parseInt throws on anything that is not a number.
			e.id = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@group=", k);
			k = text.indexOf("=", k);
			e.groupId = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@name=", k);
			k = text.indexOf("=", k);
			e.name = text.substring(k + 1, text.indexOf("|", k));

			k = text.indexOf("@type=", k);
			k = text.indexOf("=", k);
			e.type = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@target=", k);
			k = text.indexOf("=", k);
			e.target = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@cost=", k);
			k = text.indexOf("=", k);
			e.cost = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@turns=", k);
			k = text.indexOf("=", k);
			e.turns = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@chance=", k);
			k = text.indexOf("=", k);
			e.chance = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@percent=", k);
			k = text.indexOf("=", k);
			e.percent = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@power=", k);
			k = text.indexOf("=", k);
			e.power = Integer.parseInt(text.substring(k + 1, text.indexOf("|", k)));

			k = text.indexOf("@place=", k);
			k = text.indexOf("=", k);
			e.placement = text.substring(k + 1, text.indexOf("|", k));

			k = text.indexOf("@intro=", k);
			k = text.indexOf("=", k);
			// intro is the last key and ends at the line break rather than at '|', so a
			// description may itself contain '|'.
			e.description = text.substring(k + 1, text.indexOf("\r\n", k));

			entries[n] = e;
		}
	}

	// 施放几率 %
	int getChance(int index) {
		// Each getter reads its field from the record that SpriteLayer.findEntry returns for
		// index, not from entries by position.
		return SpriteLayer.findEntry(index).chance;
	}

	// 效果动画配置 ani&count&interval&T|F&placement
	String getPlacement(int index) {
		return SpriteLayer.findEntry(index).placement;
	}

	// 威力 (每级伤害加成)
	int getPower(int index) {
		return SpriteLayer.findEntry(index).power;
	}

	String getTitle(int index) {
		return SpriteLayer.findEntry(index).name;
	}

	String getDescription(int index) {
		return SpriteLayer.findEntry(index).description;
	}

	// 效果类型 (StatusEffect 代码)
	int getType(int index) {
		return SpriteLayer.findEntry(index).type;
	}

	// 目标: 0 敌单体 / 1 敌全体 / 2 己单体 / 3 己全体
	int getTarget(int index) {
		return SpriteLayer.findEntry(index).target;
	}

	// 百分比
	int getPercent(int index) {
		return SpriteLayer.findEntry(index).percent;
	}

	// 内力消耗
	int getCost(int index) {
		return SpriteLayer.findEntry(index).cost;
	}

	// 持续回合
	int getDuration(int index) {
		return SpriteLayer.findEntry(index).turns;
	}
}
