/**
 * Holds the numbers for one battle effect (type, hpChange, percent, turns, successRate) and offers
 * static helpers around its type code. getAnimation lazily loads one animation per type into
 * static fields that every instance shares, and releaseAnimations frees them all so the next
 * getAnimation loads them again. describeEffectShort and describeEffect build display text by
 * splicing the effect's numbers into fixed text chosen by type, the long form also adding markup
 * characters and an optional success rate. Because the cache is shared, releasing it affects every
 * caller holding an animation returned earlier.
 */
public class StatusEffect
{
	static final int TYPE_NONE = 0;
	static final int TYPE_HEAL = 1;
	static final int TYPE_SLEEP = 2;
	static final int TYPE_POISON = 3;
	static final int TYPE_FREEZE = 4;
	static final int TYPE_FIRE = 5;
	static final int TYPE_CURE = 6;
	static final int TYPE_RELIEF_SLEEP = 7;
	static final int TYPE_RELIEF_POISON = 8;
	static final int TYPE_RELIEF_FREEZE = 9;
	static final int TYPE_RELIEF_FIRE = 10;
	static final int TYPE_RESIST_SLEEP = 11;
	static final int TYPE_RESIST_POISON = 12;
	static final int TYPE_RESIST_FREEZE = 13;
	static final int TYPE_RESIST_FIRE = 14;
	static final int TYPE_POWER_UP = 15;
	static final int TYPE_DEFEND_UP = 16;
	static final int TYPE_LUCK_UP = 17;
	static final int TYPE_POWER_DOWN = 18;
	static final int TYPE_DEFEND_DOWN = 19;
	static final int TYPE_LUCK_DOWN = 20;
	static final int TYPE_SPEED_UP = 21;
	static final int TYPE_SPEED_DOWN = 22;
	static final int TYPE_TECH_UP = 23;
	static final int TYPE_TECH_DOWN = 24;
	static final int TYPE_MAGIC_DOWN = 25;
	
	/**
	 * Cache fields start null and are filled on first request by getAnimation; releaseAnimations
	 * sets them back to null.
	 */
	static Animation freezeAnim = null;
	static Animation sleepAnim = null;
	static Animation poisonAnim = null;
	static Animation fireAnim = null;
	static Animation cureAnim = null;
	static Animation defendUpAnim = null;
	static Animation powerUpAnim = null;
	static Animation luckUpAnim = null;
	static Animation powerDownAnim = null;
	static Animation defendDownAnim = null;
	static Animation luckDownAnim = null;
	static Animation techDownAnim = null;
	static Animation techUpAnim = null;
	static Animation magicDownAnim = null;
	static Animation speedUpAnim = null;
	static Animation speedDownAnim = null;
	
	/**
	 * Type code matching the TYPE_ constants; the default 0 selects the damage text in
	 * describeEffect and empty text in describeEffectShort.
	 */
	int type = 0;
	/**
	 * Used only by describeEffect, in place of percent, for types 0 and 1.
	 */
	int hpChange;
	/**
	 * Percentage spliced into the text of types 1, 3, 5, 6 and 15 to 25.
	 */
	int percent;
	/**
	 * Turn count spliced into the text of types 2 to 6 and 15 to 25 (the long form of type 5
	 * leaves it out).
	 */
	int turns;
	/**
	 * Zero suppresses the success-rate sentence in describeEffect.
	 */
	int successRate;
	boolean takesEffect = false;
	
	/**
	 * Types 2 to 6 and 15 to 25 each load their own file once; every other type, 0, 1 and 7 to 14
	 * included, falls through to the current freezeAnim, which is null if freeze has not been
	 * loaded yet.
	 */
	static Animation getAnimation(int effectType)
	{
		switch (effectType)
		{
		case 2: 
			if (sleepAnim == null) {
				// Loaded only on the first request; later calls return the same cached object
				// until releaseAnimations clears it.
				sleepAnim = new Animation("/state/sleep.ani");
			}
			return sleepAnim;
		case 3: 
			if (poisonAnim == null) {
				poisonAnim = new Animation("/state/zhongdu.ani");
			}
			return poisonAnim;
		case 4: 
			if (freezeAnim == null) {
				freezeAnim = new Animation("/state/bingdong.ani");
			}
			return freezeAnim;
		case 5: 
			if (fireAnim == null) {
				fireAnim = new Animation("/state/fire.ani");
			}
			return fireAnim;
		case 6: 
			if (cureAnim == null) {
				cureAnim = new Animation("/state/cure.ani");
			}
			return cureAnim;
		case 15: 
			if (powerUpAnim == null) {
				powerUpAnim = new Animation("/state/powerup.ani");
			}
			return powerUpAnim;
		case 16: 
			if (defendUpAnim == null) {
				defendUpAnim = new Animation("/state/defendup.ani");
			}
			return defendUpAnim;
		case 17: 
			if (luckUpAnim == null) {
				luckUpAnim = new Animation("/state/luckup.ani");
			}
			return luckUpAnim;
		case 18: 
			if (powerDownAnim == null) {
				powerDownAnim = new Animation("/state/powerdown.ani");
			}
			return powerDownAnim;
		case 19: 
			if (defendDownAnim == null) {
				defendDownAnim = new Animation("/state/defenddown.ani");
			}
			return defendDownAnim;
		case 20: 
			if (luckDownAnim == null) {
				luckDownAnim = new Animation("/state/luckdown.ani");
			}
			return luckDownAnim;
		case 21: 
			if (speedUpAnim == null) {
				speedUpAnim = new Animation("/state/speedup.ani");
			}
			return speedUpAnim;
		case 22: 
			if (speedDownAnim == null) {
				speedDownAnim = new Animation("/state/speeddown.ani");
			}
			return speedDownAnim;
		case 23: 
			if (techUpAnim == null) {
				techUpAnim = new Animation("/state/tecup.ani");
			}
			return techUpAnim;
		case 24: 
			if (techDownAnim == null) {
				techDownAnim = new Animation("/state/tecdown.ani");
			}
			return techDownAnim;
		case 25: 
			if (magicDownAnim == null) {
				magicDownAnim = new Animation("/state/magicdown.ani");
			}
			return magicDownAnim;
		}
		return freezeAnim;
	}
	
	/**
	 * Each field is set to null after release so that getAnimation reloads it instead of returning
	 * a released object; null fields are skipped.
	 */
	static void releaseAnimations()
	{
		if (freezeAnim != null) {
			Animation.release(freezeAnim);
		}
		if (sleepAnim != null) {
			Animation.release(sleepAnim);
		}
		freezeAnim = null;
		sleepAnim = null;
		if (poisonAnim != null) {
			Animation.release(poisonAnim);
		}
		poisonAnim = null;
		if (fireAnim != null) {
			Animation.release(fireAnim);
		}
		fireAnim = null;
		if (cureAnim != null) {
			Animation.release(cureAnim);
		}
		cureAnim = null;
		if (defendUpAnim != null) {
			Animation.release(defendUpAnim);
		}
		defendUpAnim = null;
		if (powerUpAnim != null) {
			Animation.release(powerUpAnim);
		}
		powerUpAnim = null;
		if (powerDownAnim != null) {
			Animation.release(powerDownAnim);
		}
		powerDownAnim = null;
		if (defendDownAnim != null) {
			Animation.release(defendDownAnim);
		}
		defendDownAnim = null;
		if (luckUpAnim != null) {
			Animation.release(luckUpAnim);
		}
		luckUpAnim = null;
		if (luckDownAnim != null) {
			Animation.release(luckDownAnim);
		}
		luckDownAnim = null;
		if (techDownAnim != null) {
			Animation.release(techDownAnim);
		}
		techDownAnim = null;
		if (techUpAnim != null) {
			Animation.release(techUpAnim);
		}
		techUpAnim = null;
		if (speedUpAnim != null) {
			Animation.release(speedUpAnim);
		}
		speedUpAnim = null;
		if (speedDownAnim != null) {
			Animation.release(speedDownAnim);
		}
		speedDownAnim = null;
		if (magicDownAnim != null) {
			Animation.release(magicDownAnim);
		}
		magicDownAnim = null;
	}
	
	/**
	 * Short form: types 0, 11 to 14 and unknown codes return an empty string. Type 1 uses percent
	 * only, 2 and 4 turns only, 3, 5 and 6 turns then percent, 7 to 10 fixed text, and 15 to 25
	 * percent followed by "%," and turns, e.g. percent 20 and turns 3 give "20%,3" between the
	 * text.
	 */
	static String describeEffectShort(StatusEffect effect)
	{
		String str = "";
		switch (effect.type)
		{
		case 1: 
			str = "回复体力" + effect.percent + "%";
			break;
		case 2: 
			str = "催眠" + effect.turns + "回合不可行动";
			break;
		case 3: 
			str = "中毒" + effect.turns + "回合，每回合损耗体力" + effect.percent + "%";
			break;
		case 4: 
			str = "冰冻" + effect.turns + "回合不可行动";
			break;
		case 5: 
			str = "燃烧" + effect.turns + "回合，每回合损耗体力" + effect.percent + "%";
			break;
		case 6: 
			str = "恢复体力" + effect.turns + "回合，每回合恢复体力" + effect.percent + "%";
			break;
		case 7: 
			str = "解除睡眠";
			break;
		case 8: 
			str = "解除中毒";
			break;
		case 9: 
			str = "解除冰冻";
			break;
		case 10: 
			str = "解除燃烧";
			break;
		case 15: 
			str = "增加力量" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 16: 
			str = "增加防御" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 17: 
			str = "增加爆击" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 18: 
			str = "降低力量" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 19: 
			str = "降低防御" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 20: 
			str = "降低爆击" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 21: 
			str = "增加敏捷" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 22: 
			str = "降低敏捷" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 23: 
			str = "增加技术" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 24: 
			str = "降低技术" + effect.percent + "%," + effect.turns + "回合";
			break;
		case 25: 
			str = "降低精神力" + effect.percent + "%," + effect.turns + "回合";
		}
		return str;
	}
	
	/**
	 * Long form: unlike the short form, types 0 and 1 show hpChange instead of percent, type 5
	 * omits turns, 11 to 14 have text, and marker characters such as #, $, * and / surround spans
	 * of the text.
	 */
	static String describeEffect(StatusEffect effect)
	{
		String str = "";
		switch (effect.type)
		{
		case 0: 
			str = "造成特技伤害，减少敌人体力#" + effect.hpChange + "%/";
			break;
		case 1: 
			str = "回复体力$" + effect.hpChange + "/%";
			break;
		case 2: 
			str = "带有$催眠效果/,敌人#" + effect.turns + "/回合不可行动,被攻击后复原。";
			break;
		case 3: 
			str = "带有$施毒效果/，#" + effect.turns + "/回合,每回合损耗敌人体力#" + effect.percent + "%/。";
			break;
		case 4: 
			str = "带有*冰冻效果/，敌人#" + effect.turns + "/回合不可行动。";
			break;
		case 5: 
			str = "带有#燃烧效果/,每回合损耗敌人体力#" + effect.percent + "%/。";
			break;
		case 6: 
			str = "带有$体力回复效果/,#" + effect.turns + "/回合,每回合回复体力#" + effect.percent + "%/";
			break;
		case 7: 
			str = "$解除睡眠效果。/";
			break;
		case 8: 
			str = "$解除中毒效果。/";
			break;
		case 9: 
			str = "$解除冰冻效果。/";
			break;
		case 10: 
			str = "$解除燃烧效果。/";
			break;
		case 11: 
			str = "$抗睡眠状态。/";
			break;
		case 12: 
			str = "$抗中毒状态。/";
			break;
		case 13: 
			str = "$抗冰冻状态。/";
			break;
		case 14: 
			str = "$抗燃烧状态。/";
			break;
		case 15: 
			str = "*增加力量" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 16: 
			str = "*增加防御力" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 17: 
			str = "*增加爆击" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 18: 
			str = "*降低力量" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 19: 
			str = "*降低防御力" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 20: 
			str = "*降低爆击" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 21: 
			str = "*增加敏捷" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 22: 
			str = "*降低敏捷" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 23: 
			str = "*增加技术" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 24: 
			str = "*降低技术" + effect.percent + "%," + effect.turns + "回合。/";
			break;
		case 25: 
			str = "*降低精神力" + effect.percent + "%," + effect.turns + "回合。/";
		}
		// The success rate is added after an "&" only when it is nonzero, e.g. 50 appends "&" plus
		// text containing "50%".
		if (effect.successRate != 0) {
			str = str + "&成功率为" + effect.successRate + "%。";
		}
		// Every result ends with "&", so an unknown type yields just "&".
		str = str + "&";
		return str;
	}
}
