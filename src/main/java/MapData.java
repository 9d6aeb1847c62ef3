/**
 * Plain data record; the stat array and drops table stay null until assigned.
 */
public class MapData {

	int id;
	
	String name;
	
	int race;
	
	int imageId;
	
	int weaponType;
	
	int[] baseStats = null;
	
	int[][] drops = null;
}
