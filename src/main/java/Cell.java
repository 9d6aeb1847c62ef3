/**
 * Plain mutable record of two byte coordinates and a short tile number, with no behaviour.
 */
public final class Cell {

	public byte x;
	public byte y;

	public short tileId;
}
