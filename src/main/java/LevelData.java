// 技能(魔法)表: /option/magic.txt
public class LevelData {
	GameScreen owner;
	static EnemyData[] entries = null;

	public LevelData(GameScreen owner) {
		this.owner = owner;
	}

	static void load(GameCanvas canvas) {
		String str1 = canvas.readText("/option/magic.txt");

		int k = str1.indexOf("@count", 0);
		k = str1.indexOf("=", k);
		String str2 = str1.substring(k + 1, str1.indexOf("\r\n", k));
		int m = Integer.parseInt(str2);
		entries = new EnemyData[m];

		for (int n = 0; n < entries.length; n++) {
			EnemyData e = new EnemyData();

			k = str1.indexOf("@magic|", k);

			k = str1.indexOf("@id=", k);
			k = str1.indexOf("=", k);
			e.id = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@group=", k);
			k = str1.indexOf("=", k);
			e.groupId = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@name=", k);
			k = str1.indexOf("=", k);
			e.name = str1.substring(k + 1, str1.indexOf("|", k));

			k = str1.indexOf("@type=", k);
			k = str1.indexOf("=", k);
			e.type = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@target=", k);
			k = str1.indexOf("=", k);
			e.target = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@cost=", k);
			k = str1.indexOf("=", k);
			e.cost = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@turns=", k);
			k = str1.indexOf("=", k);
			e.turns = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@chance=", k);
			k = str1.indexOf("=", k);
			e.chance = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@percent=", k);
			k = str1.indexOf("=", k);
			e.percent = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@power=", k);
			k = str1.indexOf("=", k);
			e.power = Integer.parseInt(str1.substring(k + 1, str1.indexOf("|", k)));

			k = str1.indexOf("@place=", k);
			k = str1.indexOf("=", k);
			e.placement = str1.substring(k + 1, str1.indexOf("|", k));

			k = str1.indexOf("@intro=", k);
			k = str1.indexOf("=", k);
			e.description = str1.substring(k + 1, str1.indexOf("\r\n", k));

			entries[n] = e;
		}
	}

	// 施放几率 %
	int getChance(int index) {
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
