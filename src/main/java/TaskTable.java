/**
 * Static table of tasks read from a text resource, with per-call lookups of name, switch value and
 * intro forwarded to a new TaskRepository. An instance tracks one task id, with done and claimed
 * both starting false.
 */
public class TaskTable {
	GameScreen owner;
	static Task[] tasks = null;
	int taskId = -1;
	boolean done = false, claimed = false;;

	public TaskTable(GameScreen owner, int taskId) {
		this.owner = owner;
		this.taskId = taskId;
		done = false;
		claimed = false;
	}

	static String getTaskName(int id, GameScreen owner) {
		return new TaskRepository(owner).getName(id);
	}

	static int getTaskSw(int id, GameScreen owner) {
		return new TaskRepository(owner).getSw(id);
	}

	static void load(GameCanvas canvas) {
		String text = canvas.readText("/option/task.txt");

		int i = 0;
		int k = text.indexOf("@count", i);
		k = text.indexOf("=", k);
		String value = text.substring(k + 1, text.indexOf("\r\n", k));
		int count = Integer.parseInt(value);
		tasks = new Task[count];

		for (int n = 0; n < tasks.length; n++) {

			k = text.indexOf("@task|", k);

			k = text.indexOf("@id=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			int id = Integer.parseInt(value);

			k = text.indexOf("@sw=", k);
			k = text.indexOf("=", k);
			value = text.substring(k + 1, text.indexOf("|", k));
			int sw = Integer.parseInt(value);

			k = text.indexOf("@name=", k);
			k = text.indexOf("=", k);
			String name = text.substring(k + 1, text.indexOf("|", k));

			k = text.indexOf("@intro=", k);
			k = text.indexOf("=", k);
			String intro = text.substring(k + 1, text.indexOf("\r\n", k));

			tasks[n] = new Task();
			tasks[n].id = id;
			tasks[n].sw = sw;
			tasks[n].name = name;
			tasks[n].intro = intro;
		}
	}

	static String getTaskIntro(int id, GameScreen owner) {
		return new TaskRepository(owner).getIntro(id);
	}

	/**
	 * Linear scan returning the first task with the id, or null.
	 */
	static Task find(int id) {
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].id == id) {
				return tasks[i];
			}
		}
		return null;
	}

	/**
	 * Returns ids in file order.
	 */
	static int[] getIds() {
		int[] ids = new int[tasks.length];
		for (int i = 0; i < tasks.length; i++) {
			ids[i] = tasks[i].id;
		}
		return ids;
	}


}
