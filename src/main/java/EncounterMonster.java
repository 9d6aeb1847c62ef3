/**
 * Plain data holder of three int fields and an int array, with no behaviour.
 */
public class EncounterMonster {

	int monsterID;
	int level;
	int[] magics;
	int attackID;
	
}
