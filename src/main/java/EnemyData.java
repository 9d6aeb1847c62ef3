public class EnemyData {
	
	int level;
	int count;
	int id;
	String name;
	String description;
	String icon;
	int groupId;
	int attack;
	int defense;
	int speed;
	int reward;
	int kind;
	
}
