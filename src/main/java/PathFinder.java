/*
 * Runs an A* search over the current map's tiles for one walker and returns the route as tile
 * coordinates. The constructor builds one PathNode per tile once, sized to the map at that moment.
 * findPath empties the shared open and closed vectors and reuses those nodes on every call.
 * cheapestNode picks the next node to expand by lowest total.
 */
import java.util.Vector;

public class PathFinder {
	GameScreen game;
	BattleState walker;
	PathNode[][] nodes;
	
	Vector open = new Vector(), closed = new Vector();
	
	public PathFinder(GameScreen game, BattleState walker)
	{
		this.game = game;
		this.walker = walker;
	
		this.nodes = new PathNode[game.map.widthInTiles][game.map.heightInTiles];
		
		for(byte x=0;x<game.map.widthInTiles;x++)
		{
			for(byte y=0;y<game.map.heightInTiles;y++)
			{
				nodes[x][y] = new PathNode(x, y);
			}
		}
	}
	
	public int [][] findPath(int startX, int startY, int endX, int endY)
	{
		// Only the start position is range-checked; a start outside the node grid returns null
		// before any state is touched.
		if(startX < 0) return null;
		if(startX >= nodes.length) return null;
		if(startY < 0) return null;
		if(startY >= nodes[0].length) return null;

		open.removeAllElements();
		closed.removeAllElements();

		PathNode start = nodes[startX][startY];
		start.cost = 0;
		// The heuristic is Manhattan distance in tiles, e.g. from (2,3) to (5,1) it is 3 + 2 = 5.
		start.heuristic = Math.abs(start.x - endX) + Math.abs(start.y - endY);
		start.total = start.cost + start.heuristic;
		// The start's parent is itself, which the backtracking loop treats as a stop marker.
		start.parent = start;
		
		open.addElement(start);
		
		// Four orthogonal steps: up, left, right, down.
		int[][] dirs = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
		
		try{
		do 
		{
			PathNode best = cheapestNode(open);
			
			open.removeElement(best);
			closed.addElement(best);
			
			for( int i = 0; i < dirs.length; i++)
			{
				// Neighbours on the outermost ring of tiles are skipped, e.g. with 20 rows y must
				// stay within 1..18.
				if(best.y + dirs[i][1] < 1 || best.y + dirs[i][1] > game.map.heightInTiles-2) 
					continue;
				
				if(best.x + dirs[i][0] < 1 || best.x + dirs[i][0] > game.map.widthInTiles-2) 
					continue;
				
				
				PathNode neighbour = nodes[best.x + dirs[i][0]][best.y + dirs[i][1]];
	
				if(closed.contains(neighbour)) continue;
				
				// The walker's current animation box serves as its footprint, centred horizontally
				// on the tile and anchored at the tile's bottom edge; e.g. tile x 3 with 16-pixel
				// tiles gives boxX = 48 + 8 + box.x.
				Box box = Animation.getBox(game.animOf(this.walker), this.walker.action, this.walker.frame);
		
				int boxX = neighbour.x*TileMap.tileWidth + TileMap.tileWidth/2 + box.x;
				int boxY = neighbour.y*TileMap.tileHeight + TileMap.tileHeight + box.y;
				
				// Any nonzero result counts as blocked; the cast requires the walker to also be a
				// Mover.
				if(game.checkBoxBlocked(boxX, boxY, box.width, box.height, (Mover)this.walker) != 0) continue;
				
					
				int newCost = best.cost;
				
				if(dirs[i][0] != 0 && dirs[i][1] != 0)
				{	
					newCost += 32;
				} 
				else
				{
					newCost += 16;
				}
				
				// A node entering open gets all fields overwritten, which clears stale values from
				// an earlier search; a node already in open is updated only when this route is
				// cheaper.
				if(!open.contains(neighbour))
				{
					open.addElement(neighbour);
					neighbour.parent = best;
					
					neighbour.cost = newCost;
					neighbour.heuristic = Math.abs(neighbour.x - endX) + Math.abs(neighbour.y - endY);
					
					neighbour.total = neighbour.cost + neighbour.heuristic;
				}
				else if( newCost < neighbour.cost )
				{
					neighbour.parent = best;
					
					neighbour.cost = newCost;
					neighbour.heuristic = Math.abs(neighbour.x - endX) + Math.abs(neighbour.y - endY);
					
					neighbour.total = neighbour.cost + neighbour.heuristic;
				}
			}
			
		// The goal is recognised only once it is popped as cheapest and expanded, not when first
		// reached as a neighbour.
		if(best.x == endX && best.y == endY )
		{
			Vector xs = new Vector(), ys = new Vector();
				
			PathNode next;
				
			next = best;
				
			// Backtracks through parents to the start, which is excluded, so the array runs
			// goal-first; e.g. start (1,1) to (2,1) to (3,1) gives {{3,1},{2,1}}, and a goal equal
			// to the start gives an empty array.
			while((next.x != startX || next.y != startY) && next.parent != next) 
			{
					xs.addElement(new Integer(next.x));
					ys.addElement(new Integer(next.y));
					
					next = next.parent;
			}
			
			int path[][] = new int[xs.size()][2];
			
			int k;
			for(k=0;k<xs.size();k++)
			{
				path[k][0] = ((Integer)xs.elementAt(k)).intValue();
				path[k][1] = ((Integer)ys.elementAt(k)).intValue();				
			}
			
			if(xs != null) xs = null;
			if(ys != null) ys = null;
				
			return path;
		}
		
		
		} while ( ((!open.isEmpty())));
		}catch(Exception e){
			// An exception ends the search and falls through to return null, the same result as
			// exhausting open without reaching the goal.
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Linear scan in which ties keep the earliest node; an empty list returns null.
	 */
	public PathNode cheapestNode( Vector list )
	{
		int total = Integer.MAX_VALUE;
		PathNode best = null;
			
		for( int i = 0; i < list.size(); i++ )
		{
			int t = ((PathNode)list.elementAt(i)).total;
			if( total > t )
			{
				best = ((PathNode)list.elementAt(i));
				total = t;
			}
		}
		return best;
	}
	

	public void logCheapest( Vector list )
	{
		int total = Integer.MAX_VALUE;
		PathNode best = null;
		
		for( int i = 0; i < list.size(); i++ )
		{
			int t = ((PathNode)list.elementAt(i)).total;
			if( total > t )
			{
				best = ((PathNode)list.elementAt(i));
				total = t;
			}
		}
	}
	
	/**
	 * One search cell whose total is cost plus heuristic and whose parent links form the found
	 * route.
	 */
	class PathNode
	{
		public PathNode parent;
		public int x;
		public int y;
		
		public int cost = 0;
		public int heuristic = 0;
		public int total = 0;
		
		public PathNode(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
}
