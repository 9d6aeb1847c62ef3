/*
 * Holds one parsed tile map and draws it. parseMap takes sizes, tilesets, tile definitions and
 * cells from MapParser and flattens the cells into a layers[layer][x][y] grid of tile ids. Drawing
 * resolves each id through findTile and findTileset by linear search and loads a tileset image on
 * first use. loadMapValues fills the static mapNames and tileLookup tables from a text file;
 * getTileValue reads them to give each tile position in a tileset image an int value. tileWidth
 * and tileHeight are static, so parsing any map changes them for all readers, PathFinder included.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	//instance var
	public int mapWidth;
	public int mapHeight;
	
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	
	public int widthInTiles;
	public int heightInTiles;
	
	public Tileset tilesets[];
	public Tile tiles[];
	public Cell[][] cells;
	
	/**
	 * The last layer is drawn by drawCell; all earlier layers are drawn by drawLayers.
	 */
	public short layers[][][];	//layer-x-y

	static String[] mapNames = null;
	static int[][] tileLookup = null;
	
	/**
	 * Tile 0 means empty. A tileset matches a map name when either path contains the other. The
	 * value index is the tile's row-major position in the tileset image; e.g. a 128-pixel-wide
	 * image gives tw = 8, and srcX 48 with srcY 32 gives 2*8 + 3 = 19.
	 */
	int getTileValue(int tile)
	{
		if(tile == 0) return 0;
		if(mapNames == null) return 0;
		
		//find tileset for tile
		Tile tileDef = findTile(tile);
		Tileset tileset = findTileset(tileDef.tilesetKind);
		
		//find mapName
		int mapIndex = -1;
		for(int i=0;i<mapNames.length;i++)
		{
			if(tileset.imagePath.indexOf(mapNames[i]) != -1 || mapNames[i].indexOf(tileset.imagePath) != -1)
			{
				mapIndex = i;
				break;
			}
		}
		
		if(mapIndex == -1) return 0;
		
		int[] mapValues = tileLookup[mapIndex];
		
		if(tileset.image == null)
		{
			tileset.image = GraphicsUtil.loadImage(tileset.image, tileset.imagePath);
		}
		
       	int w = tileset.image.getWidth();
       	int tw = w/tileWidth;
       	int x = tileDef.srcX/tileWidth;
       	int y = tileDef.srcY/tileHeight;
		
		int tileIndex = y*tw + x;
		
		return mapValues[tileIndex];
	}
	
	static void loadMapValues(GameCanvas canvas)
	{
		String src = canvas.readText("/option/mapValue.txt");
		
		//read file structure
		//read count
		//read map def
		
		//parse from "count =" to "\r\n"
		int endTag = 0;

		//count map num
		int pos = src.indexOf("@count", 0);		
		pos = src.indexOf("=", pos);
		endTag = src.indexOf("\r\n", pos);
		String value = src.substring(pos + 1, endTag);
		
		int mapCount = Integer.parseInt(value);
		mapNames = new String[mapCount];
		tileLookup = new int[mapCount][];
		
		for(int i=0;i<mapCount;i++)
		{	
			//read name
			int namePos = src.indexOf("@mapName=", endTag);
			namePos = src.indexOf("=", namePos);
			pos = src.indexOf("\r\n", namePos);
			
			String name = src.substring(namePos + 1, pos);
			mapNames[i] = name;
			
			//read map properties
			//count tile
			pos = src.indexOf("@mapTileCount=", namePos);
			pos = src.indexOf("=", pos);
			endTag = src.indexOf("\r\n", pos);
			value = src.substring(pos + 1, endTag);
			
			int tileCount = Integer.parseInt(value);	
			tileLookup[i] = new int[tileCount];
			
			//read detail
			pos = src.indexOf("@detail=", pos);
			pos = src.indexOf("=", pos);
			endTag = src.indexOf("\r\n", pos);
			
			String detail = src.substring(pos + 1, endTag);

			int b = 0;
			int e = 0;
			
			for(int j=0;j<tileCount;j++)
			{
				String itemDetail;
				
				// The last entry has no trailing comma, so -1 becomes the string length. E.g.
				// detail "0:1,1:0" gives entries "0:1" and "1:0", stored by position as 1 and 0;
				// the text before ':' is ignored.
				e = detail.indexOf(",", b);
				if(e == -1) e = detail.length();

				itemDetail = detail.substring(b, e);
				b = e + 1;
				
				//value after the ':'
				e = itemDetail.indexOf(":", 0);
				String intValue = itemDetail.substring(e +1 , itemDetail.length());
				int tileValue = Integer.parseInt(intValue);
			
				tileLookup[i][j] = tileValue;
			}
		}
	}
	
	/**
	 * Only images are dropped; drawTile and getTileValue reload them on demand, so the map stays
	 * usable.
	 */
	void clearImages()
	{
		if(tilesets != null)
		{
			for(int i=0;i<tilesets.length;i++)
			{
				if(tilesets[i].image != null)
				{
					tilesets[i].image = null;
				}
			}

		}
		

	}
	
	/**
	 * Drops all map data; the map cannot be drawn again until loadMap parses a new one.
	 */
	void dispose()
	{
		if(tilesets != null)
		{
			for(int i=0;i<tilesets.length;i++)
			{
				if(tilesets[i].image != null)
				{
					tilesets[i].image = null;
				}
			}
			tilesets = null;
		}
		
		if(tiles != null) tiles = null;
		if(cells != null) cells = null;
		if(layers != null) layers = null;
	}
	
	Tileset findTileset(int kind)
	{
		for(int i=0;i<tilesets.length;i++)
		{
			if(tilesets[i].kind == kind) return tilesets[i];
		}
		
		return null;
	}
	
	Tile findTile(int id)
	{
		for(int i=0;i<tiles.length;i++)
		{
			if(tiles[i].id == id) return tiles[i];
		}
		
		return null;
	}
	
	public void drawCell(Graphics g, int x, int y, int i, int j) 
	{
		drawTile(g, x, y, layers[layers.length - 1][i][j]);
	}
	
	public void drawLayers(Graphics g, int x, int y, int i, int j)
	{
		for(int l=0; l<layers.length - 1; l++)
		{
			// An empty cell in the bottom layer is filled black first so earlier content does not
			// show through; the previous colour is restored afterwards.
			if(l == 0 && layers[l][i][j] == 0)
			{
				int color = g.getColor();
				g.setColor(0, 0, 0);
				g.fillRect(x, y, tileWidth, tileHeight);
				g.setColor(color);	
			}
			
			drawTile(g, x, y, layers[l][i][j]);
		}	
	}
	
	public void drawTile(Graphics g, int x, int y, int tile)
	{
		if(tile == 0) return;
		

		//find tile in database
		Tile tileDef = findTile(tile);
		
		//find tileSet
		Tileset tileSet = findTileset(tileDef.tilesetKind);

		//set transform and draw
		byte transform = GraphicsUtil.flipTransform(tileDef.flipX, tileDef.flipY);
		
		if(tileSet.image == null)
		{
			tileSet.image = GraphicsUtil.loadImage(tileSet.image, tileSet.imagePath);
		}
		
		GraphicsUtil.drawRegion(g, tileSet.image, tileDef.srcX, tileDef.srcY, tileDef.width, tileDef.height, transform,
				x, y, 0);
		
	}
	
	public TileMap(String src){
		
		parseMap(src);
	
	}
	
	public TileMap(){
		
	}
	
	public void loadMap(String src)
	{
		parseMap(src);
	}
	
	//parser
	private boolean parseMap(String src)
	{
		MapParser mapParser = new MapParser();
		mapParser.load(src);
		mapParser.parse();
		
		mapWidth = mapParser.mapWidth;
		mapHeight = mapParser.mapHeight;
		// Overwrites the shared static tile size for every map and for path cost geometry.
		tileWidth = mapParser.tileWidth;
		tileHeight = mapParser.tileHeight;
		widthInTiles = mapWidth/tileWidth;
		heightInTiles = mapHeight/tileHeight;
		
		tilesets = mapParser.tilesets;
		tiles = mapParser.tiles;
		cells = mapParser.cells;
				
		layers = new short[cells.length][widthInTiles][heightInTiles];
		for(int i=0;i<cells.length;i++)
		{
			for(int j=0;j<cells[i].length;j++)
			{
				if(cells[i][j] == null) continue;
				
				// Cells outside the grid are skipped, and positions with no cell stay 0, meaning
				// empty.
				if(cells[i][j].x >= widthInTiles || cells[i][j].x < 0) continue;
				if(cells[i][j].y >= heightInTiles || cells[i][j].y < 0) continue;
				
				layers[i][cells[i][j].x][cells[i][j].y] = cells[i][j].tileId;
			}
		}
		
		// Cells are released after flattening, so the field is null once parsing finishes.
		cells = null;
		mapParser = null;
		
		return true;
	}
	
}
