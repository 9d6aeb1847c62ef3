public class BaseEntry {

	public BaseEntry( int i ) {
		this.id = i;
		this.active = false;
	}

	int id;
	boolean active = false;

}
