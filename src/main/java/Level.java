/*
 * Data for one item category: title, flags, icon data and ItemDetail entries.
 */
import javax.microedition.lcdui.Image;

public class Level {
	
	int index;
	
	String title;
	
	boolean usable;
	
	boolean equipment;
	
	boolean weapon;
	
	int iconFrame;
	
	ItemDetail[] entries;
	
	boolean shopShown;
	
	boolean droppable;
	
	String iconPath = null;
	
	Image image = null;
	
	ItemDetail findEntry(int id) {
		// Linear scan returning the first entry with that id, or null.
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].id == id) {
				return entries[i];
			}
		}
		return null;
	}
	
}
