import javax.microedition.lcdui.Image;

public class Level {
	
	int index;
	
	String title;
	
	boolean visible;
	
	boolean locked;
	
	boolean cleared;
	
	int score;
	
	ItemDetail[] entries;
	
	boolean active;
	
	boolean completed;
	
	String caption = null;
	
	Image image = null;
	
	ItemDetail findEntry(int id) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].id == id) {
				return entries[i];
			}
		}
		return null;
	}
	
}
