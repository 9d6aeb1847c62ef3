public class Animation2 {

	int monsterID;
	int level;
	int[] magics;
	int attackID;
	
}
