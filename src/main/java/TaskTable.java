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
		String str1 = canvas.readText("/option/task.txt");

		int i = 0;
		int j = 0;
		int k = str1.indexOf("@count", i);
		k = str1.indexOf("=", k);
		String str2 = str1.substring(k + 1, str1.indexOf("\r\n", k));
		int m = Integer.parseInt(str2);
		tasks = new Task[m];

		for (int n = 0; n < tasks.length; n++) {

			k = str1.indexOf("@task|", k);

			k = str1.indexOf("@id=", k);
			k = str1.indexOf("=", k);
			str2 = str1.substring(k + 1, str1.indexOf("|", k));
			int i1 = Integer.parseInt(str2);

			k = str1.indexOf("@sw=", k);
			k = str1.indexOf("=", k);
			str2 = str1.substring(k + 1, str1.indexOf("|", k));
			int i2 = Integer.parseInt(str2);

			k = str1.indexOf("@name=", k);
			k = str1.indexOf("=", k);
			str2 = str1.substring(k + 1, str1.indexOf("|", k));
			String str3 = str2;

			k = str1.indexOf("@intro=", k);
			k = str1.indexOf("=", k);
			str2 = str1.substring(k + 1, str1.indexOf("\r\n", k));
			String str4 = str2;

			tasks[n] = new Task();
			tasks[n].id = i1;
			tasks[n].sw = i2;
			tasks[n].name = str3;
			tasks[n].intro = str4;
		}
	}

	static String getTaskIntro(int id, GameScreen owner) {
		return new TaskRepository(owner).getIntro(id);
	}

	static Task find(int paramInt) {
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].id == paramInt) {
				return tasks[i];
			}
		}
		return null;
	}

	static int[] getIds() {
		int[] arrayOfInt = new int[tasks.length];
		for (int i = 0; i < tasks.length; i++) {
			arrayOfInt[i] = tasks[i].id;
		}
		return arrayOfInt;
	}


}
