import java.util.Vector;

public class MapObject extends BaseEntry{
	int typeId;
	BattleState owner;
	Vector frames = null;
	int[] dialogs = null;
	int[] items = null;
	int x, y;
	BattleUnit data = null;
	String src;
	
	boolean visible = true;
	
	int width, height;
	
	MapObject(int id, BattleUnit data)
	{
		super(id);
		this.data = data;
	}
	
	MapObject(int id,  int[] dialogs, int[] items, int x, int y)
	{
		super(id);
		this.dialogs = dialogs;
		this.items = items;
		this.x = x;
		this.y = y;
	}
	
	MapObject(int id,  String src, int typeId, int x, int y)
	{
		super(id);
		this.src = src;
		this.typeId = typeId;
		this.x = x;
		this.y = y;
	}
	
	MapObject(int id,  Vector frames, int x, int y, boolean visible)
	{
		super(id);
		this.frames = frames;
		this.x = x;
		this.y = y;
		this.visible = visible;
	}
	
	MapObject(int id, int typeId)
	{
		super(id);
		this.typeId = typeId;
	}
	
	MapObject(int id, int typeId, BattleState owner)
	{
		super(id);
		this.typeId = typeId;
		this.owner = owner;
	}
	
	MapObject(int id, int x, int y)
	{
		super(id);
		this.x = x;
		this.y = y;
	}
	
	MapObject(int id, int typeId, int x, int y)
	{
		super(id);
		this.typeId = typeId;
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

	MapObject(int id, int typeId, int x, int y, BattleState owner)
	{
		super(id);
		this.typeId = typeId;
		this.x = x;
		this.y = y;
		this.owner = owner;
	}
}
