/**
 * Plain record of one item's stats, price, colour, icon and flags, without behaviour.
 */
public class ItemDetail {
	int id;
	String name;
	int[] attributes = null;
	String intro = "";
	int useCount;
	int price;
	boolean show;
	boolean stone;
	int imageId;
	int red = 0;
	int green = 0;
	int blue = 0;
	int duanCount;
	StatusEffect magicRef = null;
	int magic;
}
