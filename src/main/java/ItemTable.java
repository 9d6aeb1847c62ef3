/*
 * Loads the item catalogue from a text resource into a static table of types, each holding its
 * item entries, and answers lookups about items. The scanning helpers below read that table
 * directly, so load must have run first. The other static lookups build a fresh
 * AttributeCalculator for the game on each call and forward to it. Loading also replaces
 * GameScreen.entityLists with one empty vector per type. An instance belongs to one owner screen
 * and records a slot, a size, a vector of entries and a capacity of five per size unit.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemTable {

	public static final int KIND_NONE = 0;
	public static final int KIND_SMALL = 1;
	public static final int KIND_MEDIUM = 2;
	public static final int KIND_LARGE = 3;
	public static final int KIND_HUGE = 4;
	/**
	 * One Level per item type in file order; null until load runs. Helpers taking a group index it
	 * by array position, not by the type's id.
	 */
	static Level[] types = null;
	public static final int FLAG_NEW = 1, STATE_NONE = 0, STATE_USED = 1,
			STATE_ACTIVE = 2, STATE_LOCKED = 4, STATE_SOLD = 5,
			STATE_STONE = 3, STATE_DEFAULT = 6;
	GameScreen owner;
	static String imagePath;
	static int onePrice = 40;
	static int limit = 100;
	/**
	 * Set only by the constructor; size also fixes capacity.
	 */
	int slot, size;
	Vector entries = new Vector();
	/**
	 * Five times size, e.g. size 4 gives 20; getSize reports the entries vector instead.
	 */
	int capacity;

	static void load(GameCanvas gc) {
		String text = gc.readText("/option/itemType.txt");

		int i = 0;

		int k = text.indexOf("@count", i);
		k = text.indexOf("=", k);
		// For a header line "@count=3\r\n" the cursor lands on '=' and the value is "3", giving
		// three types.
		String value = text.substring(k + 1, text.indexOf("\r\n", k));
		int count = Integer.parseInt(value);
		types = new Level[count];
		// Rebuilt on every load, so any lists gathered before a reload are dropped.
		GameScreen.entityLists = new Vector[types.length];
		for (int n = 0; n < GameScreen.entityLists.length; n++) {
			GameScreen.entityLists[n] = new Vector();
		}

		k = text.indexOf("@imgPath", k);
		k = text.indexOf("=", k);
		imagePath = text.substring(k + 1, text.indexOf("\r\n", k));

		k = text.indexOf("@onePrice", k);
		k = text.indexOf("=", k);
		value = text.substring(k + 1, text.indexOf("\r\n", k));
		onePrice = Integer.parseInt(value);

		for (int n = 0; n < types.length; n++) {

			// Each type record starts at @itemType|; searching from k keeps records in file order.
			k = text.indexOf("@itemType|", k);

			k = text.indexOf("@id", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			int id = Integer.parseInt(value);

			k = text.indexOf("@isU=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			// Only the exact text "true" sets this flag; any other value leaves the default false.
			boolean usable = false;
			if (value.equals("false"))
				usable = false;
			else if (value.equals("true")) {
				usable = true;
			}
			k = text.indexOf("@isE=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			boolean equipment = false;
			if (value.equals("false"))
				equipment = false;
			else if (value.equals("true")) {
				equipment = true;
			}
			k = text.indexOf("@isW=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			boolean weapon = false;
			if (value.equals("false"))
				weapon = false;
			else if (value.equals("true")) {
				weapon = true;
			}
			k = text.indexOf("@isDrop=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			boolean droppable = false;
			if (value.equals("true"))
				droppable = true;
			else
				droppable = false;
			k = text.indexOf("@isShopShow=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			// Unlike the other type flags, this one defaults to true and only the exact text
			// "false" clears it.
			boolean shopShown = true;
			if (value.equals("false"))
				shopShown = false;
			else if (value.equals("true")) {
				shopShown = true;
			}

			k = text.indexOf("@imgID=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			int iconFrame = Integer.parseInt(value);

			k = text.indexOf("|@name=", k);
			k = text.indexOf("=", k);
			String name = text.substring(k + 1, text.indexOf("|", k));

			k = text.indexOf("|@imgPath=", k);
			k = text.indexOf("=", k);
			String iconPath = text.substring(k + 1, text.indexOf("|", k));

			k = text.indexOf("|@itemCount", k);
			k = text.indexOf("=", k);
			// itemCount ends at the line break, so it is the last field of the type line; the next
			// itemCount detail lines belong to this type.
			value = text.substring(k + 1, text.indexOf("\r\n", k));
			int itemCount = Integer.parseInt(value);

			types[n] = new Level();
			// The file's type id goes into index, while the array slot n is what group-based
			// lookups use.
			types[n].index = id;
			types[n].iconPath = iconPath;
			types[n].equipment = equipment;
			types[n].title = name;
			types[n].iconFrame = iconFrame;

			types[n].weapon = weapon;
			types[n].entries = new ItemDetail[itemCount];

			types[n].shopShown = shopShown;

			types[n].usable = usable;
			types[n].droppable = droppable;

			for (int j = 0; j < types[n].entries.length; j++) {

				// Detail records are read in sequence right after their type line, sharing the
				// same cursor.
				k = text.indexOf("@itemDetail|", k);

				k = text.indexOf("@id=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int detailId = Integer.parseInt(value);

				k = text.indexOf("|@isShow=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				// Defaults to shown; only "false" hides the entry.
				boolean show = true;
				if (value.equals("true"))
					show = true;
				else if (value.equals("false")) {
					show = false;
				}
				k = text.indexOf("|@isStone=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				boolean stone = false;
				if (value.equals("true"))
					stone = true;
				else {
					stone = false;
				}
				k = text.indexOf("|@duanCount=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int duanCount = Integer.parseInt(value);
				
				k = text.indexOf("@att=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				// Exactly seven comma-separated values are taken: for "5,0,3,1,2,4,6" the first
				// pass cuts from 0 to the comma at 1 giving 5, and from moves to 2. Values after
				// the seventh are ignored.
				int[] attributes = new int[7];
				int from = 0;
				for (int a = 0; a < attributes.length; a++) {
					int to;
					if ((to = value.indexOf(",", from)) == -1)
						to = value.length();
					String part = value.substring(from, to);
					from = to + 1;
					attributes[a] = Integer.parseInt(part);
				}
				k = text.indexOf("|@magic=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				// An empty magic field keeps -1.
				int magic = -1;
				if ((value != null) && (!value.equals(""))) {
					magic = Integer.parseInt(value);
				}

				k = text.indexOf("@useCount", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int useCount = Integer.parseInt(value);

				k = text.indexOf("|@imgID=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int imageId = Integer.parseInt(value);

				k = text.indexOf("@r=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int red = Integer.parseInt(value);

				k = text.indexOf("@g=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int green = Integer.parseInt(value);

				k = text.indexOf("@b=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int blue = Integer.parseInt(value);

				k = text.indexOf("@price=", k);
				k = text.indexOf("=", k);
				value = text.substring(k + 1, text.indexOf("|", k));
				int price = Integer.parseInt(value);

				k = text.indexOf("@name=", k);
				k = text.indexOf("=", k);
				String detailName = text.substring(k + 1, text.indexOf("|", k));

				k = text.indexOf("@intro=", k);
				k = text.indexOf("=", k);
				// The intro runs to the line break, so it must be the last field and may itself
				// contain '|'.
				String intro = text.substring(k + 1, text.indexOf("\r\n", k));

				// magicRef is not set here and keeps its null default.
				types[n].entries[j] = new ItemDetail();
				types[n].entries[j].id = detailId;
				types[n].entries[j].red = red;
				types[n].entries[j].green = green;
				types[n].entries[j].blue = blue;
				types[n].entries[j].duanCount = duanCount;
				types[n].entries[j].attributes = attributes;
				types[n].entries[j].name = detailName;
				types[n].entries[j].stone = stone;
				types[n].entries[j].intro = intro;
				types[n].entries[j].magic = magic;
				types[n].entries[j].useCount = useCount;
				types[n].entries[j].price = price;
				types[n].entries[j].imageId = imageId;
				types[n].entries[j].show = show;
			}
		}
	}

	/**
	 * Capacity is derived once here; changing size later does not update it.
	 */
	public ItemTable(GameScreen owner, int slot, int size) {
		this.owner = owner;
		this.slot = slot;
		this.size = size;
		capacity = (this.size * 5);
	}

	/**
	 * Like the other one-line static lookups below, creates a new AttributeCalculator bound to the
	 * game and forwards the id.
	 */
	static Image getIcon(int id, GameScreen game) {
		return new AttributeCalculator(game).getIcon(id);
	}

	/**
	 * Drops each type's cached image so it can be reclaimed, then asks the VM to collect; does
	 * nothing if load never ran.
	 */
	static void release() {
		if (types == null) {
			return;
		}
		for (int i = 0; i < types.length; i++)
			types[i].image = null;
		System.gc();
	}

	static int[] getAttributes(ItemTable item, int id,
			GameScreen game) {
		return new AttributeCalculator(game).getBonuses(
				item, id);
	}

	static int getIconFrame(int id, GameScreen game) {
		return new AttributeCalculator(game).getIconFrame(id);
	}

	static int[] getColor(int id, GameScreen game) {
		return new AttributeCalculator(game).getColor(id);
	}

	static StatusEffect getBonusEffect(ItemTable item, int id, GameScreen game) {
		return new AttributeCalculator(game).getBonusEffect(item, id);
	}

	static String getTitle(ItemTable item, int id, GameScreen game) {
		return new AttributeCalculator(game).getTitle(item, id);
	}

	static int getSkillId(int id, GameScreen game) {
		return new AttributeCalculator(game).getSkillId(id);
	}

	static String describe(ItemTable item, int id, GameScreen game) {
		return new AttributeCalculator(game).describe(item, id);
	}

	/**
	 * Draws an index below the array length through GraphicsUtil.nextRandom and returns the id
	 * stored there.
	 */
	static int randomPick(int category, int band, Random random, GameScreen game) {
		int[] ids = getAttrArray(category, band, game);
		return ids[GraphicsUtil.nextRandom(random, ids.length)];
	}

	static boolean isStone(int id, GameScreen game) {
		return new AttributeCalculator(game).isStone(id);
	}

	static boolean isEquipment(int id, GameScreen owner) {
		return new AttributeCalculator(owner).isEquipment(id);
	}

	/**
	 * -1 yields a fixed all-weapons label; any other value is an array index into types and must
	 * be in range.
	 */
	static String getTypeName(int group) {
		String str = "";
		if (group == -1)
			str = "所有武器";
		else {
			str = types[group].title;
		}
		return str;
	}

	static int getGroup(int id, GameScreen game) {
		return new AttributeCalculator(game).groupOf(id);
	}

	static void prepare(ItemTable item, GameScreen game) {
		new AttributeCalculator(game).prepare(item, game);
	}

	static void applyItemEffect(ItemTable item, GameScreen game, BattleUnit unit) {
		new AttributeCalculator(game).applyItemEffect(item, game, unit);
	}

	static boolean isUsable(int id, GameScreen game) {
		return new AttributeCalculator(game).isUsable(id);
	}

	static int getMaxDurability(int id, GameScreen game) {
		return new AttributeCalculator(game).getMaxDurability(id);
	}

	/**
	 * Collects the type ids of types marked as equipment but not weapon, in table order. Ids pass
	 * through strings because the Vector holds objects only.
	 */
	static int[] getSellableIds() {
		Vector list = new Vector();
		for (int i = 0; i < types.length; i++) {
			if ((types[i].equipment) && (!types[i].weapon)) {
				String str = "" + types[i].index;
				list.addElement(str);
			}
		}
		int count = list.size();
		int[] ids = new int[count];
		for (int k = 0; k < count; k++) {
			String str = (String) list.elementAt(k);
			ids[k] = Integer.parseInt(str);
		}
		return ids;
	}

	static int getGroupIconFrame(int group, GameScreen game) {
		return new AttributeCalculator(game).getGroupIconFrame(group);
	}

	static int getCurrentValue(int id, GameScreen game) {
		return new AttributeCalculator(game).getCurrentValue(id);
	}

	/**
	 * Returns ids of the group's entries whose show flag is true, in file order.
	 */
	static int[] getShownIds(int group) {
		Vector list = new Vector();
		for (int i = 0; i < types[group].entries.length; i++) {
			if (types[group].entries[i].show) {
				String str = "" + types[group].entries[i].id;
				list.addElement(str);
			}
		}
		int[] ids = new int[list.size()];
		for (int k = 0; k < ids.length; k++) {
			String str = (String) list.elementAt(k);
			ids[k] = Integer.parseInt(str);
		}

		return ids;
	}

	/**
	 * Returns every entry id of the group, hidden ones included.
	 */
	static int[] getIds(int group) {
		int[] ids = new int[types[group].entries.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = types[group].entries[i].id;
		}

		return ids;
	}

	/**
	 * The group from getGroup is used directly as an index into types, so it must be an array
	 * position.
	 */
	static boolean isWeapon(int id, GameScreen game) {
		int group = getGroup(id, game);
		return types[group].weapon;
	}

	static int[] getAttrArray(int category, int band, GameScreen game) {
		return new AttributeCalculator(game).selectItems(category, band);
	}

	static int getForgeLimit(int id, GameScreen game) {
		return new AttributeCalculator(game).getForgeLimit(id);
	}

	/**
	 * Counts the entries vector, not capacity.
	 */
	int getSize() {
		return this.entries.size();
	}
}
