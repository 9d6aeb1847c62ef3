/**
 * Tile record filled by MapParser: id, source rectangle, flips, tileset kind.
 */
public final class Tile {
	public short id, srcX, srcY, width, height;
	public byte flipX, flipY, tilesetKind;
}
