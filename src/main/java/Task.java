/**
 * Holds a task's id, sw value, name and intro; the strings start empty rather than null.
 */
public class Task {

	int id;
	int sw;
	String name = "";
	String intro = "";
}
