/*
 * Reads a binary map resource into public fields: map and tile sizes, the tileset list, tile
 * definitions and one cell list per layer. load opens the stream and parse must follow it, reading
 * big-endian values in one fixed order and closing the stream at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 地图文件解析 (/maps/<id>.map, 二进制)
public class MapParser {
	public int mapWidth;
	public int mapHeight;
	public int tileWidth;
	public int tileHeight;

	public Tileset tilesets[];
	public Tile tiles[];
	public Cell[][] cells;

	DataInputStream dis = null;

	public void load(String src) {
		InputStream is = getClass().getResourceAsStream(src);
		dis = new DataInputStream(is);
	}

	public void parse() {
		try {
			// Map sizes use readShort, which is signed, while tile sizes and the tileset and layer
			// counts are unsigned bytes.
			mapWidth = dis.readShort();
			mapHeight = dis.readShort();
			tileWidth = dis.readUnsignedByte();
			tileHeight = dis.readUnsignedByte();

			int count = dis.readUnsignedByte();
			tilesets = new Tileset[count];
			for (int i = 0; i < count; i++) {
				tilesets[i] = new Tileset();
				tilesets[i].kind = dis.readByte();
				tilesets[i].imagePath = dis.readUTF();
			}

			count = dis.readShort();
			tiles = new Tile[count];
			for (int i = 0; i < count; i++) {
				Tile t = new Tile();
				t.id = dis.readShort();
				t.srcX = dis.readShort();
				t.srcY = dis.readShort();
				t.width = dis.readShort();
				t.height = dis.readShort();
				t.flipX = dis.readByte();
				t.flipY = dis.readByte();
				t.tilesetKind = dis.readByte();
				tiles[i] = t;
			}

			count = dis.readUnsignedByte();
			// Rows are layers; each layer gets its own length from the short read just before it.
			cells = new Cell[count][];
			for (int l = 0; l < count; l++) {
				int n = dis.readShort();
				cells[l] = new Cell[n];
				for (int i = 0; i < n; i++) {
					Cell c = new Cell();
					c.x = dis.readByte();
					c.y = dis.readByte();
					c.tileId = dis.readShort();
					cells[l][i] = c;
				}
			}
		} catch (IOException e) {
			// Any read error, including a file that ends early, becomes an unchecked exception
			// whose message starts with "map: ".
			throw new RuntimeException("map: " + e);
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
			// The stream is dropped even after a failure, so parsing again needs a new load first.
			dis = null;
		}
	}
}
