/**
 * Holds an integer id and an active flag that the constructor always clears.
 */
public class BaseEntry {

	public BaseEntry( int id ) {
		this.id = id;
		this.active = false;
	}

	int id;
	boolean active = false;

}
