import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 地图文件解析 (/maps/<id>.map, 二进制)
public class MapParser {
	public int mapWidth;
	public int mapHeight;
	public int tileWidth;
	public int tileHeight;

	public ResourceEntry tilesets[];
	public PackedStats tiles[];
	public Cell[][] cells;

	DataInputStream dis = null;

	public void load(String src) {
		InputStream is = getClass().getResourceAsStream(src);
		dis = new DataInputStream(is);
	}

	public void parse() {
		try {
			mapWidth = dis.readShort();
			mapHeight = dis.readShort();
			tileWidth = dis.readUnsignedByte();
			tileHeight = dis.readUnsignedByte();

			int count = dis.readUnsignedByte();
			tilesets = new ResourceEntry[count];
			for (int i = 0; i < count; i++) {
				tilesets[i] = new ResourceEntry();
				tilesets[i].kind = dis.readByte();
				tilesets[i].text = dis.readUTF();
			}

			count = dis.readShort();
			tiles = new PackedStats[count];
			for (int i = 0; i < count; i++) {
				PackedStats t = new PackedStats();
				t.hp = dis.readShort();
				t.attack = dis.readShort();
				t.defense = dis.readShort();
				t.speed = dis.readShort();
				t.luck = dis.readShort();
				t.level = dis.readByte();
				t.rank = dis.readByte();
				t.kind = dis.readByte();
				tiles[i] = t;
			}

			count = dis.readUnsignedByte();
			cells = new Cell[count][];
			for (int l = 0; l < count; l++) {
				int n = dis.readShort();
				cells[l] = new Cell[n];
				for (int i = 0; i < n; i++) {
					Cell c = new Cell();
					c.x = dis.readByte();
					c.y = dis.readByte();
					c.flags = dis.readShort();
					cells[l][i] = c;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("map: " + e);
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
			dis = null;
		}
	}
}
