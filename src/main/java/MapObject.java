/*
 * Holds one map entity whose meaning depends on the constructor that built it. Every constructor
 * passes the id to BaseEntry and fills only its own subset of fields. The rest keep their
 * defaults: null references, zero ints, and needHint true. Callers must know which constructor
 * made an object before reading a field.
 */
import java.util.Vector;

public class MapObject extends BaseEntry{
	int value;
	BattleState target;
	Vector monsters = null;
	int[] itemIds = null;
	int[] itemCounts = null;
	int x, y;
	BattleUnit unit = null;
	String src;
	
	boolean needHint = true;
	
	/**
	 * width and height are set only by the constructor taking x, y, width and height; everywhere
	 * else they stay 0.
	 */
	int width, height;
	
	MapObject(int id, BattleUnit unit)
	{
		super(id);
		this.unit = unit;
	}
	
	MapObject(int id,  int[] itemIds, int[] itemCounts, int x, int y)
	{
		super(id);
		this.itemIds = itemIds;
		this.itemCounts = itemCounts;
		this.x = x;
		this.y = y;
	}
	
	MapObject(int id,  String src, int value, int x, int y)
	{
		super(id);
		this.src = src;
		this.value = value;
		this.x = x;
		this.y = y;
	}
	
	MapObject(int id,  Vector monsters, int x, int y, boolean needHint)
	{
		super(id);
		this.monsters = monsters;
		this.x = x;
		this.y = y;
		this.needHint = needHint;
	}
	
	MapObject(int id, int value)
	{
		super(id);
		this.value = value;
	}
	
	MapObject(int id, int value, BattleState target)
	{
		super(id);
		this.value = value;
		this.target = target;
	}
	
	MapObject(int id, int x, int y)
	{
		super(id);
		this.x = x;
		this.y = y;
	}
	
	MapObject(int id, int value, int x, int y)
	{
		super(id);
		this.value = value;
		this.x = x;
		this.y = y;
	}
	
	MapObject(int id, int x, int y, int width, int height) 
	{
		super(id);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	MapObject(int id, int value, int x, int y, BattleState target)
	{
		super(id);
		this.value = value;
		this.x = x;
		this.y = y;
		this.target = target;
	}
}
