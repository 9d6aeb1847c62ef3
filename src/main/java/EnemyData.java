/**
 * Plain data holder of integer and string fields, with no logic of its own.
 */
public class EnemyData {
	
	int percent;
	int chance;
	int id;
	String name;
	String description;
	String placement;
	int groupId;
	int power;
	int target;
	int cost;
	int turns;
	int type;
	
}
