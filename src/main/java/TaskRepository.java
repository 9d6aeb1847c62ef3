/**
 * Each getter does a fresh TaskTable.find by task id and returns one field of the found entry.
 */
public class TaskRepository {
	GameScreen owner;

	public TaskRepository(GameScreen owner) {
		this.owner = owner;
	}

	String getName(int id) {
		return TaskTable.find(id).name;
	}

	int getSw(int id) {
		return TaskTable.find(id).sw;
	}

	String getIntro(int id) {
		return TaskTable.find(id).intro;
	}
}
