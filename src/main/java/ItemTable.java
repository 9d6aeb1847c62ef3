import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemTable {

	public static final int KIND_NONE = 0;
	public static final int KIND_SMALL = 1;
	public static final int KIND_MEDIUM = 2;
	public static final int KIND_LARGE = 3;
	public static final int KIND_HUGE = 4;
	static Level[] types = null;
	public static final int FLAG_NEW = 1, STATE_NONE = 0, STATE_USED = 1,
			STATE_ACTIVE = 2, STATE_LOCKED = 4, STATE_SOLD = 5,
			STATE_STONE = 3, STATE_DEFAULT = 6;
	GameScreen owner;
	static String imagePath;
	static int onePrice = 40;
	static int limit = 100;
	int slot, size;
	Vector entries = new Vector();
	int capacity;

	static void load(GameCanvas gc) {
		String str1 = gc.readText("/option/itemType.txt");

		int i = 0;
		int j = 0;

		int k = str1.indexOf("@count", i);
		k = str1.indexOf("=", k);
		String str2 = str1.substring(k + 1, str1.indexOf("\r\n", k));
		int m = Integer.parseInt(str2);
		types = new Level[m];
		GameScreen.entityLists = new Vector[types.length];
		for (int n = 0; n < GameScreen.entityLists.length; n++) {
			GameScreen.entityLists[n] = new Vector();
		}

		k = str1.indexOf("@imgPath", k);
		k = str1.indexOf("=", k);
		String str3 = str1.substring(k + 1, str1.indexOf("\r\n", k));
		imagePath = str3;

		k = str1.indexOf("@onePrice", k);
		k = str1.indexOf("=", k);
		String str4 = str1.substring(k + 1, str1.indexOf("\r\n", k));
		onePrice = Integer.parseInt(str4);

		for (int n = 0; n < types.length; n++) {

			k = str1.indexOf("@itemType|", k);

			k = str1.indexOf("@id", k);
			k = str1.indexOf("=", k);
			String str5 = str1.substring(k + 1, str1.indexOf("|", k));
			int i1 = Integer.parseInt(str5);

			k = str1.indexOf("@isU=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			boolean bool1 = false;
			if (str5.equals("false"))
				bool1 = false;
			else if (str5.equals("true")) {
				bool1 = true;
			}
			k = str1.indexOf("@isE=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			boolean bool2 = false;
			if (str5.equals("false"))
				bool2 = false;
			else if (str5.equals("true")) {
				bool2 = true;
			}
			k = str1.indexOf("@isW=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			boolean bool3 = false;
			if (str5.equals("false"))
				bool3 = false;
			else if (str5.equals("true")) {
				bool3 = true;
			}
			k = str1.indexOf("@isDrop=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			boolean bool4 = false;
			if (str5.equals("true"))
				bool4 = true;
			else
				bool4 = false;
			k = str1.indexOf("@isShopShow=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			boolean bool5 = true;
			if (str5.equals("false"))
				bool5 = false;
			else if (str5.equals("true")) {
				bool5 = true;
			}

			k = str1.indexOf("@imgID=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			int i2 = Integer.parseInt(str5);

			k = str1.indexOf("|@name=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			String str6 = str5;

			k = str1.indexOf("|@imgPath=", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("|", k));
			String str7 = str5;

			k = str1.indexOf("|@itemCount", k);
			k = str1.indexOf("=", k);
			str5 = str1.substring(k + 1, str1.indexOf("\r\n", k));
			int i3 = Integer.parseInt(str5);

			types[n] = new Level();
			types[n].index = i1;
			types[n].iconPath = str7;
			types[n].equipment = bool2;
			types[n].title = str6;
			types[n].iconFrame = i2;

			types[n].weapon = bool3;
			types[n].entries = new ItemDetail[i3];

			types[n].shopShown = bool5;

			types[n].usable = bool1;
			types[n].droppable = bool4;

			for (int i4 = 0; i4 < types[n].entries.length; i4++) {

				k = str1.indexOf("@itemDetail|", k);

				k = str1.indexOf("@id=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i5 = Integer.parseInt(str5);

				k = str1.indexOf("|@isShow=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				boolean bool6 = true;
				if (str5.equals("true"))
					bool6 = true;
				else if (str5.equals("false")) {
					bool6 = false;
				}
				k = str1.indexOf("|@isStone=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				boolean bool7 = false;
				if (str5.equals("true"))
					bool7 = true;
				else {
					bool7 = false;
				}
				k = str1.indexOf("|@duanCount=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i6 = Integer.parseInt(str5);
				
				k = str1.indexOf("@att=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int[] arrayOfInt = new int[7];
				int i7 = 0;
				int i8 = 0;
				for (int i9 = 0; i9 < arrayOfInt.length; i9++) {
					int i10;
					if ((i10 = str5.indexOf(",", i8)) == -1)
						i10 = str5.length();
					String str8 = str5.substring(i8, i10);
					i8 = i10 + 1;
					arrayOfInt[i9] = Integer.parseInt(str8);
				}
				k = str1.indexOf("|@magic=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i9 = -1;
				if ((str5 != null) && (!str5.equals(""))) {
					i9 = Integer.parseInt(str5);
				}

				k = str1.indexOf("@useCount", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i10 = Integer.parseInt(str5);

				k = str1.indexOf("|@imgID=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i11 = Integer.parseInt(str5);

				k = str1.indexOf("@r=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i12 = Integer.parseInt(str5);

				k = str1.indexOf("@g=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i13 = Integer.parseInt(str5);

				k = str1.indexOf("@b=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i14 = Integer.parseInt(str5);

				k = str1.indexOf("@price=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				int i15 = Integer.parseInt(str5);

				k = str1.indexOf("@name=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("|", k));
				String str9 = str5;

				k = str1.indexOf("@intro=", k);
				k = str1.indexOf("=", k);
				str5 = str1.substring(k + 1, str1.indexOf("\r\n", k));
				String str10 = str5;

				types[n].entries[i4] = new ItemDetail();
				types[n].entries[i4].id = i5;
				types[n].entries[i4].red = i12;
				types[n].entries[i4].green = i13;
				types[n].entries[i4].blue = i14;
				types[n].entries[i4].duanCount = i6;
				types[n].entries[i4].attributes = arrayOfInt;
				types[n].entries[i4].name = str9;
				types[n].entries[i4].stone = bool7;
				types[n].entries[i4].intro = str10;
				types[n].entries[i4].magic = i9;
				types[n].entries[i4].useCount = i10;
				types[n].entries[i4].price = i15;
				types[n].entries[i4].imageId = i11;
				types[n].entries[i4].show = bool6;
			}
		}
	}

	public ItemTable(GameScreen owner, int slot, int size) {
		this.owner = owner;
		this.slot = slot;
		this.size = size;
		capacity = (this.size * 5);
	}

	static Image getIcon(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getIcon(paramInt);
	}

	static void release() {
		if (types == null) {
			return;
		}
		for (int i = 0; i < types.length; i++)
			types[i].image = null;
		System.gc();
	}

	static int[] getAttributes(ItemTable paramShopTable, int paramInt,
			GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getBonuses(
				paramShopTable, paramInt);
	}

	static int getRequirement(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getRequirement(paramInt);
	}

	static int[] getStats(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getStats(paramInt);
	}

	static StatusEffect getBonusEffect(ItemTable paramShopTable, int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getBonusEffect(paramShopTable, paramInt);
	}

	static String getTitle(ItemTable paramShopTable, int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getTitle(paramShopTable, paramInt);
	}

	static int getMaxCount(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getMaxCount(paramInt);
	}

	static String describe(ItemTable paramShopTable, int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).describe(paramShopTable, paramInt);
	}

	static int randomPick(int paramInt1, int paramInt2, Random paramRandom, GameScreen paramGameScreen) {
		int[] arrayOfInt = getAttrArray(paramInt1, paramInt2, paramGameScreen);
		int i = arrayOfInt[GraphicsUtil.nextRandom(paramRandom, arrayOfInt.length)];

		return i;
	}

	static boolean isAvailable(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).isAvailable(paramInt);
	}

	static boolean isActive(int id, GameScreen owner) {
		return new AttributeCalculator(owner).isActive(id);
	}

	static String getTypeName(int paramInt) {
		String str = "";
		if (paramInt == -1)
			str = "所有武器";
		else {
			str = types[paramInt].title;
		}
		return str;
	}

	static int getGroup(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).groupOf(paramInt);
	}

	static void prepare(ItemTable paramShopTable, GameScreen paramGameScreen) {
		new AttributeCalculator(paramGameScreen).prepare(paramShopTable, paramGameScreen);
	}

	static void applyItemEffect(ItemTable paramShopTable, GameScreen paramGameScreen, BattleUnit paramMonster) {
		new AttributeCalculator(paramGameScreen).applyItemEffect(paramShopTable, paramGameScreen, paramMonster);
	}

	static boolean isVisible(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).isVisible(paramInt);
	}

	static int getQuality(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getQuality(paramInt);
	}

	static int[] getSellableIds() {
		Vector localVector = new Vector();
		for (int i = 0; i < types.length; i++) {
			if ((types[i].equipment) && (!types[i].weapon)) {
				String str = "" + types[i].index;
				localVector.addElement(str);
			}
		}
		int j = localVector.size();
		int[] arrayOfInt = new int[j];
		for (int k = 0; k < j; k++) {
			String str = (String) localVector.elementAt(k);
			arrayOfInt[k] = Integer.parseInt(str);
		}
		return arrayOfInt;
	}

	static int getGroupLevel(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getGroupLevel(paramInt);
	}

	static int getCurrentValue(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getCurrentValue(paramInt);
	}

	static int[] getShownIds(int paramInt) {
		Vector localVector = new Vector();
		for (int i = 0; i < types[paramInt].entries.length; i++) {
			if (types[paramInt].entries[i].show) {
				String str = "" + types[paramInt].entries[i].id;
				localVector.addElement(str);
			}
		}
		int j = 0;
		j = 0;

		int[] arrayOfInt = new int[localVector.size()];
		for (int k = 0; k < arrayOfInt.length; k++) {
			String str = (String) localVector.elementAt(k);
			int m = Integer.parseInt(str);
			arrayOfInt[k] = m;
		}

		return arrayOfInt;
	}

	static int[] getIds(int paramInt) {
		int[] arrayOfInt = null;
		arrayOfInt = new int[types[paramInt].entries.length];
		for (int i = 0; i < arrayOfInt.length; i++) {
			arrayOfInt[i] = types[paramInt].entries[i].id;
		}

		return arrayOfInt;
	}

	static boolean isGroupCleared(int paramInt, GameScreen paramGameScreen) {
		int i = getGroup(paramInt, paramGameScreen);
		return types[i].weapon;
	}

	static int[] getAttrArray(int paramInt1, int paramInt2, GameScreen paramGameScreen) {
		int[] arrayOfInt1 = null;
		int[] arrayOfInt2 = (int[]) null;
		arrayOfInt1 = new AttributeCalculator(paramGameScreen).selectItems(paramInt1, paramInt2);

		return arrayOfInt1;
	}

	static int getBaseValue(int paramInt, GameScreen paramGameScreen) {
		return new AttributeCalculator(paramGameScreen).getBaseValue(paramInt);
	}

	int getSize() {
		return this.entries.size();
	}
}
