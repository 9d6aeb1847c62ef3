public class MapData {

	int type;
	
	String label;
	
	int count;
	
	int offset;
	
	int index;
	
	int[] values = null;
	
	int[][] table = null;
}
