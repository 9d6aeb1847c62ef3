// 战斗行动队列的记录
public class Action {

	/**
	 * findReserve skips units that a queued type 7 action targets.
	 */
	int type;		// 1 攻击 / 6 特技 / 7 换人
	int side;		// -1 己方 / 1 敌方
	int value;		// 伤害
	boolean critical;	// 爆击
	int skillId;
	int skillLevel;
	BattleUnit actor;
	BattleUnit target;
	int[] values;
	StatusEffect[] effects;
}
